/*
 * Shared base for Anki background tasks that report progress in a dialog. Subclasses create the
 * dialog through showProgress or showCancelableProgress and update it through updateProgress. They
 * receive the end through onFinished, which runs after the dialog is dismissed on both completion
 * and cancellation. A permission failure is recorded once with reportPermissionProblem, and
 * showPermissionDialog later offers to request access. queryCards is a static helper that loads an
 * entry stream for a tag and returns it only when it has entries.
 */
package anki.hanping;

import com.lannora.dictroid.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsFacade;
import app.search.AnkiCollection;
import app.stream.EntryStream;
import app.tags.EntryTag;

import com.lannora.dictroid.util.FileLog;

import search.Tag;
import search.TagType;

abstract class DialogTask extends AsyncTask {
    private static final String TAG = "D";
    protected final AnkiIntegration host;
    protected final Activity activity;
    /**
     * Set by showProgress or showCancelableProgress and null until then; this class checks it
     * before each use.
     */
    protected ProgressDialog progressDialog;
    private boolean permissionProblem = false;

    protected DialogTask(@NonNull AnkiIntegration host, @NonNull Activity activity) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Neutral button of the permission dialog; asks AnkiIntegration to request access when an
     * instance exists.
     */
    private void openCollection(@SuppressWarnings("unused") DialogInterface dialog,
                                @SuppressWarnings("unused") int which) {
        final AnkiIntegration integration = AnkiIntegration.getInstance(activity);
        if (integration != null) {
            integration.requestPermission(activity);
        }
    }

    protected static EntryStream queryCards(EntryTag hint,
                                            @NonNull AnkiCollection collection,
                                            final AsyncTask task) {
        // Without a hint, the locked user tag _starred_tagged is queried; otherwise the hint's
        // source and code are used.
        final Tag tag = hint == null ?
                Tag.create(collection.getLanguage(), TagType.USER, "_starred_tagged") :
                Tag.create(collection.getLanguage(), hint.getSource(), hint.getCode());
        tag.setLocked(true);
        final EntryStream stream = collection.query(tag);
        if (stream == null) {
            return null;
        }
        // Loading stops once the given task is cancelled.
        final EntryStream.StreamListener listener = new EntryStream.StreamListener() {
            @Override
            public boolean canContinue() {
                return !task.isCancelled();
            }

            @Override
            public void onCancelled() {
                // nothing to do
            }
        };
        try {
            final boolean isFinished = stream.load(listener);
            // A partial load is kept only when the stream reports isLoadCancelled. It then still
            // goes through the empty check below.
            if (!isFinished && !stream.isLoadCancelled()) {
                stream.close();
                return null;
            }
            // Every null return closes the stream first, so callers get either null or an open,
            // non-empty stream they must close.
            if (stream.size() == 0) {
                stream.close();
                return null;
            }
            return stream;
        } catch (Exception e) {
            final String msg = "stream run exception: " + e.getMessage();
            FileLog.errorWithException(TAG, msg, e);
            stream.close();
            return null;
        }
    }

    /**
     * Ends the task's flow as not cancelled.
     */
    private void onNegativeClicked(@SuppressWarnings("unused") DialogInterface dialog,
                                   @SuppressWarnings("unused") int which) {
        onFinished(false);
    }

    private static void onCancelClicked(final ProgressDialog dialog,
                                        @NonNull final Activity activity, final AsyncTask task,
                                        @SuppressWarnings("unused") View view) {
        dialog.setMessage(activity.getString(R.string.studyCancelled));
        // cancel(false) does not interrupt the thread; background work stops only where it checks
        // isCancelled.
        task.cancel(false);
    }

    private static ProgressDialog createProgressDialog(@StringRes int resId, final boolean isCancelable, final AsyncTask task, @NonNull final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(isCancelable);
        final String msg = activity.getString(resId);
        dialog.setMessage(msg);
        // setButton() needs to be called before show()
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.stop), (DialogInterface.OnClickListener) null);
        dialog.show();
        // The listener goes on the button view, so pressing Stop changes the message and cancels
        // the task while the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> DialogTask.onCancelClicked(dialog, activity, task, v));
        return dialog;
    }

    /**
     * Returns true only when a permission problem was reported and the dialog was shown on an
     * activity that is not finishing.
     */
    protected boolean showPermissionDialog() {
        if (!permissionProblem) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setCancelable(true).setIcon(R.drawable.ic_alert_dialog).setTitle(R.string.ankidroidPermissionProblem).setMessage(R.string.ankidroidPermissionProblemDetails).setNeutralButton(R.string.openAnkidroid, this::openCollection);
        builder.show();
        return true;
    }

    protected boolean isPermissionProblem() {
        return permissionProblem;
    }

    protected void updateProgress(Integer... progress) {
        final int value = progress[0];
        if (progressDialog != null) {
            progressDialog.setProgress(value);
        }
    }

    protected void addNegativeButton(final AlertDialog.Builder builder) {
        builder.setNeutralButton(R.string.cancel, this::onNegativeClicked);
    }

    protected void reportPermissionProblem() {
        // Logs the analytics event at most once per task.
        if (permissionProblem) {
            return;
        }
        AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.ANKI, "marshmallowPermissionProblem");
        permissionProblem = true;
    }

    /**
     * Cancelable dialog whose Stop button cancels the given task, which may differ from this one.
     */
    protected void showCancelableProgress(final AsyncTask task, @NonNull final Activity activity) {
        progressDialog = createProgressDialog(R.string.searchingDictFile, true, task, activity);
        progressDialog.setCancelable(true);
    }

    /**
     * Dismissal is skipped on a finishing activity, and an IllegalArgumentException from a
     * detached window is logged. onFinished(true) runs in either case.
     */
    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            if (!activity.isFinishing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    AnalyticsFacade.logLegacyErrorWithParams("baseTaskOnCancelledDismiss", String.valueOf(activity.isFinishing()));
                }
            }
        }
        onFinished(true);
    }

    /**
     * onFinished(false) runs whether or not the dialog was dismissed; the result object is not
     * used.
     */
    @Override
    protected void onPostExecute(Object cardsProcessed) {
        if (progressDialog != null) {
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
        onFinished(false);
    }

    protected abstract void onFinished(boolean isCancelled);

    /**
     * Non-cancelable dialog whose Stop button cancels this task.
     */
    protected void showProgress(@StringRes int msgResId, @NonNull Activity activity) {
        progressDialog = createProgressDialog(msgResId, false, this, activity);
    }
}
