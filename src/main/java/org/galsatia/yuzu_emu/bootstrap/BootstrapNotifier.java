/*
 * Builds and posts the single ongoing progress notification for the download service. The
 * constructor registers a low-importance channel on Android 8.0 and later, before any notification
 * is built for it. Both update and cancel use the service's foreground notification id, so each
 * update overwrites the previous one and cancel removes it.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * The download notification. It shares its id with the service's foreground notification, so an
 * update replaces what startForeground showed.
 */
public final class BootstrapNotifier {
    private static final String CHANNEL_ID = "bootstrap_downloads";

    private final Context context;
    private final NotificationManager manager;

    public BootstrapNotifier(@NonNull Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel again with the same id does not add
        // a second one, so every new notifier can repeat this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.bootstrap_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * A negative percent shows an indeterminate bar.
     */
    public Notification buildNotification(String title, String text, int percent) {
        // The builder without a channel id is used below API 26, where the two-argument
        // constructor does not exist.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        // The bar's maximum is 100. A negative percent is clamped to 0 and also sets the
        // indeterminate flag, so -1 gives (100, 0, true) and 40 gives (100, 40, false).
        // setOnlyAlertOnce keeps the frequent updates silent.
        return builder.setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .build();
    }

    public void update(String title, String text, int percent) {
        manager.notify(GameDownloadService.FOREGROUND_NOTIFICATION_ID,
                buildNotification(title, text, percent));
    }

    /**
     * Removes the notification under the shared id, even when startForeground first showed it.
     */
    public void cancel() {
        manager.cancel(GameDownloadService.FOREGROUND_NOTIFICATION_ID);
    }
}
