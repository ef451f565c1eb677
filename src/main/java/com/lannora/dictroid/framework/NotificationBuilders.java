/*
 * Builds NotificationCompat builders for the app's notification kinds, each on its own channel. On
 * Android O and later every method first calls createNotificationChannel with the same id it then
 * passes to the builder, so callers need no separate channel setup. Older versions skip channels
 * and rely on builder priority. Android keeps an existing channel's importance, sound and
 * vibration when the channel is created again, so changes to those values here reach only devices
 * where the channel is new.
 */
package com.lannora.dictroid.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.MiuiNotifications;
import com.lannora.dictroid.util.NotificationHelper;

public abstract class NotificationBuilders {
    /**
     * Creates a high-importance channel that vibrates with NotificationHelper's
     * emptyVibrationPattern and plays no sound. The builder repeats high priority and the pattern
     * for versions before O.
     */
    public static NotificationCompat.Builder createMaintenanceBuilder(
            Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(
                    "add_on_maintenance_notification_channel",
                    "Plugin Install/Update Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            channel.setDescription("When a plugin is available for install/update, and when install/update completes");
            channel.setVibrationPattern(NotificationHelper.emptyVibrationPattern);
            // Null sound and attributes make the channel silent.
            channel.setSound(null, null);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder =
                NotificationHelper
                        .createBuilder(
                                "add_on_maintenance_notification_channel",
                                context);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVibrate(NotificationHelper.emptyVibrationPattern);
        return builder;
    }

    /**
     * Builds a minimum-importance, secret, timestamp-free service notification with a play icon.
     * The accent color is set only on N and later.
     */
    public static NotificationCompat.Builder createAudioBuilder(
            Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.createChannel("audio_playback_notification_channel",
                    "Audio Playback",
                    NotificationManager.IMPORTANCE_MIN
            );
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder =
                NotificationHelper
                        .createBuilder("audio_playback_notification_channel",
                                context);
        builder.setCategory("service");
        builder.setLocalOnly(true);
        builder.setShowWhen(false);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setSmallIcon(R.drawable.ic_play_arrow_white_18dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColor(
                    ContextCompat.getColor(context, R.color.colorPrimary));
        }
        builder.setSubText("Audio playback...");
        return builder;
    }

    /**
     * isRegular picks the regular or discreet definition channel. The same condition picks the id
     * passed to MiuiNotifications, so both choices must stay in step with
     * buildChineseDefinitionChannel's ids.
     */
    public static NotificationCompat.Builder createMessageBuilder(
            boolean isRegular, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = buildChineseDefinitionChannel(isRegular);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        return MiuiNotifications.buildNotification(0, isRegular ? "chinese_definition_notification_channel" : "chinese_definition_discreet_notification_channel", context);
    }

    /**
     * Creates a minimum-importance clipboard monitoring channel, and the builder comes from
     * MiuiNotifications as in createMessageBuilder.
     */
    public static NotificationCompat.Builder createServiceBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(
                    "clip_monitoring_notification_channel",
                    "Clipboard Monitoring",
                    NotificationManager.IMPORTANCE_MIN);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        return MiuiNotifications.buildNotification(0, "clip_monitoring_notification_channel", context);
    }

    /**
     * Called only from createMessageBuilder's O-and-later branch, since NotificationChannel needs
     * API 26. Regular means high importance, sound removed and vibration with the empty pattern.
     * Discreet means low importance and leaves the channel's sound and vibration defaults
     * untouched. Both kinds disable lights, badges and Do Not Disturb bypass, and hide on the lock
     * screen.
     */
    private static NotificationChannel buildChineseDefinitionChannel(boolean isRegular) {
        final String channelId;
        final int importance;
        final String channelName;
        long[] vibratePattern = null;
        if (isRegular) {
            channelId = "chinese_definition_notification_channel";
            importance = NotificationManager.IMPORTANCE_HIGH;
            channelName = "Chinese Dictionary Definition";
            vibratePattern = NotificationHelper.emptyVibrationPattern;
        } else {
            channelId = "chinese_definition_discreet_notification_channel";
            importance = NotificationManager.IMPORTANCE_LOW;
            channelName = "Chinese Dictionary Definition (discreet)";
            vibratePattern = null;
        }
        NotificationChannel channel = NotificationChannelFactory.createChannel(channelId, channelName,
                importance
        );

        if (isRegular) {
            channel.setSound(null, null);
        }

        if (vibratePattern != null) {
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratePattern);
        }

        channel.enableLights(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.setBypassDnd(false);
        return channel;
    }

    /**
     * Creates a low-importance channel for install and update progress, with a matching low
     * builder priority for versions before O.
     */
    public static NotificationCompat.Builder createInstallProgressBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = NotificationChannelFactory.createChannel(
                    "install_progress_notification_channel",
                    "Plugin Install/Update Progress",
                    NotificationManager.IMPORTANCE_LOW
            );
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder =
                NotificationHelper
                        .createBuilder(
                                "install_progress_notification_channel",
                                context);
        builder.setPriority(Notification.PRIORITY_LOW);
        return builder;
    }
}
