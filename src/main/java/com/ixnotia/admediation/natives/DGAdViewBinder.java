package com.ixnotia.admediation.natives;

/**
 * The layout of a native ad view and the ids of its asset views.
 */
public class DGAdViewBinder {
    final int layoutId;
    final int titleId;
    final int textId;
    final int mediaLayoutId;
    final int iconImageId;
    final int callToActionId;
    final int privacyInformationIconImageId;

    private DGAdViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mediaLayoutId;
        private int iconImageId;
        private int callToActionId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
