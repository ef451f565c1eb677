package com.lannora.dictroid.util;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lannora.lib.common.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification ids, builders and the icon buttons of custom notification views.
 */
public abstract class NotificationHelper {

    /**
     * A pattern that never vibrates, for channels and builders that must stay silent.
     */
    public static final long[] emptyVibrationPattern = new long[]{0L};

    public static final long[] NO_VIBRATE = emptyVibrationPattern;

    /**
     * Ids start above zero, since a foreground service's notification may not use 0.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    public static int nextNotificationId() {
        return nextId.getAndIncrement();
    }

    public static NotificationCompat.Builder createBuilder(String channelId, Context context) {
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * An icon button that sends the intent when tapped.
     */
    public static RemoteViews createActionButton(int iconResId, PendingIntent intent,
            Context context) {
        final RemoteViews button = new RemoteViews(context.getPackageName(),
                R.layout.notification_action_button);
        button.setImageViewResource(R.id.notification_action_button, iconResId);
        button.setOnClickPendingIntent(R.id.notification_action_button, intent);
        return button;
    }
}
