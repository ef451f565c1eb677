/*
 * Shows toasts from any thread through one shared Toast kept in a static field. Message helpers
 * resolve resource text via getText and all end in showToastWithGravity. Before O_MR1 that method
 * creates the shared toast once and reuses it; on later releases it cancels the pending toast and
 * creates a fresh one. Creating a toast off the main thread blocks until the main thread has built
 * it, and showing one posts to the main handler when needed.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.analytics.AnalyticsFacade;

import java.util.Arrays;
import java.util.Locale;

public abstract class Toaster {
    static final String TAG = "k";

    /**
     * Written by showToastWithGravity and, during off-main-thread creation, by createToast and
     * initToast; cancelPending reads it.
     */
    private static Toast toast = null;

    public static void cancelPending() {
        // Copied to a local first, so a concurrent reassignment cannot turn it null between the
        // check and the cancel.
        Toast toast = Toaster.toast;
        if (toast == null) {
            return;
        }
        cancelToast(toast);
    }

    public static void cancelToast(Toast toast) {
        if (toast == null) {
            return;
        }
        // Any exception from reading the view or cancelling is logged instead of reaching the
        // caller.
        try {
            // skip a toast whose view exists but is not shown; text toasts without a view are
            // always cancelled
            View toastView = toast.getView();
            if (toastView != null && !toastView.isShown()) {
                return;
            }
            toast.cancel();
        } catch (Exception e) {
            AnalyticsFacade.logLegacyException("toastCancelError", e);
        }
    }

    private static Toast createToast(Context context) {
        Context appContext = AppUtils.getApplicationContextSafe(context);
        // On the main thread the toast is made directly with the application context.
        if (AppUtils.isMainThread()) {
            return Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        }
        synchronized (Toaster.class) {
            // the toast is created on the main thread; wait until it is there
            toast = null;
            AppUtils.getMainHandler().post(() -> initToast(appContext));
            while (toast == null) {
                try {
                    // wait releases the Toaster.class lock, letting initToast enter its
                    // synchronized block on the main thread and call notifyAll.
                    Toaster.class.wait();
                } catch (InterruptedException e) {
                    // ignore, loop again
                }
            }
            return toast;
        }
    }

    /**
     * @return icon for app taken from app info, 0 if could not be read
     */
    public static int getAppIcon(Context context) {
        ApplicationInfo info = AppUtils.getOwnApplicationInfo(false, context);
        if (info == null) {
            return 0;
        }
        return info.icon;
    }

    public static CharSequence getText(Context context, int resId, Object... params) {
        try {
            // With parameters the string is formatted via getString; without them, getText keeps
            // any styling in the resource.
            if (params != null && params.length != 0) {
                return context.getString(resId, params);
            }
            return context.getText(resId);
        } catch (Exception e) {
            String resIdString = String.valueOf(resId);
            AnalyticsFacade.logExceptionWithDetails("resString", e,
                    params == null || params.length <= 0 ? resIdString
                            : resIdString + " " + Arrays.toString(params));
        }
        // On failure the caller still gets text, e.g. "ResError: 42 []" for id 42 with no
        // parameters.
        return "ResError: " + resId + " " + Arrays.toString(params);
    }

    /**
     * Returns the string resource as it reads in the given locale.
     */
    public static String getStringInLocale(int stringResId, Locale locale, Context context) {
        // When the default locale already matches, the plain context is used.
        if (Locale.getDefault().equals(locale)) {
            FileLog.info(TAG, "Already in correct locale: " + locale);
            return context.getString(stringResId);
        }
        // A copy of the configuration is changed, so the context's own configuration stays as it
        // was.
        final Configuration cfg = new Configuration(context.getResources().getConfiguration());
        cfg.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(cfg);
        return localizedContext.getString(stringResId);
    }

    private static void initToast(Context applicationContext) {
        synchronized (Toaster.class) {
            toast = Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT);
            Toaster.class.notifyAll();
        }
    }

    private static void showToastDelegate(Context context, CharSequence message, int duration,
            int gravity, Toast toast) {
        showToastNow(context, message, duration, gravity, toast);
    }

    private static synchronized void showToastNow(Context context, CharSequence text, int duration,
            int gravity, Toast toast) {
        toast.setText(text);
        toast.setDuration(duration);
        // Only the gravity changes; the toast's current offsets are kept.
        toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
        toast.show();
    }

    private static void showToastAsync(Context context, CharSequence message, int duration,
            int gravity, Toast toast, Handler handler) {
        // A null message cancels the toast instead of showing it.
        if (message == null) {
            cancelToast(toast);
            return;
        }
        if (duration < 0) {
            // A negative duration means automatic: a 25-character message shows LENGTH_LONG, and a
            // 20-character one LENGTH_SHORT.
            duration = message.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        }
        final int finalDuration = duration;
        if (AppUtils.isMainThread()) {
            showToastNow(context, message, finalDuration, gravity, toast);
        } else {
            // Off the main thread, the show is posted to the given handler, which
            // showToastWithGravity sets to the main handler.
            handler.post(() -> showToastDelegate(context, message, finalDuration, gravity, toast));
        }
    }

    public static void showResToast(Context context, int resId, Object... params) {
        showToast(context, getText(context, resId, params));
    }

    public static void showToast(Context context, int resId) {
        showResToast(context, resId);
    }

    public static void showToastFromResource(Context context, int resId) {
        showResToast(context, resId);
    }

    public static void showResToastWithDuration(Context context, int resId, int duration) {
        showToastWithDuration(context, getText(context, resId), duration);
    }

    /**
     * The resource text with the detail on a second line.
     */
    public static void showResToastWithDetail(Context context, int resId, String detail) {
        showToast(context, getText(context, resId) + "\n" + detail);
    }

    /**
     * A message shown long enough to be read.
     */
    public static void showMessage(Context context, CharSequence message) {
        showToastWithDuration(context, message, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, int resId, Object... params) {
        showMessage(context, getText(context, resId, params));
    }

    public static void cancel() {
        cancelPending();
    }

    public static void showToast(Context context, CharSequence message) {
        showToastWithDuration(context, message, -1);
    }

    public static void showToastWithDuration(Context context, CharSequence message, int duration) {
        showToastWithGravity(context, message, duration, Gravity.BOTTOM);
    }

    public static void showToastWithGravity(Context context, final CharSequence message,
            int duration, int gravity) {
        // Before O_MR1 the single toast is created once, with double-checked locking, and reused
        // for every message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            if (toast == null) {
                synchronized (Toaster.class) {
                    if (toast == null) {
                        toast = createToast(context);
                    }
                }
            }
        } else {
            // From O_MR1 on, any pending toast is cancelled and a new one is created for each
            // message.
            cancelPending();
            toast = createToast(context);
        }
        showToastAsync(context, message, duration, gravity, toast, AppUtils.getMainHandler());
    }
}
