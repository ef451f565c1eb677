package com.lannora.dictroid.util;

import android.content.Context;

import java.util.Map;

/**
 * Records errors and events, with their details, in the app log.
 */
public abstract class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private static void log(char level, String name, Throwable t, Map<String, ?> details) {
        final String msg = details == null || details.isEmpty() ? name : name + " " + details;
        if (level == 'E') {
            if (t == null) AppLog.error(TAG, msg);
            else AppLog.errorWithException(TAG, msg, t);
        } else if (level == 'W') {
            if (t == null) AppLog.warning(TAG, msg);
            else AppLog.warningWithException(TAG, msg, t);
        } else {
            if (t == null) AppLog.info(TAG, msg);
            else AppLog.info(TAG, msg, t);
        }
    }

    public static void report(String name, Throwable t, Map<String, ?> details, Context context) {
        log('E', name, t, details);
    }

    public static void report(String name, Throwable t, Context context) {
        log('E', name, t, null);
    }

    public static void report(String name, Map<String, ?> details) {
        log('I', name, null, details);
    }

    public static void reportError(String name, Throwable t, Map<String, ?> details,
            Context context) {
        log('E', name, t, details);
    }

    public static void reportFatal(String name, Throwable t, Map<String, ?> details,
            Context context) {
        log('E', "FATAL " + name, t, details);
    }

    public static void warn(String name, Throwable t, Map<String, ?> details, Context context) {
        log('W', name, t, details);
    }

    public static void logError(String name, Throwable t, Map<String, ?> details,
            Context context) {
        log('E', name, t, details);
    }

    public static void logEvent(String name, Throwable t, Map<String, ?> details,
            Context context) {
        log(t == null ? 'I' : 'W', name, t, details);
    }
}
