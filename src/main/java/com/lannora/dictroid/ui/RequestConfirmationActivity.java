/*
 * Receives intents that ask either to restore a user data backup from a zip URI or to install a
 * plugin from one. The two static factories build those intents; on Android N and newer they turn
 * a file URI into a content URI and set an extra, which onCreate reads to swap the scheme back.
 * For a restore, onCreate hands the URI string to RestoreDialog, which reads it into a
 * BackupSource and shows its date and starred word count. On confirmation the dialog calls back
 * into the activity, which runs the restore on a background task. Dismissing the dialog finishes
 * the activity, and plugin installs are handed to InstallService, after which the activity
 * finishes at once.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.core.AppBase;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.PermissionNotGrantedException;
import com.lannora.dictroid.util.Toaster;

import java.text.DateFormat;
import java.util.Date;

/**
 * Handles requests to restore a user data backup (after asking for confirmation)
 * or to install a plugin.
 */
public class RequestConfirmationActivity extends FragmentActivity {

    /**
     * Tag for every FileLog entry written by this activity and its dialog.
     */
    private static final String logTag = RequestConfirmationActivity.class.getSimpleName();

    public static Intent createRestoreUserDataIntent(Uri uri, Context context) {
        Intent intent = new Intent("com.brisavik.action.CONFIRM_RESTORE_USER_DATA");
        if (context != null)
            intent.setPackage(context.getPackageName());
        // Only the scheme changes and the path is kept, so the swap can be undone; the extra makes
        // sure only URIs rewritten here are switched back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            intent.putExtra("switchedFileUriToContentUriHack", true);
            uri = uri.buildUpon().scheme(ContentResolver.SCHEME_CONTENT).build();
        }
        // we need read url permission due to content uri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/zip");
        return intent;
    }

    /**
     * Built the same way as the restore intent but with the install action, so onCreate routes it
     * to InstallService instead of the dialog.
     */
    public static Intent createInstallPluginIntent(Uri uri, Context context) {
        Intent intent = new Intent("com.brisavik.action.INSTALL_PLUGIN");
        if (context != null)
            intent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            intent.putExtra("switchedFileUriToContentUriHack", true);
            uri = uri.buildUpon().scheme(ContentResolver.SCHEME_CONTENT).build();
        }
        // we need read url permission due to content uri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/zip");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null)
            return;

        // With no data URI there is nothing to restore or install, so the activity logs the intent
        // and closes without showing anything.
        Uri uri = intent.getData();
        if (uri == null) {
            FileLog.warning(logTag, "intent has no data uri: " + intent);
            finish();
            return;
        }

        // Puts back the file scheme that the factory methods swapped out. Intents without the
        // extra keep their URI unchanged.
        if (intent.getBooleanExtra("switchedFileUriToContentUriHack", false))
            uri = uri.buildUpon().scheme(ContentResolver.SCHEME_FILE).build();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        final String action = intent.getAction();
        // The URI is stored as a string in the fragment arguments, which survive fragment
        // recreation, and the dialog parses it again each time it builds itself.
        if ("com.brisavik.action.CONFIRM_RESTORE_USER_DATA".equals(action)) {
            final RestoreDialog restoreDialog = new RestoreDialog();
            final Bundle bundle = new Bundle();
            bundle.putString("uri", uri.toString());
            restoreDialog.setArguments(bundle);
            // The activity stays open while the dialog shows; RestoreDialog.onDismiss finishes it.
            restoreDialog.show(fragmentManager, "dialog");
        } else if ("com.brisavik.action.INSTALL_PLUGIN".equals(action)) {
            // The activity has nothing to show for an install, so it finishes right after starting
            // the service.
            final Intent installIntent = InstallService.createInstallIntent(uri.toString(), -1L, false, this);
            startService(installIntent);
            finish();
        } else {
            // Unknown actions are logged and the activity closes.
            FileLog.warning(logTag, "Unknown action: " + action);
            finish();
        }
    }

    /**
     * Called by the dialog's OK and Cancel buttons when no restore happens; closing the activity
     * is left to RestoreDialog.onDismiss.
     */
    public void finishWithoutRestore() {
        // nothing to do, dialog already done
    }

    /**
     * Called from the positive button with the BackupSource the dialog already parsed; the restore
     * runs off the main thread.
     */
    public void restoreBackup(BackupSource backup) {
        new RestoreTask(backup).execute();
    }

    /**
     * A static nested class holds no reference to the activity, which the dialog's dismissal
     * finishes while this task may still be running.
     */
    private static class RestoreTask extends AsyncTask<Void, Void, Void> {

        private final BackupSource backup;

        private RestoreTask(BackupSource backup) {
            this.backup = backup;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the application-wide AppBase instance as context rather than the activity. When
            // restoreAndLaunch reports failure, a toast is shown.
            final AppBase context = AppBase.getInstance();
            if (!backup.restoreAndLaunch(SearchActivity.class, context))
                Toaster.showResToast(context, 2131952542);
            return null;
        }

    }

    /**
     * Builds one of two dialogs: an OK-only message when the URI is not a usable backup, or a
     * summary with OK and Cancel when it is.
     */
    public static class RestoreDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle state) {
            // Expects the "uri" argument that onCreate sets before showing the dialog.
            final Uri uri = Uri.parse(getArguments().getString("uri"));
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(2131952360);

            BackupSource backup;
            try {
                // A PermissionNotGrantedException is shown as a toast and then handled like an
                // unrecognized file, so both cases lead to the OK-only message.
                backup = BackupSource.fromUri(uri, getActivity());
            } catch (PermissionNotGrantedException e) {
                Toaster.showToast(getActivity(), e.getMessage());
                backup = null;
            }

            if (backup == null) {
                FileLog.info(logTag, "Not a recognized backup");
                builder.setMessage("Not a valid hanping backup file");
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RequestConfirmationActivity) getActivity()).finishWithoutRestore();
                    }
                });
            } else {
                FileLog.info(logTag, "Recognized backup: " + backup);

                SpannableStringBuilder msg = new SpannableStringBuilder();
                // getUserDataTime is passed to Date as epoch milliseconds. With a count of 12 the
                // message reads "Backup date: …", then "Starred words: 12", then "Restore from
                // this backup?"; a negative count leaves out the starred line.
                msg.append("Backup date: ").append(DateFormat.getInstance().format(new Date(backup.getUserDataTime())));
                if (backup.getVocabCount() >= 0)
                    msg.append("\nStarred words: ").append(String.valueOf(backup.getVocabCount()));
                msg.append("\n\nRestore from this backup?");

                builder.setMessage(msg);

                // The anonymous listener needs an effectively final variable, and backup is
                // reassigned above.
                final BackupSource restorable = backup;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RequestConfirmationActivity) getActivity()).restoreBackup(restorable);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RequestConfirmationActivity) getActivity()).finishWithoutRestore();
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // onDismiss runs however the dialog closes (buttons, back, touching outside), so the
            // activity finishes in every case; getActivity is null once the fragment is detached.
            super.onDismiss(dialog);

            // finish activity when closed
            final Activity activity = getActivity();
            if (activity == null)
                return;

            activity.finish();
        }
    }

}
