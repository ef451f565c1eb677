/*
 * Sends the user to the external app named by TM_PACKAGE_NAME. launchOrShowDialog launches that
 * app when it is installed and otherwise shows an install dialog; showInstallDialog sets a
 * preference flag that hasShownTmDialog reads. launchApp tries, in order, the package's launch
 * intent, the download page from buildUrl and the store market URI, and if all of these fail it
 * logs an analytics event and shows a toast. Dialog buttons reach these methods through small
 * private helpers.
 */
package app.launcher;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Toaster;

import examples.ExampleHit;

public abstract class TutorAppLauncher {

    private static final String logTag = TutorAppLauncher.class.getSimpleName();

    public static final String PCODE = "YOUR_PCODE";

    public static final String PCODE_KEY = "pcode";

    public static final String TM_PACKAGE_NAME = "inc.osbay.android.tutormandarin";

    /**
     * Host of the Tutor Mandarin student site; release builds use it directly,
     * other builds use its sandbox.
     */
    private static final String NEW_HOST = "student.tutormandarin.net";

    public static boolean hasShownTmDialog(Context context) {
        // Reads the same key that showInstallDialog writes, so this stays false until the dialog
        // has been shown once.
        return AppPreferences.getInstance(context).getBoolean(
                "alreadyShownTmDialog", false);
    }

    private static Uri buildUrl(boolean isDownloadUri, Context context) {
        String referrerAuthority = AppUtils.isReleaseBuild(context) ? NEW_HOST : "sandboxv2" + NEW_HOST;
        // Both URLs carry the pcode query parameter; only the download URL adds the store
        // parameter, and only when the vending app is installed.
        Uri.Builder uriBuilder = new Uri.Builder().scheme("https")
                .authority(referrerAuthority).appendQueryParameter(PCODE_KEY, PCODE);
        if (isDownloadUri) {
            uriBuilder.appendPath("Download.aspx");
            if (AppStoreLauncher.isVendingInstalled(context.getPackageManager()))
                uriBuilder.appendQueryParameter("store", "google");
        } else
            uriBuilder.appendPath("Refer.aspx");
        return uriBuilder.build();
    }

    /**
     * Marks the dialog as shown and shows a dialog whose positive button launches
     * (or downloads) the Tutor Mandarin app.
     *
     * @param callback callback to run when the negative button is chosen; if null
     *                 then that button opens the Tutor Mandarin refer page
     */
    public static void showInstallDialog(final Runnable callback,
                                         final Context context) {

        // The flag is written before the dialog is built, so it counts as shown even if showing
        // the dialog fails later.
        AppPreferences.getInstance(context).edit()
                .putBoolean("alreadyShownTmDialog", true).apply();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_tm_title);
        final Activity activity = AppUtils.getActivity(context);
        final Spanned t;
        // Without an activity, the message comes from a different HTML helper that takes a fixed
        // numeric argument instead of an activity.
        if (activity == null) {
            AppLog.warning(logTag, "unable to get activity from context: " +
                    context.getClass());
            t = AppUtils.getHtmlTextDefaultImage(R.string.dialog_tm_message,
                    1080, context);
        } else
            t = AppUtils.getHtmlTextWithMargin(R.string.dialog_tm_message, activity);
        builder.setMessage(t);
        builder.setIcon(R.drawable.ic_tutor_mandarin);
        // Only the label depends on whether the app is installed; either way the click calls
        // launchApp with a null hit, and launchApp falls back to the download page when needed.
        builder.setPositiveButton(AppUtils.isPackageInstalled(TM_PACKAGE_NAME,
                context.getPackageManager()) ? R.string.studyTutorMandarin : R
                .string.downloadTutorMandarin, (dialog, which) ->
                launchAppOnPositive(context, dialog, which));
        // The negative label differs between the two cases, so the refer-page button and the
        // callback button read differently.
        if (callback == null)
            builder.setNegativeButton(R.string.learnChineseOnline,
                    (dialog, which) -> openReferPage(context, dialog, which));
        else
            builder.setNegativeButton(R.string.learnChinese,
                    (dialog, which) -> runCallback(callback, dialog, which));
        builder.show();
    }

    /**
     * The dialog and which arguments are ignored; the parameter list only matches the button click
     * lambdas.
     */
    private static void launchAppOnPositive(Context context, DialogInterface dialog, int which) {
        launchApp(null, context);
    }

    private static void openReferPage(Context context, DialogInterface dialog, int which) {
        AppUtils.openUri(buildUrl(false, context), context);
    }

    private static void runCallback(Runnable callback, DialogInterface dialog, int which) {
        callback.run();
    }

    /**
     * Lets launchOrShowDialog pass the example hit into the dialog as a Runnable.
     */
    private static void launchAppWithCallback(ExampleHit callback, Context context) {
        launchApp(callback, context);
    }

    public static void launchApp(ExampleHit callback, Context context) {
        // check for Tutor Mandarin app
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(TM_PACKAGE_NAME);
        // If the intent cannot be resolved, or starting it fails, the method falls through to the
        // web and store fallbacks below.
        if (AppUtils.isIntentResolvable(intent, context)) {
            // The literal extra name "pcode" matches the value of PCODE_KEY.
            intent.putExtra("pcode", PCODE);
            intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", context.getPackageName());
            if (AppUtils.startActivitySafely(intent, context))
                return;
        }

        // load download uri
        if (AppUtils.openUri(buildUrl(true, context), context))
            return;

        // try opening google play store
        if (AppUtils.openUri(AppStoreLauncher.buildMarketUri(TM_PACKAGE_NAME, false),
                context))
            return;

        // not possible, so log and notify user
        AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.EXAMPLES,
                "launchAppNotPossible", String.valueOf(callback));
        // The callback appears only in the analytics event, where String.valueOf turns a null hit
        // into "null"; the toast reuses the dialog title string.
        Toaster.showResToast(context, R.string.dialog_tm_title);
    }

    /**
     * Launch Tutor Mandarin app if installed, otherwise show the install dialog
     */
    public static void launchOrShowDialog(final ExampleHit callback, final Context context) {
        // When the app is not installed, a non-null hit becomes the negative button's action,
        // which calls launchApp again and so reaches the web and store fallbacks; a null hit makes
        // that button open the refer page.
        if (AppUtils.isPackageInstalled(TM_PACKAGE_NAME, context.getPackageManager()))
            launchApp(callback, context);
        else
            showInstallDialog(callback == null ? null : () -> launchAppWithCallback(callback, context), context);
    }

}
