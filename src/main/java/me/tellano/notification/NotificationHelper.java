/*
 * Gives notification builders bound to a channel id, creating the channel on API 26 and up, where
 * a notification needs one.
 */
package me.tellano.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import me.tellano.main.StartApp;

public class NotificationHelper {
    /** A builder on the given channel, which is created first from API 26. */
    public static NotificationCompat.Builder getNotificationBuilder(String channelId, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) StartApp.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists recreates nothing, so repeated calls are
            // harmless, and a different importance given later does not change that channel.
            manager.createNotificationChannel(new NotificationChannel(channelId, name, importance));
        }
        // Below API 26 the name and importance are unused, but the id is still passed to the
        // builder.
        return new NotificationCompat.Builder(StartApp.ctx, channelId);
    }
}
