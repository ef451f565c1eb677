/*
 * Reports the result of the empty-card cleanup started from the Anki settings screen. onResult
 * builds a toast message from the deleted count and success flag, lets the inherited permission
 * dialog run, then asks the fragment to refresh its preferences.
 */
package anki.hanping;

import android.app.Activity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

class DeleteCardsTask extends DeleteEmptyCardsTask {

    final AnkiPrefsFragment fragment;
    final Activity activity;

    DeleteCardsTask(AnkiPrefsFragment fragment, AnkiIntegration anki,
                    Activity uiActivity, Activity activity) {
        super(anki, uiActivity);
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    protected void onResult(boolean success, int emptySize) {
        String message = null;
        final StringBuilder s = new StringBuilder();
        // The deleted count is included only when positive, so for example 3 gives "3 cards
        // deleted".
        if (emptySize > 0) {
            s.append(emptySize);
            s.append(" cards deleted");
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
                // On failure with nothing deleted, an inherited total of zero means the deck had
                // no cards at all, which gets its own message.
                if (totalCards == 0) {
                    // no cards at all
                    reason = R.string.anki_pref_cleanup_empty;
                } else {
                    reason = R.string.export_anki_failure;
                }
                message = activity.getString(reason);
            } else {
                message = s.toString();
            }
        }
        showPermissionDialog();
        if (!TextHelper.isBlank(message)) {
            Toaster.showToast(activity, message);
        }
        // Refreshes the fragment so the card count and enabled states match the result of the
        // cleanup.
        fragment.refreshPreferences();
    }
}
