package com.ixnotia.admediation;

import android.os.SystemClock;

import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad of one platform, from its load until it is invalidated. Its price is the bid when the
 * event made one, else the floor eCPM. Two registries are kept by SDK placement id: the ids whose
 * ad is on show (in use), and the ids slowed down ("frozen") after too many loads in a row did
 * not fill.
 */
public abstract class DGAdAdapter {
    private static final Map<String, Integer> sInUse = new HashMap<>();
    private static final Map<String, Integer> sUnfilled = new HashMap<>();
    private static final Map<String, Long> sFrozenUntil = new HashMap<>();

    protected boolean mLoaded = false;
    protected boolean mIsSingleton = false;
    protected String mSdkPlacementId = null;
    protected String mPlatformId = null;

    private Map<String, Object> mInfo = new HashMap<>();
    private DGAdType mAdType = DGAdType.Unknown;
    private DGAdPlatform mPlatform = DGAdPlatform.Unknown;
    private boolean mInvalidated = false;
    private boolean mIsSubs = false;
    private double mFloorEcpm = 0;
    private DGAdBid mBid = null;
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    private long mFrozenMs = 0;
    private long mFrozenReqNums = 0;

    protected DGAdAdapter() {
    }

    /**
     * The platform comes from the id, and the SDK placement id from the extras when they hold one.
     */
    public DGAdAdapter(String platformId, Map<String, Object> extras, DGAdType adType) {
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        mAdType = adType;
        if (extras != null) {
            mInfo = extras;
        }
        mSdkPlacementId = DGAdPlacementData.sdkIdOf(mInfo);
    }

    /**
     * Copies this base state of other into the receiver.
     */
    public void assign(DGAdAdapter other) {
        mLoaded = other.mLoaded;
        mIsSingleton = other.mIsSingleton;
        mSdkPlacementId = other.mSdkPlacementId;
        mPlatformId = other.mPlatformId;
        mInfo = other.mInfo;
        mAdType = other.mAdType;
        mPlatform = other.mPlatform;
        mIsSubs = other.mIsSubs;
        mFloorEcpm = other.mFloorEcpm;
        mBid = other.mBid;
        mGrade = other.mGrade;
    }

    public abstract void loadAd();

    public void notifyWin(DGAdBidResult result) {
    }

    public void notifyLoss(DGAdBidResult result) {
    }

    public boolean isExpired() {
        return false;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }

    public void invalidate() {
        mInvalidated = true;
    }

    public String sdkPlacementId() {
        return mSdkPlacementId;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    /**
     * The extras handed to the custom event.
     */
    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public boolean isSingleton() {
        return mIsSingleton;
    }

    public boolean getIsSubs() {
        return mIsSubs;
    }

    public void setIsSubs(boolean isSubs) {
        mIsSubs = isSubs;
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public void setGrade(DGAdCacheGroupGrade grade) {
        mGrade = grade;
    }

    public void setFloorEcpm(double ecpm) {
        mFloorEcpm = ecpm;
    }

    public DGAdBid getBid() {
        return mBid;
    }

    public void setBid(DGAdBid bid) {
        mBid = bid;
    }

    public double getPrice() {
        return mBid != null ? mBid.getPrice() : mFloorEcpm;
    }

    /**
     * Loads of this id that do not fill in a row before it is slowed down.
     */
    public void setFrozenReqNums(long nums) {
        mFrozenReqNums = nums;
    }

    /**
     * How long a slowed-down id waits, in ms.
     */
    public void setFrozenMs(long ms) {
        mFrozenMs = ms;
    }

    public static synchronized void setIsInUse(DGAdAdapter adapter, boolean inUse) {
        String id = adapter.sdkPlacementId();
        if (id == null) {
            return;
        }
        int count = sInUse.containsKey(id) ? sInUse.get(id) : 0;
        count = inUse ? count + 1 : Math.max(0, count - 1);
        if (count > 0) {
            sInUse.put(id, count);
        } else {
            sInUse.remove(id);
        }
    }

    public static synchronized boolean isIdInUse(String sdkId) {
        return sdkId != null && sInUse.containsKey(sdkId);
    }

    public static boolean isInUse(DGAdAdapter adapter) {
        return isIdInUse(adapter.sdkPlacementId());
    }

    /**
     * The time left before the id may load again, 0 when it is not slowed down.
     */
    public static synchronized long getSdkFrozenMs(String sdkId) {
        Long until = sdkId != null ? sFrozenUntil.get(sdkId) : null;
        return until == null ? 0 : Math.max(0, until - SystemClock.uptimeMillis());
    }

    public static synchronized void onAdapterDidLoad(DGAdAdapter adapter) {
        String id = adapter.sdkPlacementId();
        if (id != null) {
            sUnfilled.remove(id);
            sFrozenUntil.remove(id);
        }
    }

    /**
     * Every frozenReqNums failures in a row slow the id down for frozenMs.
     */
    public static synchronized void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        String id = adapter.sdkPlacementId();
        if (id == null) {
            return;
        }
        int unfilled = (sUnfilled.containsKey(id) ? sUnfilled.get(id) : 0) + 1;
        if (adapter.mFrozenReqNums > 0 && unfilled >= adapter.mFrozenReqNums) {
            sFrozenUntil.put(id, SystemClock.uptimeMillis() + adapter.mFrozenMs);
            unfilled = 0;
        }
        sUnfilled.put(id, unfilled);
    }
}
