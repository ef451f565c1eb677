/*
 * Installed as a thread's uncaught exception handler, it logs and swallows any throwable whose
 * simple class name is CannotDeliverBroadcastException, and hands every other throwable to the
 * wrapped handler.
 */
package com.lannora.dictroid.util;

import app.analytics.AnalyticsFacade;

/**
 * Wraps another uncaught exception handler and absorbs CannotDeliverBroadcastException instead of passing it on.
 */
public class AbsorbingExceptionHandler implements Thread.UncaughtExceptionHandler {
    final private Thread.UncaughtExceptionHandler delegate;

    public AbsorbingExceptionHandler(final Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;

    }

    /**
     * Matches by simple class name only, so a class with that name from any package counts.
     */
    private boolean isAbsorbable(Throwable throwable) {
        if ("CannotDeliverBroadcastException". equals(throwable.getClass().getSimpleName())) {
            return true;
        }
        return  false;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        if (isAbsorbable(throwable)) {
            AnalyticsFacade.logLegacyException("absorbingException", throwable);
            return;
        }
        delegate.uncaughtException(thread, throwable);
    }
}
