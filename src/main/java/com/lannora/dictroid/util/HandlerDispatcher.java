/*
 * Base for handing events to a subclass on a Handler's thread. post and postAll each queue one
 * Runnable that later calls onEvent or onEvents there, so handling is asynchronous and follows the
 * order of posting on that handler.
 */
package com.lannora.dictroid.util;

import android.os.Handler;

public abstract class HandlerDispatcher {

    private final Handler handler;

    public HandlerDispatcher(final Handler handler) {
        // A null handler falls back to AppUtils.getMainHandler().
        if (handler == null) {
            this.handler = AppUtils.getMainHandler();
        } else {
            this.handler = handler;
        }
    }

    public HandlerDispatcher() {
        this(null);
    }

    public void post(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onEvent(event);
            }
        });
    }

    public void postAll(final Object... events) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onEvents(events);
            }
        });
    }

    protected abstract void onEvent(final Object event);

    protected abstract void onEvents(final Object... events);
}
