/*
 * Builds and shows the app's modal AlertDialogs: a network retry prompt, a database error prompt
 * that may send an error report and restart the app, a TTS settings prompt built through a shared
 * intent dialog, and two purchase prompts for the camera and dictionary editions. All but the
 * retry prompt return early when the activity is already finishing. The database dialog reads and
 * writes one preference key: its restart button stores a timestamp, and a later call checks that
 * timestamp to decide whether to report a disk or corruption error.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import app.analytics.AnalyticsFacade;
import app.tts.TtsManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.Toaster;

import java.io.File;

public abstract class DialogHelper {
    /**
     * Runs the task at once when the network is available. Otherwise it shows a non-cancelable
     * prompt whose Retry button calls this method again, so connectivity is checked on every press
     * and the task runs only after a check passes; Cancel dismisses the prompt and the task never
     * runs.
     */
    public static void showRetryDialog(final Activity context, final Runnable retryTask) {
        if (AppUtils.isInternetAvailable(context)) {
            retryTask.run();
            return;
        }
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(AppEdition.getShortName(context));
        builder.setMessage(R.string.message_no_network_available);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRetryDialog(context, retryTask);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Show dialog to help user recover from database error. Send error report unless it looks
     * like a disk or database corruption error and no restart for one happened within the last hour.
     *
     * @param context Activity context for dialogs
     */
    public static void showDatabaseErrorDialog(final Activity context, final Exception cause, final File dbFile) {
        if (context.isFinishing()) return;
        final boolean isDiskOrCorruption = SqlUtil.isDiskOrCorruption(cause);
        final AppPreferences prefs = AppPreferences.getInstance(context);
        // With the stored default of -1 the elapsed time is huge, so a first disk or corruption
        // error is not reported. If the stored restart was 10 minutes ago, 600,000 < 3,600,000 and
        // the error is reported; errors of any other kind are always reported.
        if (!isDiskOrCorruption || (System.currentTimeMillis() - prefs.getLong("lastRestartFollowingCorruptDbTimeMillis", -1L)) < 3600000L) {
            AnalyticsFacade.ReportBuilder analytics = AnalyticsFacade.errorBuilder("displayDatabaseErrorDialog", cause)
                .withDetails()
                .putNumber("installTimestamp", AppUtils.getFirstInstallTime(context));
            // The file fields are optional, and a null dbFile still sends the report without them.
            if (dbFile != null) {
                analytics.putFile("dbFile", dbFile).putNumber("dbFileLastModified", dbFile.lastModified());
            }
            analytics.report();
        }
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.action_reinstall, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storing the restart time before restarting lets the next call to this method see
                // a repeat failure within the hour.
                prefs.edit().putLong("lastRestartFollowingCorruptDbTimeMillis", System.currentTimeMillis()).apply();
                // The file is deleted only for disk or corruption errors, and the toast appears
                // only when deleteCorruptDbFile reports success; other errors restart without
                // touching the file.
                if (dbFile != null && isDiskOrCorruption && AppContext.deleteCorruptDbFile(dbFile, cause, context)) {
                    Toaster.showResToast(context, R.string.message_bad_dbfile_deleted, dbFile.getName());
                }
                // The current activity is finished before restartAppTo opens SearchActivity.
                context.finish();
                AppUtils.restartAppTo(SearchActivity.class, context);
            }
        });
        builder.setNeutralButton(2131952051, null);
        // The specific corruption exception gets its own title, ahead of the broader
        // disk-or-corruption title; anything else gets the generic error title.
        if (cause instanceof SQLiteDatabaseCorruptException) {
            builder.setTitle(R.string.title_db_corrupt);
        } else if (isDiskOrCorruption) {
            builder.setTitle(R.string.db_disk_error);
        } else {
            builder.setTitle(R.string.error_title);
        }
        // Not cancelable, so the user has to pick the reinstall button or the neutral button.
        builder.setCancelable(false);
        builder.setMessage(R.string.exit_force);
        builder.show();
    }

    /**
     * A null intent leaves the positive button without an action, and a negButtonResId of zero or
     * less omits the neutral button. A positive intentId starts through startActivityForIntentId,
     * anything else through startActivitySafely. A failed start always shows the TTS settings
     * message, whatever the intent.
     */
    private static void showIntentDialog(final Activity context, String title, CharSequence message, int posButtonResId, int negButtonResId, final Intent intent, final int intentId) {
        if (context.isFinishing()) return;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(posButtonResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (intent != null) {
                    final boolean success = intentId > 0
                            ? AppUtils.startActivityForIntentId(intent, intentId, context)
                            : AppUtils.startActivitySafely(intent, context);
                    if (!success) {
                        Toaster.showResToast(context, R.string.unable_to_open_tts_settings);
                    }
                }
            }
        });
        if (negButtonResId > 0) {
            builder.setNeutralButton(negButtonResId, null);
        }
        builder.show();
    }

    /**
     * Settings always launches the camera edition purchase flow, and the OK button is added only
     * when onPositive is non-null and then runs it; Cancel dismisses the prompt without any
     * action.
     */
    public static void showConfirmDialog(final Activity context, final Runnable onPositive) {
        if (context.isFinishing()) return;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setItems(R.array.camera_confirm_array, null);
        builder.setTitle(R.string.options);
        builder.setMessage(AppUtils.getHtmlTextWithMargin(R.string.camera_confirm_text, context));
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppEdition.HANPING_CHINESE_CAMERA.launchPurchase(false, context);
            }
        });
        if (onPositive != null) {
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositive.run();
                }
            });
        }
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }

    public static void showTtsSettingsDialog(final Activity context) {
        TtsManager.clearShuttingDown();
        AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.VOICE, "ttsSettingsDialog");
        final Intent intent = new Intent();
        // The explicit class name targets the system TTS settings screen, and the intentId of -1
        // routes the start through startActivitySafely.
        intent.setClassName("com.android.settings", "com.android.settings.TextToSpeechSettings");
        showIntentDialog(context, context.getString(R.string.error_title),
                context.getString(R.string.tts_error_messge),
                R.string.tts_settings, android.R.string.cancel, intent,
                -1);
    }

    /**
     * Reads the pro edition once, so the Settings button launches the purchase for the same
     * edition whose fallback text is shown in the message.
     */
    public static void showDictionarySettingsDialog(final Activity context) {
        if (context.isFinishing()) return;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setItems(R.array.dict_confirm_array, null);
        builder.setTitle(R.string.title_configure_dicts);
        final AppEdition edition = AppEdition.getProEdition(context);
        builder.setMessage(AppUtils.getHtmlTextWithMargin(edition.fallbackResId, context));
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                edition.launchPurchase(false, context);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }
}
