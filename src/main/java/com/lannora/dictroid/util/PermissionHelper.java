/*
 * Wraps Android runtime permission requests for activities and framework fragments and handles
 * their results. Every request overload except requestPermissionsDirectly leads to one private
 * routine. That routine checks each permission, can show a rationale dialog first, then calls
 * requestPermissions on the activity or fragment. It returns TRUE when all permissions are
 * granted, null when a request or dialog is now pending, and FALSE when no Context can be found.
 * Callers pass the system's answer to onPermissionsResult, which collects the denials, times how
 * quickly they arrived, and shows a retry dialog that asks again for only the denied permissions.
 * The open dialog and the uptime of the last request are static fields shared across calls.
 */
package com.lannora.dictroid.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.lib.common.AppResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PermissionHelper {

    private static final String tag = "w0";
    /**
     * The one dialog this class is showing. showRationaleDialog replaces it, and dismissDialog or
     * the dialog's dismiss listener clears it.
     */
    private static AlertDialog dialog;
    /**
     * Uptime in milliseconds when a system request was last started. It is -1 until the first
     * request, and onPermissionsResult reads it to time the answer.
     */
    private static long lastRequestTime = -1;

    /**
     * Always returns true. Unlike requestPermissions, it skips the granted check, the rationale
     * dialog and the request timing.
     */
    public static boolean requestPermissionsDirectly(final String[] permissions, final int requestCode, final Activity activity) {
        // request the permission(s)
        activity.requestPermissions(permissions, requestCode);
        return true;
    }

    /**
     * isFatal picks the required-permission message, makes the dialog non-cancelable and adds an
     * Exit button that kills the process. Without isFatal, a neutral OK button just closes the
     * dialog. isDeniedQuickly appends a hint and turns the neutral button into an app-settings
     * button.
     */
    public static void showRationaleDialog(boolean isDeniedQuickly, boolean isFatal, DialogInterface.OnClickListener clickListener, Activity activity) {
        // Any earlier dialog is cancelled first, so at most one stays on screen.
        dismissDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppResources.Style.alertDialogTheme);
        final AppEdition flavor = AppEdition.fromContext(activity);
        if (flavor != null) {
            builder.setTitle(flavor.shortNameResId);
            builder.setIcon(flavor.iconResId);
        }
        final StringBuilder message = new StringBuilder(activity.getString(isFatal ? AppResources.StringRes.requiredPermissionDenied : AppResources.StringRes.permissionDenied));
        if (isDeniedQuickly) {
            message.append("\n\n");
            message.append(activity.getString(AppResources.StringRes.permissionAutoDeniedHint));
        }
        builder.setMessage(message);
        builder.setCancelable(!isFatal);
        builder.setPositiveButton(AppResources.StringRes.tryAgain, clickListener);
        if (isFatal) {
            builder.setNegativeButton(AppResources.StringRes.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.killProcess();
                }
            });
        } else {
            builder.setNeutralButton(android.R.string.ok, null);
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // References are compared so that an older dialog, dismissed after being replaced,
                // does not clear the field that now holds the newer one.
                if (PermissionHelper.dialog == dialog) PermissionHelper.dialog = null;
            }
        });
        // This replaces the OK button set above. The button exists only after show(), so its
        // handler is set afterwards. A listener set directly on the Button replaces the dialog's
        // own handler, so tapping it opens settings without closing the dialog.
        if (isDeniedQuickly) {
            builder.setNeutralButton(AppResources.StringRes.appSettings, null);
            dialog = builder.show();
            Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setOnClickListener(view -> openAppSettings(activity, view));
        } else dialog = builder.show();
    }

    public static boolean canDrawOverlays(final Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static Boolean requestPermission(final String permission, final int requestCode, final Activity activity) {
        return requestPermissions(new String[]{permission}, requestCode, activity);
    }

    public static Boolean requestPermissionFragment(final String permission, final int requestCode, final Fragment fragment) {
        return requestPermissionsFragment(new String[]{permission}, requestCode, fragment);
    }

    /**
     * These overloads cast the activity or fragment to Object so the call goes to the private
     * routine. A rationaleMessage of 0 means no rationale dialog.
     */
    public static Boolean requestPermissions(final String[] permissions, final int requestCode, final int rationaleMessage, final Activity activity) {
        return requestPermissions(permissions, requestCode, rationaleMessage, (Object) activity);
    }

    public static Boolean requestPermissions(final String[] permissions, final int requestCode, final int rationaleMessage, final Fragment fragment) {
        return requestPermissions(permissions, requestCode, rationaleMessage, (Object) fragment);
    }

    public static Boolean requestPermissions(final String[] permissions, final int requestCode, final Activity activity) {
        return requestPermissions(permissions, requestCode, 0, activity);
    }

    public static Boolean requestPermissionsActivity(final String[] permissions, final int requestCode, final Activity activity) {
        return requestPermissions(permissions, requestCode, activity);
    }

    public static Boolean requestPermissionsFragment(final String[] permissions, final int requestCode, final Fragment fragment) {
        return requestPermissions(permissions, requestCode, 0, fragment);
    }

    private static Boolean requestPermissions(final String[] permissions, final int requestCode, final int rationaleMessage, final Object context) {
        return requestPermission(permissions, requestCode, rationaleMessage, context);
    }

    /**
     * Stops at the first permission that isn't granted, requests the whole array and returns null.
     * Example: for CAMERA and RECORD_AUDIO with only CAMERA granted, the loop reaches
     * RECORD_AUDIO, requests both and returns null. TRUE is returned only when every permission is
     * already granted, and then nothing is requested.
     */
    private static Boolean requestPermission(final String[] permissions, final int requestCode, final int rationaleMessage, final Object context) {
        Context c = UiViewUtils.getContextOrNull(context);
        if (c == null)
            return Boolean.FALSE;
        for (String perm : permissions) {
            if (checkPermission(perm, c) != PackageManager.PERMISSION_GRANTED) {
                if (rationaleMessage == 0) {
                    // The time is stamped just before the system request so onPermissionsResult
                    // can tell how quickly the answer came back.
                    lastRequestTime = SystemClock.uptimeMillis();
                    requestPermissionsOn(permissions, requestCode, context);
                } else {
                    // With a rationale message, the request waits until the user taps Proceed,
                    // which is the only way out because the dialog can't be cancelled. This dialog
                    // is not stored in the dialog field, so dismissDialog does not close it.
                    final Activity activity = resolveActivity(context);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final AppEdition flavor = AppEdition.fromContext(activity);
                    if (flavor != null) {
                        builder.setTitle(flavor.shortNameResId);
                        builder.setIcon(flavor.iconResId);
                    }
                    builder.setMessage(rationaleMessage);
                    builder.setPositiveButton(AppResources.StringRes.proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Timing starts at the tap, so time spent reading the rationale is not
                            // counted.
                            lastRequestTime = SystemClock.uptimeMillis();
                            requestPermissionsOn(permissions, requestCode, context);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                return null;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * SYSTEM_ALERT_WINDOW is answered from Settings.canDrawOverlays as PERMISSION_GRANTED or
     * PERMISSION_DENIED. Every other permission goes to Context.checkSelfPermission.
     */
    public static int checkPermission(final String permission, final Context context) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return canDrawOverlays(context) ?
                    PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        } else {
            return context.checkSelfPermission(permission);
        }
    }

    /**
     * Returns the same results as checkPermission for every input.
     */
    public static int checkPermissionState(final String permission, final Context context) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return canDrawOverlays(context) ?
                    PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        } else {
            return context.checkSelfPermission(permission);
        }
    }

    /**
     * A failure to cancel is logged, and the field is cleared either way.
     */
    private static void dismissDialog() {
        if (dialog == null) return;
        try {
            dialog.cancel();
        } catch (Exception e) {
            AppLog.errorWithException(tag, "Unable to cancel dialog", e);
        }
        dialog = null;
    }

    /**
     * Returns the activity behind a Context through AppUtils.getActivity. For a fragment it
     * returns the fragment's activity, or falls back to the fragment's Context. It returns null
     * for null or any other type.
     */
    private static Activity resolveActivity(final Object context) {
        if (context == null) return null;
        if (context instanceof Context) return AppUtils.getActivity((Context) context);
        if (context instanceof Fragment) {
            Fragment fragment = (Fragment) context;
            Activity a = fragment.getActivity();
            if (a != null) return a;
            return AppUtils.getActivity(fragment.getContext());
        }
        AppLog.warning(tag, "context is neither an activity not a fragment: " + context.getClass());
        return null;
    }

    public static boolean onPermissionsResult(final int requestCode, final String[] permissions, final Map<String, Boolean> required, final int[] grantResults, final Activity activity) {
        return onPermissionsResult(requestCode, permissions, required, grantResults, (Object) activity);
    }

    public static boolean onPermissionsResultFragment(final int requestCode, final String[] permissions, final Map<String, Boolean> required, final int[] grantResults, final Fragment fragment) {
        return onPermissionsResult(requestCode, permissions, required, grantResults, (Object) fragment);
    }

    @SuppressWarnings("ConstantConditions")
    private static boolean onPermissionsResult(final int requestCode, final String[] permissions, final Map<String, Boolean> required, final int[] grantResults, final Object context) {
        // Set to -1 when no request has been timed.
        final long elapsed = lastRequestTime < 0 ? -1 : SystemClock.uptimeMillis() - lastRequestTime;
        final List<String> denied = new ArrayList<>();
        boolean deniedAtLeastOneRequired = false;
        // An interrupted request delivers empty arrays and grants nothing.
        if (permissions.length == 0 || grantResults.length == 0) return false;
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(tag, "permission granted: " + permission);
            } else {
                AppLog.debug(tag, "permission denied: " + permission + " (took " + elapsed + "ms)");
                if (required != null) {
                    // A denial counts as required only when the map holds Boolean.TRUE for that
                    // permission. Missing keys and a null map leave the dialog non-fatal.
                    if (required.get(permission) == Boolean.TRUE) {
                        AppLog.debug(tag, "required permission was denied: " + permission);
                        deniedAtLeastOneRequired = true;
                    }
                }
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            dismissDialog();
            return true;
        }
        // Example: a request at uptime 10000 ms answered at 10300 ms gives an elapsed time of 300,
        // under 500, so the denial counts as quick. An answer at 10800 gives 800 and does not. An
        // elapsed time of -1 also falls under 500.
        final boolean deniedQuickly = elapsed < 500;
        if (deniedQuickly) {
            // A quick denial is also sent as an analytics event with the elapsed time, the list of
            // denied permissions, and whether any required one was among them.
            AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.PERMISSION, "autoDenied")
                    .setValue(elapsed)
                    .addParam("deniedPermissions", denied.toString())
                    .addFlag("deniedAtLeastOneRequiredPermission", deniedAtLeastOneRequired)
                    .send();
        }
        final Activity activity = resolveActivity(context);
        // When no activity is found, no dialog appears and the caller only gets false.
        if (activity != null)
            showRationaleDialog(deniedQuickly, deniedAtLeastOneRequired, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing 0 skips the rationale dialog and goes straight to the system
                    // request, which sets lastRequestTime again.
                    requestPermissions(denied.toArray(TextHelper.EMPTY_STRING_ARRAY), requestCode, 0, context);
                }
            }, activity);
        return false;
    }

    public static boolean hasPermission(final String permission, final Context context) {
        return checkPermission(permission, context) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when the resolver gives no list. Otherwise it returns true only if some
     * persisted grant's URI matches desiredUri under AppUtils.equalsNullSafe.
     */
    public static boolean hasPersistedUriPermission(final Uri desiredUri, final ContentResolver cr) {
        List<UriPermission> perms = cr.getPersistedUriPermissions();
        if (perms == null) return false;
        for (final UriPermission perm : perms) {
            if (AppUtils.equalsNullSafe(desiredUri, perm.getUri())) return true;
        }
        return false;
    }

    private static void openAppSettings(final Activity activity, final View view) {
        AppUtils.startActivitySafely(AppUtils.createAppSettingsIntent(activity), activity);
    }

    /**
     * Calls requestPermissions on the activity or fragment, so the result arrives in that object's
     * callback. Any other type throws IllegalArgumentException.
     */
    private static void requestPermissionsOn(final String[] permissions, final int requestCode, final Object context) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            a.requestPermissions(permissions, requestCode);

        } else if (context instanceof Fragment) {
            Fragment f = (Fragment) context;
            f.requestPermissions(permissions, requestCode);

        } else {
            throw new IllegalArgumentException("Unexpected object type: " + context);
        }
    }
}
