/*
 * Schedules and withdraws a single reminder notification. switchNotification(true) sets a wake-up
 * alarm one delay ahead whose PendingIntent broadcasts to Receiver, and Receiver posts the
 * notification under NOTIFICATION_ID. switchNotification(false) cancels that alarm and removes any
 * notification already posted under the same id.
 */
package com.cocos2d.melteno.template;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.ixnotia.android.Res;

/**
 * The reminder notification: while the game is in the background, one is set to come a day
 * later, built from the notification layout; back in the game, it is called off and taken down.
 */
public class SHNotification {
    /**
     * Used both by the post in Receiver and by the cancel in switchNotification; a second post
     * under this id replaces the first instead of adding another.
     */
    static final int NOTIFICATION_ID = 1;
    /**
     * 24 x 3600 x 1000 = 86,400,000 ms, one day.
     */
    static final long REMINDER_DELAY_MILLIS = 24L * 3600 * 1000;

    private static PendingIntent reminder(Context context) {
        // Built the same way on each call, with request code 0 and the same explicit target, so
        // the system matches the intents from both branches. That lets cancel find the alarm set
        // earlier, and a repeated set replaces the pending alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void switchNotification(boolean on) {
        // Utils.setContext must have run first, since the context is used here without a null
        // check.
        Context context = Utils.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (on) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REMINDER_DELAY_MILLIS, reminder(context));
        } else {
            alarms.cancel(reminder(context));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Posts the reminder when the alarm comes; tapping it opens the game.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteViews content = new RemoteViews(context.getPackageName(), Res.layout.notification);
            content.setTextViewText(Res.id.notification_contentView, context.getString(Res.string.app_name));
            // NEW_TASK is needed to start an activity from a receiver's context, which is not an
            // activity.
            Intent open = new Intent(context, Res.launchActivityCls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This channel-id form of the Builder needs API 26. parseColor throws
            // IllegalArgumentException if the colour resource string cannot be parsed, and
            // auto-cancel removes the notification once it is tapped.
            Notification notification = new Notification.Builder(context, context.getString(Res.string.default_notification_channel_id))
                    .setSmallIcon(Res.drawable.ic_notification_small)
                    .setColor(Color.parseColor(context.getString(Res.string.ic_color_notification_small)))
                    .setCustomContentView(content)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }
}
