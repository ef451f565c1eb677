/*
 * Builds, in code, a settings screen for sending dictionary items to AnkiDroid: an auto-add
 * switch, deck/card-type choosers, a Tools group with export, update, cleanup and template-reset
 * actions, and an optional debug switch. onCreate creates every preference and keeps the ones that
 * refreshPreferences later enables and summarizes from live counts. The deck choosers are
 * collected in prefsToToggle so they follow the auto-add switch. On each resume and after a
 * permission result, showSetupDialogIfNeeded turns the AnkiDroid status into a blocking dialog
 * that leads to install, update, permission or app-settings steps, and once setup looks complete
 * it shows a confirmation that can start an export. The tasks started from the Tools group call
 * refreshPreferences when they finish.
 */
package anki.hanping;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.LayoutCheckBoxPreference;
import com.lannora.dictroid.ui.LongClickPreferenceFragment;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;

public class AnkiPrefsFragment extends LongClickPreferenceFragment {

    protected UserPreferences dictionary;
    private AppBase app;

    private static final String TAG = AnkiPrefsFragment.class.getSimpleName();

    private TwoStatePreference starredPref;
    private Preference exportPref;
    private Preference updatePref;
    private Preference deletePref;
    private Preference resetPref;

    /**
     * Deck chooser preferences added by addAnkiPreference; their enabled state is tied to
     * starredPref, both in its change listener and in refreshPreferences.
     */
    private final Set prefsToToggle = new HashSet<>();
    /**
     * The setup dialog currently on screen; a non-null value is also how showSetupDialogIfNeeded
     * tells that setup was in progress before the status became ready.
     */
    private Dialog setupDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = AppBase.getInstance();
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        final PreferenceScreen screen = getPreferenceManager()
                .createPreferenceScreen(activity);
        setPreferenceScreen(screen);
        dictionary = UserPreferences.getInstance(app);
        final AnkiIntegration anki = AnkiIntegration.getSupportedInstance(activity);
        if (anki == null) {
            FileLog.warning(TAG, "finishing activity because ankidroid not supported");
            // finish is posted to the main handler rather than called during onCreate, and the
            // early return leaves starredPref, exportPref and the other fields null, which
            // refreshPreferences checks through exportPref.
            AppUtils.getMainHandler().post(activity::finish);
            return;
        }
        starredPref = new LayoutCheckBoxPreference(activity);
        starredPref.setTitle(R.string.auto_add_anki_pref_title);
        starredPref.setSummary("whenever item is starred");
        starredPref.setDefaultValue(AnkiIntegration.isAutoAddEnabled(app));
        starredPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Only a Boolean.TRUE value counts as on; anything else, including null, turns
            // auto-add off.
            final boolean on = newValue == Boolean.TRUE;
            AnkiIntegration.setAutoAddEnabled(on, app);
            BackupSource.markUserDataTime(activity);
            // Deck choosers are usable only while auto-add is on, so they are enabled or disabled
            // along with the switch.
            for (Object obj : prefsToToggle) {
                ((Preference) obj).setEnabled(on);
            }
            return true;
        });
        screen.addPreference(starredPref);
        // With decks, two choosers are offered (primary and English); otherwise a single one, and
        // addAnkiPreference adds nothing for a null source.
        if (anki.hasDecks()) {
            addAnkiPreference(R.string.anki_pref_primary_deck, anki.getPrimarySource(), screen, activity);
            addAnkiPreference(R.string.anki_pref_eng_deck, anki.getSourceForLang(Language.EN), screen, activity);
        } else {
            addAnkiPreference(R.string.anki_pref_deck, anki.getPrimarySource(), screen, activity);
        }

        // category
        final PreferenceCategory catTools = new PreferenceCategory(activity);
        catTools.setTitle("Tools");
        screen.addPreference(catTools);

        // export items
        exportPref = new Preference(activity);
        exportPref.setTitle(getString(R.string.export_items_title));
        exportPref.setOnPreferenceClickListener(preference -> {
            // The callback refreshes the counts and summaries once the export finishes; a false
            // return means it could not start, which is reported as a toast.
            if (!anki.addCardsFromLangContexts(null, () -> refreshPreferences(), activity)) {
                Toaster.showResToast(activity, R.string.failed_with_reason, "Unable to export items");
            }
            return true;
        });
        catTools.addPreference(exportPref);

        // update cards
        updatePref = new Preference(activity);
        updatePref.setTitle(getString(R.string.update_cards_title) + "…");
        updatePref.setOnPreferenceClickListener(preference -> {
            // An empty or unknown note count (zero or negative) stops here with a toast; returning
            // true still marks the click as handled.
            if (anki.getTotalNoteCount() <= 0) {
                Toaster.showResToast(activity, R.string.anki_deck_empty);
                return true;
            }
            AppContext appContext = AppContext.getCurrent();
            if (appContext == null || appContext.getLangContexts().isEmpty()) {
                Toaster.showToast(activity, "Unable to get any langContexts");
                // Returning false leaves the click unhandled when no language contexts are
                // available.
                return false;
            }
            // The task calls refreshPreferences on this fragment when it reports its result.
            final UpdateCardsTask task = new UpdateCardsTask(AnkiPrefsFragment.this, anki, activity, activity);
            task.startExport();
            return true;
        });
        catTools.addPreference(updatePref);

        // delete cards
        deletePref = new Preference(activity);
        deletePref.setTitle(getString(R.string.anki_pref_cleanup_title) + "…");
        deletePref.setOnPreferenceClickListener(preference -> {
            if (anki.getTotalNoteCount() <= 0) {
                Toaster.showResToast(activity, R.string.anki_pref_cleanup_empty);
                return true;
            }
            final DeleteCardsTask task = new DeleteCardsTask(AnkiPrefsFragment.this, anki, activity, activity);
            // Starts the scan for empty cards; DeleteCardsTask reports the outcome and refreshes
            // this screen.
            task.findEmptyCards();
            return true;
        });
        catTools.addPreference(deletePref);

        // reset
        resetPref = new Preference(activity);
        resetPref.setTitle("Reset card templates and styles");
        resetPref.setSummary("Overwrites any manual edits");
        resetPref.setOnPreferenceClickListener(preference -> {
            anki.startResetTask(success -> {
                final String message;
                if (success) {
                    message = "Successfully reset card templates and styles";
                } else {
                    String reason;
                    // On failure the reason shown depends only on whether deck updates are
                    // permitted: without that permission the message says so, otherwise the cause
                    // is given as unknown.
                    if (anki.canUpdateDeck()) {
                        reason = "unknown";
                    } else {
                        reason = "no update permission";
                    }
                    message = app.getString(R.string.failed_with_reason, reason);
                }
                Toaster.showToast(app, message);
            }, activity);
            return true;
        });
        catTools.addPreference(resetPref);

        // The debug category is built only when debug settings are turned on, so normally the
        // screen has no such group.
        if (UserPreferences.getInstance(activity).isDebugSettingsEnabled()) {
            final PreferenceCategory debug = new PreferenceCategory(activity);
            debug.setTitle(R.string.debugging_header);
            screen.addPreference(debug);
            final Preference forceIntent = new LayoutCheckBoxPreference(activity);
            forceIntent.setTitle("Force card templates to use 'intent:' URLs");
            forceIntent.setDefaultValue(AnkiIntegration.isForceIntentSchemeEnabled(app));
            forceIntent.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean on = newValue == Boolean.TRUE;
                // The stored flag changes at once, but existing templates only pick it up after a
                // reset, hence the toast.
                Toaster.showToast(activity, "Please reset card templates for change to take effect");
                AnkiIntegration.setForceIntentSchemeEnabled(on, app);
                return true;
            });
            debug.addPreference(forceIntent);
        }
        // Runs last, after the reset preference exists, because the snackbar action calls
        // resetPref's listener.
        offerTemplateUpgrade(anki, activity);
    }

    private void onResetClick(View ignored) {
        // The snackbar action reuses the reset preference's listener, so it runs exactly the same
        // reset as tapping the Tools entry.
        resetPref.getOnPreferenceClickListener().onPreferenceClick(resetPref);
    }

    private static void dismissDialog(Dialog setupDialog) {
        // Any Throwable from isShowing or dismiss is logged and swallowed, so a dialog whose
        // window is already gone cannot crash the posted dismissal.
        try {
            if (setupDialog.isShowing()) {
                setupDialog.dismiss();
            }
        } catch (Throwable t) {
            FileLog.errorWithException(TAG, "Failed to dismiss dialog", t);
        }
    }

    /**
     * refresh enabled state and summaries of Anki-related preferences
     */
    final void refreshPreferences() {
        // exportPref stays null when onCreate returned early because AnkiDroid is not supported,
        // and then there is nothing to refresh.
        if (exportPref == null) {
            return;
        }
        final Activity act = getActivity();
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        // Without a ready instance, every top-level entry is disabled and the count summaries are
        // cleared instead of showing stale numbers.
        final AnkiIntegration anki = AnkiIntegration.getReadyInstance(act);
        if (anki == null) {
            setAllPreferencesEnabled(false);
            exportPref.setSummary("");
            updatePref.setSummary("");
            deletePref.setSummary("");
            return;
        }
        // Everything is re-enabled first; the deck choosers are then disabled again if auto-add is
        // off, and each Tools entry gets its own rule below.
        setAllPreferencesEnabled(true);
        for (Object obj : prefsToToggle) {
            ((Preference) obj).setEnabled(starredPref.isChecked());
        }
        final int starredCount = getStarredCount();
        // A negative count gives a blank summary; zero still shows its count but leaves the entry
        // disabled. For example, 0 starred items disables export with a summary for 0, and 12
        // enables it.
        exportPref.setEnabled(starredCount > 0);
        if (starredCount < 0) {
            exportPref.setSummary("");
        } else {
            exportPref.setSummary(getString(R.string.export_items_summary, starredCount));
        }
        final int noteCount = anki.getTotalNoteCount();
        updatePref.setEnabled(noteCount > 0);
        if (noteCount < 0) {
            updatePref.setSummary("");
        } else {
            updatePref.setSummary(getString(R.string.update_cards_summary, noteCount));
        }
        final int cardCount = anki.getCardCount();
        // An unknown card count (negative) still allows cleanup when notes exist; for example,
        // cardCount -1 with noteCount 5 enables it, while cardCount -1 with noteCount 0 does not.
        deletePref.setEnabled(cardCount > 0 || (cardCount < 0 && noteCount > 0));
        if (cardCount < 0) {
            deletePref.setSummary("");
        } else {
            deletePref.setSummary(getString(R.string.anki_pref_cleanup_summary, cardCount));
        }
        // Reset needs only a known note count, so it stays enabled for an empty deck (0) but not
        // when the count is negative.
        resetPref.setEnabled(noteCount >= 0);
    }

    private void onSideLoadNeeded(AnkiIntegration anki, Activity act,
                                  DialogInterface dialog, int whichButton) {
        // If the install page cannot be opened, the user is told to install the APK by hand.
        if (!anki.openAnkiDroidInstall(act)) {
            Toaster.showToast(app, "Please side-load AnkiDroid APK");
        }
    }

    /**
     * Setup dialog button handlers; each takes the dialog and button index that
     * DialogInterface.OnClickListener passes, but none of them uses these.
     */
    private static void onUpdateRequired(AnkiIntegration anki, Activity act,
                                         DialogInterface dialog, int whichButton) {
        anki.openAnkiDroidInstall(act);
    }

    private static void onPermissionRequired(Activity act,
                                             DialogInterface dialog, int whichButton) {
        AnkiIntegration.launchAnkiDroid(act);
    }

    private void onHanpingPermissionRequired(AnkiIntegration anki,
                                             DialogInterface dialog, int whichButton) {
        anki.requestPermissionForFragment(this);
    }

    private static void onReinstallRequired(Activity act,
                                            DialogInterface dialog, int whichButton) {
        AppUtils.startActivitySafely(AppUtils.createAppSettingsIntent(act), act);
    }

    private void onSetupDone(DialogInterface dialog, int whichButton) {
        // Pressing OK on the success dialog only refreshes the screen, without exporting.
        refreshPreferences();
    }

    private void onExportAfterSetup(DialogInterface dialog, int whichButton) {
        // The instance is fetched again because the status may have changed while the dialog was
        // open; export starts only when it is READY, and any other status, including null, is
        // shown in a toast.
        final AnkiIntegration anki = AnkiIntegration.getInstance(app);
        final AnkiIntegration.Status status = anki == null ? null : anki.getStatus();
        if (status != AnkiIntegration.Status.READY) {
            Toaster.showToast(getActivity(), "Oh dear, something is wrong with the setup: " + status);
        } else {
            anki.addCardsFromLangContexts(null, () -> refreshPreferences(), getActivity());
        }
    }

    private static void onSetupCancelled(Activity act,
                                         DialogInterface dialog, int whichButton) {
        // Cancelling the setup dialog leaves the whole screen, as it cannot be used without a
        // working setup.
        act.finish();
    }

    // replaces the tracked setup dialog, dismissing the previous one later on the main thread
    private void showSetupDialog(AlertDialog dialog) {
        // Dismissal is posted so the old dialog closes after the current click handling ends;
        // passing null simply clears the tracked dialog.
        final Dialog previous = setupDialog;
        if (previous != null) AppUtils.getMainHandler().post(() -> dismissDialog(previous));
        setupDialog = dialog;
    }

    private void setAllPreferencesEnabled(boolean enabled) {
        // Only direct children of the screen are touched, so for the Tools and debug groups the
        // category itself is toggled and the entries inside keep their own enabled flags.
        final PreferenceGroup screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); ++i) {
            screen.getPreference(i).setEnabled(enabled);
        }
    }

    private void addAnkiPreference(int titleResId, AnkiNoteManager noteManager,
                                   PreferenceScreen screen, Activity activity) {
        // A null note manager means no matching source, so no chooser is added and nothing joins
        // prefsToToggle.
        if (noteManager == null) {
            return;
        }
        final CardTemplate cardType = noteManager.getDefaultCardType();
        final Preference preference = new Preference(activity);
        preference.setTitle(titleResId);
        preference.setOnPreferenceClickListener(
                pref -> AnkiPrefsFragment.loadTemplateThenReset(noteManager, preference, activity, pref));
        // The starting enabled state copies the auto-add switch, matching what its change listener
        // applies later.
        preference.setEnabled(starredPref.isChecked());
        preference.setSummary(cardType.getSummary());
        screen.addPreference(preference);
        prefsToToggle.add(preference);
    }

    private static int getStarredCount() {
        // Starred items are counted through the vocab loader; refreshPreferences and the setup
        // dialog treat a value of zero or less as nothing to export.
        return AppBase.getInstance().getVocabLoader().getCount();
    }

    private void offerTemplateUpgrade(AnkiIntegration anki, Activity activity) {
        // Each check below returns quietly: no permission, no source for the app's language, a
        // failing or empty note lookup, or CSS that is up to date. Only an outdated template
        // version shows the snackbar.
        if (!anki.hasPermission()) {
            return;
        }
        final AnkiNoteManager noteManager = anki.getSourceForLang(Language.forPackage(app));
        if (noteManager == null) {
            return;
        }
        final NoteFieldMapper nbb;
        try {
            nbb = noteManager.findNoteBuilder();
        } catch (Exception ex) {
            // An exception while looking up the note builder only logs an analytics event, so the
            // screen still opens.
            AnalyticsFacade.logLegacyError("unableToShowResetCardTemplatesSnackbar");
            return;
        }
        if (nbb == null) {
            return;
        }
        final String css = nbb.getNoteType().getCss();
        if (!CardStyles.isVersionOutdated(css)) {
            return;
        }
        AnnouncementHelper.showSnackbarWithAction(R.id.snackbar_container,
                "Improved card templates available", -2,
                R.string.reset_button_label, this::onResetClick, activity);
    }

    /**
     * Returns true when a blocking setup dialog was shown or the activity is being finished, and
     * false when setup needs no action or the dialog could not be shown.
     */
    private boolean showSetupDialogIfNeeded() {
        final AlertDialog dialog;
        final Activity activity = getActivity();
        final AnkiIntegration anki = AnkiIntegration.getSupportedInstance(activity);
        if (anki == null) {
            // not supported
            activity.finish();
            return true;
        }
        final AnkiIntegration.Status status = anki.getStatus();
        final DialogInterface.OnClickListener listener;
        final int message, buttonLabel;
        // Each status that needs action picks a message, a button label and a handler that sends
        // the user to the matching step; the shared dialog is built after the switch.
        switch (status) {
            case ANKIDROID_REQUIRES_INSTALL:
                listener = (dialog1, which) -> onSideLoadNeeded(anki, activity, dialog1, which);
                message = R.string.anki_droid_requires_install;
                buttonLabel = R.string.anki_droid_install;
                break;
            case ANKIDROID_REQUIRES_UPDATE:
                listener = (dialog1, which) -> onUpdateRequired(anki, activity, dialog1, which);
                message = R.string.anki_droid_requires_update;
                buttonLabel = R.string.anki_droid_update;
                break;
            case ANKIDROID_REQUIRES_PERMISSION:
                listener = (dialog1, which) -> onPermissionRequired(activity, dialog1, which);
                message = R.string.anki_droid_requires_permission;
                buttonLabel = R.string.anki_droid_grant_permission;
                break;
            case HANPING_REQUIRES_ANKIDROID_PERMISSION:
                listener = (dialog1, which) -> onHanpingPermissionRequired(anki, dialog1, which);
                message = R.string.anki_permission_action_needed_in_anki_droid;
                buttonLabel = R.string.request_permission;
                break;
            case HANPING_REQUIRES_UNINSTALL_REINSTALL:
                listener = (dialog1, which) -> onReinstallRequired(activity, dialog1, which);
                message = R.string.anki_permission_action_needed;
                buttonLabel = R.string.open_app_settings;
                break;
            default:
                // assume user completed setup process
                if (setupDialog != null) {
                    FileLog.info(TAG, "Appears that user has completed ankidroid setup");
                    showSetupDialog(null);
                    // Auto-add is switched on only if it is off and the user never stored a
                    // choice, so an explicit earlier choice is kept.
                    if (!starredPref.isChecked() && !AnkiIntegration.hasAutoAddSetting(app)) {
                        FileLog.info(TAG, "Setting to auto-enabled because just completed setup");
                        starredPref.setChecked(true);
                        AnkiIntegration.setAutoAddEnabled(true, app);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_assignment_turned_in_teal_24dp);
                    builder.setTitle(R.string.anki_droid_setup_title);
                    builder.setMessage("AnkiDroid has been successfully set up.");
                    final DialogInterface.OnClickListener okListener =
                            (dialog1, which) -> onSetupDone(dialog1, which);
                    final int starred = getStarredCount();
                    // With no starred items only OK is offered; otherwise the message includes the
                    // count, for example 12 gives "…export your 12 starred/tagged items now?" with
                    // export and cancel buttons.
                    if (starred <= 0) {
                        builder.setMessage("AnkiDroid has been successfully set up.");
                        builder.setNegativeButton(android.R.string.ok, okListener);
                    } else {
                        final String embolden = "AnkiDroid has been successfully set up.";
                        builder.setMessage(String.format(Locale.US, "%s Would you like to export your %d starred/tagged items now?", embolden, starred));
                        builder.setPositiveButton(R.string.export_now, (dialog1, which) -> onExportAfterSetup(dialog1, which));
                        builder.setNegativeButton(android.R.string.cancel, okListener);
                    }
                    builder.show();
                }
                return false;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_assignment_turned_in_teal_24dp);
        builder.setTitle(R.string.anki_droid_setup_title);
        builder.setMessage(message);
        // The dialog cannot be dismissed by back or outside taps, so the user must either take the
        // action or cancel, which finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(buttonLabel, listener);
        builder.setNegativeButton(android.R.string.cancel, (dialog1, which) -> onSetupCancelled(activity, dialog1, which));
        try {
            dialog = builder.show();
        } catch (WindowManager.BadTokenException ex) {
            if (UiViewUtils.isActivityFinishedOrDestroyed(activity)) {
                AnalyticsFacade.logLegacyException("unableToShowAnkiDroidSetupDialogBecauseActivityFinished", ex);
            } else {
                AnalyticsFacade.logLegacyException("unableToShowAnkiDroidSetupDialog", ex);
            }
            return false;
        }
        // Tracking the new dialog schedules dismissal of any previous one, so the dialogs shown on
        // repeated resumes do not stack up.
        showSetupDialog(dialog);
        return true;
    }

    private static boolean loadTemplateThenReset(AnkiNoteManager noteManager, Preference preference, Activity activity, Preference pref) {
        // The chooser reports its result through the callback; returning false leaves the click
        // unhandled.
        noteManager.chooseCardType(R.string.expected_fields, false,
                template -> applyLoadedTemplate(noteManager, preference, template), activity);
        return false;
    }

    private static void applyLoadedTemplate(AnkiNoteManager noteManager, Preference preference, final CardTemplate template) {
        // A null template means nothing was chosen, so the card type and the summary stay as they
        // are.
        if (template == null) {
            return;
        }
        noteManager.enableCardType(template);
        preference.setSummary(template.getSummary());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnkiIntegration.onPermissionsResult(permissions, grantResults, this);
        // The setup status is checked again after the result is passed on, so the dialog moves to
        // the next step or to the success message.
        showSetupDialogIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because the user may come back from AnkiDroid, an installer or app
        // settings with a changed status; the refresh follows so the screen shows the new state.
        showSetupDialogIfNeeded();
        refreshPreferences();
    }

}
