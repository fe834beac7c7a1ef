/*
 * Checks the fixed ids in Res against the resources the build generated, by reflection over Res's
 * nested classes, and inflates the notification layout to find its content view.
 */
package com.ixnotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bigc.solitaire.spider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    /**
     * Every fixed id in Res names the resource of the same name that the build assigned, and the
     * notification layout holds its content view.
     */
    @Test
    public void fixedIdsMatchTheBuild() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        // Every public field of each nested class must be a static int id whose entry name equals
        // the field name; getInt(null) throws for an instance field.
        for (Class<?> type : Res.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
                count++;
            }
        }
        // Twelve fields in all, so adding or removing one in Res means changing this count.
        assertEquals(12, count);
        assertEquals(R.string.tip_waiting, Res.string.tip_waiting);
        // Res.drawable.app_icon points at the mipmap resource; only the entry name has to agree.
        assertEquals(R.mipmap.app_icon, Res.drawable.app_icon);
        assertEquals(R.layout.notification, Res.layout.notification);
        assertEquals(R.id.notification_contentView, Res.id.notification_contentView);
        assertTrue(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(Res.layout.notification, null)
                .findViewById(Res.id.notification_contentView) instanceof TextView);
    }
}
