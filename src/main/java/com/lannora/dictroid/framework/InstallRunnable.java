/*
 * Defers one call to InstallService.postInstallNotification, so that the notification update can
 * be handed to a handler or executor as a Runnable. The constructor stores each argument in a
 * final field, and run passes all of them through unchanged, in the same order, every time it is
 * invoked.
 */
package com.lannora.dictroid.framework;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public final class InstallRunnable implements Runnable {

    public final InstallService service;
    public final NotificationCompat.Builder builder;
    public final InstallService.InstallTask task;
    public final boolean showProgress;
    public final NotificationManager notificationManager;
    public final int notificationId;

    public InstallRunnable(InstallService service, NotificationCompat.Builder builder,
            InstallService.InstallTask task, boolean showProgress,
            NotificationManager notificationManager, int notificationId) {
        this.service = service;
        this.builder = builder;
        this.task = task;
        this.showProgress = showProgress;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    @Override
    public final void run() {
        InstallService.postInstallNotification(service, builder, task,
                showProgress, notificationManager, notificationId);
    }
}
