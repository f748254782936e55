/*
 * Builds each notification on the app channel and posts it under one fixed id, so every call
 * replaces the notification shown before. On Android 8 and later the channel must already exist
 * (Tools.createNotificationChannel).
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cz.jaldenix.lovcivrcholu.R;

/**
 * Posts the app's local notifications.
 */
public class MyFirebaseMessagingService {

    private static final int NOTIFICATION_ID = 1;

    /**
     * Posts a notification on the app channel (R.string.CHANNEL_ID). A new one replaces the
     * previous one. May be called from any thread.
     *
     * @param intent     activity intent opened by a tap, or null for none
     * @param autoCancel whether a tap removes the notification
     */
    public static void displayNotification(Context context, String title, String text, Intent intent, boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.CHANNEL_ID))
                .setSmallIcon(R.drawable.app_icon_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(autoCancel);
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // replaces its extras with this intent's; FLAG_IMMUTABLE is required from Android 12.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Log.v("displayNotification", title + ": " + text);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
