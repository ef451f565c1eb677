/*
 * Reports the result of a card update started from the Anki settings screen. onExportFinished
 * picks a toast message from the success flag and the counts, runs the inherited permission
 * dialog, and then refreshes the fragment's preferences.
 */
package anki.hanping;

import android.app.Activity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

class UpdateCardsTask extends NoteFieldExportTask {

    final AnkiPrefsFragment fragment;
    final Activity activity;

    UpdateCardsTask(AnkiPrefsFragment fragment, AnkiIntegration anki,
                    Activity uiActivity, Activity activity) {
        super(anki, uiActivity);
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    protected void onExportFinished(boolean success, int exportedCount) {
        String message = null;
        final StringBuilder s = new StringBuilder();
        // Only a positive count is included in the message; for example 4 gives "4 cards updated".
        if (exportedCount > 0) {
            s.append(exportedCount);
            s.append(" cards updated");
        }
        if (success) {
            if (s.length() == 0) {
                message = activity.getString(R.string.export_anki_success);
            } else {
                message = activity.getString(R.string.export_anki_success_with_warning, s);
            }
        } else {
            if (s.length() == 0) {
                final int reason;
                // Failure reasons are checked in order: no candidates means an empty deck, and
                // nothing exported means either a permission problem or no new cards.
                if (candidateCount == 0) {
                    reason = R.string.anki_deck_empty;
                } else if (exportedCount == 0) {
                    if (isPermissionProblem()) {
                        // Zero marks a permission problem, so no toast is shown for it.
                        reason = 0;
                    } else {
                        reason = R.string.no_new_anki_cards;
                    }
                } else {
                    reason = R.string.export_anki_failure;
                }
                if (reason != 0) {
                    message = activity.getString(reason);
                }
            } else {
                message = s.toString();
            }
        }
        showPermissionDialog();
        if (!TextHelper.isBlank(message)) {
            Toaster.showToast(activity, message);
        }
        // Refreshes the fragment so the note counts and enabled states reflect the update.
        fragment.refreshPreferences();
    }
}
