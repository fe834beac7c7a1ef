package com.ixnotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bigc.solitaire.spider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    /** Every fixed id in Res names the resource of the same name that the build assigned. */
    @Test
    public void fixedIdsMatchTheBuild() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Class<?> type : Res.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
                count++;
            }
        }
        assertEquals(12, count);
        assertEquals(R.string.tip_waiting, Res.string.tip_waiting);
        assertEquals(R.mipmap.app_icon, Res.drawable.app_icon);
        assertEquals(R.layout.notification, Res.layout.notification);
        assertEquals(R.id.notification_contentView, Res.id.notification_contentView);
    }

    @Test
    public void stringsAndLayoutsLoad() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Spider Solitaire", ctx.getString(R.string.app_name));
        assertFalse(ctx.getString(R.string.tip_waiting).isEmpty());
        LayoutInflater inflater = LayoutInflater.from(ctx);

        View pp = inflater.inflate(R.layout.spread_privacy_policy, null);
        assertTrue(pp.findViewById(R.id.pp_close_button) instanceof Button);
        assertTrue(pp.findViewById(R.id.pp_title_textview) instanceof TextView);
        assertTrue(pp.findViewById(R.id.ppWebView) instanceof WebView);

        View n = inflater.inflate(com.ixnotia.admediation.base.R.layout.native_ad_layout, null);
        int[] ids = {R.id.native_title, R.id.native_text, R.id.native_mediaLayout, R.id.native_icon_image,
                R.id.native_cta, R.id.native_privacy_information_icon_image};
        for (int id : ids) {
            assertTrue(n.findViewById(id) != null);
        }
        assertTrue(inflater.inflate(com.ixnotia.admediation.supports.R.layout.fyber_banner, null) instanceof LinearLayout);
        assertTrue(inflater.inflate(R.layout.notification, null).findViewById(R.id.notification_contentView) instanceof TextView);
    }
}
