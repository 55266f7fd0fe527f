/*
 * Wraps a single static NotificationManager and one high-importance channel. init must run first,
 * because every other method uses the manager it stores. The usual order is
 * createNotificationBuilder for a preset builder, then caller-set content, then makeNotification
 * to post it under an id and cancelNotification to remove it later.
 */
package in.runo.call_track.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import in.runo.call_track.R;

public class NotificationHelper {
    /**
     * Null until init runs; makeNotification and cancelNotification dereference it directly.
     */
    private static NotificationManager notificationManager;
    /**
     * On API 26+ the builder and the created channel must use this same id for notifications to be
     * shown.
     */
    private static final String FOREGROUND_NOTIFICATION_CHANNEL = "in.runo.call_crm_plugin.foreground";

    public static void init(final Context context) {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel(final Context context) {
        // The user-visible channel name comes from the notification_title string resource.
        @SuppressLint("WrongConstant") NotificationChannel backgroundChannel = new NotificationChannel(
                FOREGROUND_NOTIFICATION_CHANNEL,
                context.getText(R.string.notification_title),
                NotificationManager.IMPORTANCE_HIGH);

        backgroundChannel.enableLights(false);
        backgroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Creating a channel whose id already exists does not add a second one, so calling init
        // repeatedly is harmless.
        notificationManager.createNotificationChannel(backgroundChannel);
    }

    public static Notification.Builder createNotificationBuilder(final Context context,
                                                                 boolean isOngoing, PendingIntent intent) {
        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(context, FOREGROUND_NOTIFICATION_CHANNEL);
        } else {
            // Before API 26 the builder takes no channel id.
            notificationBuilder = new Notification.Builder(context);
        }
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // A null intent leaves the notification with no tap action.
        if (intent != null) {
            notificationBuilder.setContentIntent(intent);
        }
        // A builder made with true gives a notification that stays until it is cancelled.
        notificationBuilder.setOngoing(isOngoing);
        return notificationBuilder;
    }

    public static void makeNotification(final Notification.Builder notificationBuilder,
                                        final int notificationId) {
        Notification n = notificationBuilder.build();
        // Posting with an id already in use replaces that notification instead of adding another.
        notificationManager.notify(notificationId, n);
    }

    public static void cancelNotification(final int notificationId) {
        notificationManager.cancel(notificationId);
    }
}
