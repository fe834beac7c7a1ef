/*
 * Holds the launch activity class and fixed integer resource IDs, grouped into nested classes
 * named after Android resource types, so code can refer to strings, drawables, a layout and a view
 * ID through them.
 */
package com.ixnotia.android;

import com.ixnotia.android.unity.UnityPlayerActivity;

public final class Res {
    public static final Class<?> launchActivityCls = UnityPlayerActivity.class;

    public static final class string {
        /**
         * These are literal values, so they are right only while they equal the IDs that the
         * resource build assigns to the same names; nothing here checks that.
         */
        public static final int app_name=2131558442;
        public static final int dlg_iab_notice=2131558497;
        public static final int dlg_iab_not_support=2131558496;
        public static final int dlg_iab_ok=2131558498;
        public static final int tip_waiting = 2131558548;

        public static final int ic_color_notification_small = 2131558519;
        public static final int default_notification_channel_id = 2131558490;
        public static final int default_notification_channel_name = 2131558491;
    }

    public static final class drawable {
        public static final int app_icon=2131492864;
        public static final int ic_notification_small = 2131099859;
    }

    public static final class layout {
        public static final int notification = 2131361870;
    }

    public static final class id {
        // for layout/notification.xml
        public static final int notification_contentView = 2131165444;

    }
}
