/* Stand-in for EaseUI's notifier: posts a text as a notification. */
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class EaseNotifier {
    private static final String CHANNEL_ID = "chat";
    private static final int NOTIFY_ID = 341;

    private final Context appContext;
    private final NotificationManager notificationManager;

    public EaseNotifier(Context context) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public void notify(String content) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(appContext, CHANNEL_ID) : new Notification.Builder(appContext);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()))
                .setContentText(content)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }
}
