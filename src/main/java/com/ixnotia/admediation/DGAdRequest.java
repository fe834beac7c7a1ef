package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * One queued load of one adapter, run by a DGAdRequestMgr. Its listener decides when it may be
 * sent and hears the outcome; the request is invalidated after every outcome.
 */
public class DGAdRequest {
    /**
     * What the listener answers before a request is sent: send it now, leave it queued, or drop
     * it.
     */
    public enum Code {
        Send, Skip, Discard
    }

    public interface Listener {
        Code onRequestWillSent(DGAdRequest request);

        void onRequestLoaded(DGAdRequest request);

        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode);

        /**
         * The first timeout. A request still valid afterwards waits one more timeout.
         */
        void onRequestTimeout(DGAdRequest request);

        /**
         * The second timeout.
         */
        void onRequestDiscard(DGAdRequest request);
    }

    private DGAdAdapter mAdapter;
    private Listener mListener;
    private final long mDelay;
    private final long mTimeout;
    private String mRequestId;
    private boolean mValid = true;
    private long mQueuedAt = 0;

    private DGAdRequest(DGAdAdapter adapter, Listener listener, long delay, long timeout) {
        mAdapter = adapter;
        mListener = listener;
        mDelay = delay;
        mTimeout = timeout;
    }

    /**
     * delay: ms the request waits in the queue before it may be sent; timeout: ms from sending
     * to each timeout.
     */
    public static DGAdRequest build(DGAdAdapter adapter, Listener listener, long delay, long timeout) {
        return new DGAdRequest(adapter, listener, delay, timeout);
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public Listener getListener() {
        return mListener;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    void setQueuedAt(long uptimeMillis) {
        mQueuedAt = uptimeMillis;
    }

    /**
     * Whether the request has waited its delay in the queue.
     */
    boolean isDue(long uptimeMillis) {
        return uptimeMillis - mQueuedAt >= mDelay;
    }

    public boolean isValid() {
        return mValid;
    }

    /**
     * Ends the request; its adapter is left to whoever holds it.
     */
    public void invalidate() {
        mValid = false;
    }
}
