package com.ixnotia.admediation;

/**
 * One entry of a placement's country list: a platform and its eCPM. It is valid when the
 * placement configures that platform.
 */
public class DGAdPriority {
    private final String mPlatformId;
    private final double mEcpm;
    private final boolean mValid;

    public DGAdPriority(String platformId, double ecpm, boolean valid) {
        mPlatformId = platformId;
        mEcpm = ecpm;
        mValid = valid;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public double getEcpm() {
        return mEcpm;
    }

    public boolean isValid() {
        return mValid;
    }
}
