package com.ixnotia.admediation.natives;

/**
 * The layout of a native ad view and the ids of its asset views. The renderer fills the title,
 * text and call to action; the other ids are taken and not used.
 */
public class DGAdViewBinder {
    final int mLayoutId;
    final int mTitleId;
    final int mTextId;
    final int mCallToActionId;

    private DGAdViewBinder(Builder builder) {
        mLayoutId = builder.mLayoutId;
        mTitleId = builder.mTitleId;
        mTextId = builder.mTextId;
        mCallToActionId = builder.mCallToActionId;
    }

    public static class Builder {
        private final int mLayoutId;
        private int mTitleId;
        private int mTextId;
        private int mCallToActionId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public Builder titleId(int id) {
            mTitleId = id;
            return this;
        }

        public Builder textId(int id) {
            mTextId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            mCallToActionId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
