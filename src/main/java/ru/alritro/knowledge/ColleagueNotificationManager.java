package ru.alritro.knowledge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Turns workspace messages into Android notifications while the app is not in front.
 */
final class ColleagueNotificationManager {
    private static final String CHANNEL_ID = "colleague_messages";

    private final Context context;
    private final NotificationManager manager;

    ColleagueNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        this.manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Сообщения коллег", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Returns whether a notification was posted: none while the app is in front or notifications
     * are off. One notification stands per roomId and eventId, so a repeated event replaces it.
     */
    boolean post(boolean foreground, String title, String body, long roomId, long eventId) {
        if (foreground || !manager.areNotificationsEnabled()) return false;
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.alritro_purple))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        manager.notify(roomId + ":" + eventId, 0, notification);
        return true;
    }
}
