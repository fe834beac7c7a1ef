/*
 * Requests move from mPending to mSending when sent, and leave mSending on load, failure, second
 * timeout or cancel. A single DGAdTimer drives the send loop. It reschedules itself only while
 * requests are queued and the manager is not paused. Each sent request gets its own one-shot timer
 * chain, separate from the send loop.
 */
package com.ixnotia.admediation;

import android.os.SystemClock;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sends queued ad requests one at a time, one every schedule interval, after a launch delay.
 * Each sent request is watched for its timeouts until its adapter answers through
 * onAdRequestLoaded or onAdRequestFailed. Launch, pause and resume may be called once per
 * placement that shares the manager.
 */
public class DGAdRequestMgr {
    /**
     * Two lazily created managers, so the banner queue and the general queue each keep their own
     * timer, delay and interval.
     */
    private static DGAdRequestMgr sInstance;
    private static DGAdRequestMgr sBannerInstance;

    private final List<DGAdRequest> mPending = new ArrayList<>();
    private final List<DGAdRequest> mSending = new ArrayList<>();
    /**
     * Placements registered through addPlacemnt; a duplicate name collapses in the set.
     */
    private final Set<String> mPlacements = new HashSet<>();
    /**
     * Milliseconds between launch and the first send attempt.
     */
    private long mLaunchDelay = 0;
    /**
     * Milliseconds between send attempts, default 1000; resume also waits this long.
     */
    private long mScheduleInterval = 1000;
    /**
     * Set once by launch; before that, addRequest only queues.
     */
    private boolean mLaunched = false;
    private boolean mPaused = false;
    /**
     * The one scheduled send timer, or null when the loop is idle; addRequest restarts the loop
     * only when this is null.
     */
    private DGAdTimer mTimer = null;

    /**
     * The manager all placements share under the Min strategy.
     */
    public static synchronized DGAdRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRequestMgr();
        }
        return sInstance;
    }

    /**
     * The manager banner placements share.
     */
    public static synchronized DGAdRequestMgr getBannerInstance() {
        if (sBannerInstance == null) {
            sBannerInstance = new DGAdRequestMgr();
        }
        return sBannerInstance;
    }

    public void addPlacemnt(String placement) {
        mPlacements.add(placement);
    }

    public void setLaunchDelay(long delay) {
        mLaunchDelay = delay;
    }

    public void setScheduleInterval(long interval) {
        mScheduleInterval = interval;
    }

    /**
     * Later calls return early, so the launch delay is applied once even when several placements
     * launch the shared manager.
     */
    public void launch() {
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        schedule(mLaunchDelay);
    }

    /**
     * Stops sending; requests already sent still answer.
     */
    public void pause() {
        // Only the send timer is cancelled; watch timers are separate instances and keep firing.
        if (!mPaused) {
            mPaused = true;
            stopTimer();
        }
    }

    public void resume() {
        if (mPaused) {
            mPaused = false;
            // Before launch, resume only clears the flag and leaves starting the loop to launch.
            if (mLaunched) {
                schedule(mScheduleInterval);
            }
        }
    }

    public void addRequest(DGAdRequest request) {
        // The queue time is what isDue measures the request's delay from.
        request.setQueuedAt(SystemClock.uptimeMillis());
        mPending.add(request);
        if (mLaunched && !mPaused && mTimer == null) {
            // An idle loop restarts at once; when a timer is already pending, the new request
            // waits for that tick.
            schedule(0);
        }
    }

    private void schedule(long delay) {
        // Cancelling first keeps at most one send timer alive.
        stopTimer();
        mTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer timer) {
                // Cleared before sendNext, so an addRequest made from a listener callback sees an
                // idle loop and can schedule.
                mTimer = null;
                sendNext();
                // A queued request that is not yet due keeps the loop polling. Example: delay
                // 2500, interval 1000, queued at 0: checked at 0, 1000 and 2000, then sent at
                // 3000.
                if (!mPending.isEmpty() && !mPaused) {
                    schedule(mScheduleInterval);
                }
            }
        }, delay, false);
        mTimer.scheduleNow();
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.invalidate();
            mTimer = null;
        }
    }

    /**
     * Sends the first queued request whose listener says Send. Skipped requests stay queued;
     * discarded ones are dropped with their adapter.
     */
    private void sendNext() {
        // One timestamp for the whole pass, so every request is judged against the same moment.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < mPending.size(); i++) {
            DGAdRequest request = mPending.get(i);
            if (!request.isValid()) {
                // Stepping the index back keeps the scan on the element that slid into this slot.
                mPending.remove(i--);
                continue;
            }
            // A request still waiting its delay is passed over, so a later, due request can go
            // first.
            if (!request.isDue(now)) {
                continue;
            }
            DGAdRequest.Code code = request.getListener().onRequestWillSent(request);
            if (code == DGAdRequest.Code.Skip) {
                // A skipped request keeps its place, and the scan moves on so it does not block
                // the others.
                continue;
            }
            mPending.remove(i);
            // A discard uses up this tick; nothing else is sent until the next one.
            if (code == DGAdRequest.Code.Discard) {
                request.getAdapter().invalidate();
                request.invalidate();
                return;
            }
            send(request);
            return;
        }
    }

    private void send(final DGAdRequest request) {
        DGAdLog.d("DGAdRequestMgr send:%s %s", request.getAdapter().getPlatformId(), request.getAdapter().getAdType());
        // The request goes into mSending and its watch starts before loadAd. An adapter that
        // answers inside loadAd still finds it through takeSending.
        mSending.add(request);
        watch(request, false);
        request.getAdapter().loadAd();
    }

    /**
     * Each stage is a one-shot timer of getTimeout() ms after the previous one.
     */
    private void watch(final DGAdRequest request, final boolean second) {
        new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer t) {
                // A request no longer in mSending has been answered or cancelled, so the timer
                // does nothing.
                if (!mSending.contains(request)) {
                    return;
                }
                if (!second) {
                    request.getListener().onRequestTimeout(request);
                    // The listener may invalidate the request on the first timeout to give up at
                    // once. Otherwise it gets a second wait, so with timeout 5000 the discard
                    // comes 10000 ms after sending.
                    if (request.isValid()) {
                        watch(request, true);
                        return;
                    }
                } else {
                    request.getListener().onRequestDiscard(request);
                }
                mSending.remove(request);
                // A late answer from this adapter now finds no request in takeSending.
                request.getAdapter().invalidate();
            }
        }, request.getTimeout(), false).scheduleNow();
    }

    /**
     * Matches by adapter identity and removes only the first match.
     */
    private DGAdRequest takeSending(DGAdAdapter adapter) {
        for (Iterator<DGAdRequest> it = mSending.iterator(); it.hasNext(); ) {
            DGAdRequest request = it.next();
            if (request.getAdapter() == adapter) {
                it.remove();
                return request;
            }
        }
        return null;
    }

    public void onAdRequestLoaded(DGAdAdapter adapter) {
        DGAdRequest request = takeSending(adapter);
        if (request != null && request.isValid()) {
            request.getListener().onRequestLoaded(request);
        } else {
            // The request timed out or was cancelled: nobody waits for this ad.
            adapter.invalidate();
        }
    }

    public void onAdRequestFailed(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        DGAdRequest request = takeSending(adapter);
        // A failure for an unknown or invalidated request is ignored, and the adapter is not
        // invalidated here.
        if (request != null && request.isValid()) {
            request.getListener().onRequestFailedToLoad(request, errorCode);
        }
    }

    /**
     * Matches queued and sent requests by their request id.
     */
    public boolean hasRequest(String requestId) {
        if (requestId == null) {
            return false;
        }
        for (DGAdRequest request : all()) {
            // Invalidated requests still sitting in mPending are not counted.
            if (request.isValid() && requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdRequest request : all()) {
            if (request.isValid() && request.getAdapter().getAdType() == adType
                    && request.getAdapter().getPlatform() == platform) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh list, queued requests first, so callers never touch the internal lists.
     */
    private List<DGAdRequest> all() {
        List<DGAdRequest> all = new ArrayList<>(mPending);
        all.addAll(mSending);
        return all;
    }

    /**
     * Drops the queued requests of a platform at a price.
     */
    public void removePending(DGAdPlatform platform, double price) {
        for (int i = 0; i < mPending.size(); i++) {
            DGAdAdapter adapter = mPending.get(i).getAdapter();
            // The price is compared with ==, so it must equal exactly what the adapter reports.
            if (adapter.getPlatform() == platform && adapter.getPrice() == price) {
                drop(mPending.get(i));
                mPending.remove(i--);
            }
        }
    }

    /**
     * Drops the listener's queued requests.
     */
    public void removePending(DGAdRequest.Listener listener) {
        for (int i = 0; i < mPending.size(); i++) {
            // Listeners are matched by identity, not equals.
            if (mPending.get(i).getListener() == listener) {
                drop(mPending.get(i));
                mPending.remove(i--);
            }
        }
    }

    /**
     * Drops the listener's queued and sent requests.
     */
    public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
        removePending(listener);
        // Removing sent requests from mSending makes their watch timers return early, and a late
        // load from their adapters is invalidated in onAdRequestLoaded.
        for (Iterator<DGAdRequest> it = mSending.iterator(); it.hasNext(); ) {
            DGAdRequest request = it.next();
            if (request.getListener() == listener) {
                it.remove();
                drop(request);
            }
        }
    }

    /**
     * The adapter is invalidated before the request, for queued and sent requests alike.
     */
    private static void drop(DGAdRequest request) {
        request.getAdapter().invalidate();
        request.invalidate();
    }
}
