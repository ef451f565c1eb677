/*
 * Base class for intent services that keep the CPU awake from the moment an intent is started
 * until its work is done, using one partial wake lock shared by all subclasses. Each start
 * acquires the reference-counted lock once and each handled intent releases it once, so the lock
 * stays held while any intent is pending.
 */
package com.lannora.dictroid.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakeLockIntentService extends IntentService {
    private static final String wakeLockTag = "L0";
    private static volatile PowerManager.WakeLock wakeLock;

    public WakeLockIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Created lazily under the class lock; reference counting lets each acquire be matched by its
     * own release.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            handleWork(intent);
        } finally {
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            // The isHeld check avoids releasing more often than the lock was acquired, which a
            // reference-counted wake lock rejects with an exception.
            if (lock.isHeld()) lock.release();
        }
    }

    protected abstract void handleWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hold the lock until the intent has been handled
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        // Each start adds a count, which the handling of its intent releases.
        lock.acquire();
        // Queues the intent for onHandleIntent on the worker thread; the superclass's return value
        // is replaced below.
        super.onStartCommand(intent, flags, startId);
        // have the intent redelivered if the process is killed
        return START_REDELIVER_INTENT;
    }
}
