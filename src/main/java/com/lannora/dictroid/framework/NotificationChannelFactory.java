package com.lannora.dictroid.framework;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    /**
     * Creates a {@link NotificationChannel}.
     *
     * @param channelId   channel id
     * @param channelName Display name
     * @param priority    Priority/importance
     */
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int priority) {
        // NotificationChannel needs API 26. The callers in NotificationBuilders only reach this
        // behind SDK_INT >= 26 checks.
        return new NotificationChannel(channelId, channelName, priority);
    }
}
