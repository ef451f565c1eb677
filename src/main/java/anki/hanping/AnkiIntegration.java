/*
 * Connects dictionary lookups to AnkiDroid through one lazily created instance, made only in the
 * lite edition, which holds a note manager for the app's Chinese variant and one for English; both
 * share a single NoteTypeManager. getStatus checks, in order, that AnkiDroid is installed, recent
 * enough, that the database permission is granted and that its note-type provider answers a query,
 * and the instance accessors hand out the object only in a required status. Note writes pick a
 * manager by the lookup's language, build field values with a NoteFieldMapper, then either copy
 * them onto an existing note's fields or insert a new note into the manager's deck. Static helpers
 * show the intro, permission and card-type dialogs and read or write the AnkiDroid preferences.
 * Static counters and flags last for the whole process and are shared by every caller.
 */
package anki.hanping;

import app.core.AppBase;
import app.core.ChinesePrefs;
import app.lookup.LookupItem;
import app.notetype.FlashcardContract;
import app.notetype.NoteTypeInfo;
import app.notetype.NoteTypeManager;
import app.search.AnkiCollection;
import app.tags.BaseTag;
import app.tags.EntryTag;
import app.tags.TagManager;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.anki.AnkiDroidPreferenceActivity;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.PermissionHelper;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for interfacing with AnkiDroid
 */
public class AnkiIntegration {
    private static final String TAG = "c";

    /**
     * Taken once from AppUtils.nextCounter when the class loads; the same code goes out with every
     * permission request here and comes back with every result, so PermissionHelper can pair them.
     */
    public static int requestCode = AppUtils.nextCounter();

    /**
     * Created on the first getInstance call in the lite edition; in any other edition it stays
     * null for the whole process.
     */
    private static AnkiIntegration instance = null;

    /**
     * Makes the AnkiDroid version code reach the log only on the first getStatus call that finds
     * the package.
     */
    private static boolean versionLogged = false;

    /**
     * Number of times AnkiDroid has been launched from here.  Before the
     * first launch, AnkiDroid lacking storage permission counts as a failure.
     */
    private static int addedCount = 0;

    /**
     * Set by the first maybeShowIntroPrompt call whatever its outcome, so every later call in the
     * same process returns false at once.
     */
    private static boolean introShown = false;

    /**
     * The application context, taken in the constructor so the long-lived singleton holds no
     * activity.
     */
    private final Context appContext;

    /** For note-related stuff */
    final NoteTypeManager noteStore;
    /**
     * Picked by the constructor from the package language, and returned by getSourceForLang for
     * both CMN and YUE lookups.
     */
    private final ChineseNoteType primarySource;
    /**
     * Returned by getSourceForLang for EN lookups and checked second in findSourceFor.
     */
    private final EnglishNoteConfig englishSource;

    /**
     * Both sources receive the same noteStore, so field-name and tag writes made through it apply
     * to notes of either source.
     */
    private AnkiIntegration(Context context) {
        this.appContext = context.getApplicationContext();
        this.noteStore = new NoteTypeManager(this.appContext);
        // Example: a YUE package gets a JyutpingNoteType; any other language, CMN included, gets a
        // PinyinTemplate.
        this.primarySource = (Language.forPackage(context)
                == Language.YUE) ? new JyutpingNoteType(noteStore, context) :
                new PinyinTemplate(noteStore, context);
        this.englishSource = new EnglishNoteConfig(noteStore, context);
    }

    public static void onPermissionsResult(final String permissions[],
          final int[] grantResults, final Fragment fragment) {
        // The permission-strings slot is passed as null, and the class-wide requestCode is used so
        // only this class's requests are matched.
        PermissionHelper.onPermissionsResultFragment(requestCode, permissions,
                null, grantResults, fragment);
    }

    public static boolean hasAutoAddSetting(final Context context) {
        // Tests only whether the key exists, so a stored false still counts; isAutoAddEnabled
        // instead reads the value and treats a missing key as false.
        return UserPreferences.getInstance(context).contains(
                "ankiDroidAutoAddEnabled");
    }

    /** Indicate whether AnkiDroid is installed on this device */
    public static boolean isAnkiDroidInstalled(final Context context) {
        // Uses the same package lookup as getStatus, so false here means getStatus reports
        // ANKIDROID_REQUIRES_INSTALL.
        return AppUtils.getPackageInfoOrNull(
                "com.ichi2.anki",
                context.getPackageManager()) != null;
    }

    public static boolean isAutoAddEnabled(final Context context) {
        return UserPreferences.getInstance(context)
                .getBoolean("ankiDroidAutoAddEnabled", false);
    }

    public static boolean isForceIntentSchemeEnabled(final Context context) {
        return UserPreferences.getInstance(context)
                .getBoolean("ankiDroidForceIntentSchemeEnabled", false);
    }

    /** Indicate whether Hanping has permission to write to the AnkiDroid db */
    private static boolean hasDatabasePermission(final Context context) {
        // A runtime permission check on AnkiDroid's custom permission; requestPermission and
        // requestPermissionForFragment ask for this same string.
        return context.checkSelfPermission("com.ichi2.anki.permission.READ_WRITE_DATABASE") ==
                PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the AnkiDroid settings screen */
    private static void openAnkiSettings(final Activity context,
            DialogInterface dialog, int which) {
        // The dialog and which arguments are not read; they give the method the shape of a dialog
        // click listener for the lambda in showIntroPrompt.
        AppUtils.startActivityClass(AnkiDroidPreferenceActivity.class, context);
    }

    /** Snackbar action: shows the intro dialog */
    private static void showIntroFromSnackbar(final Activity context,
            final View view) {
        // Always passes admitProblem as false, so the snackbar action shows the sample-card-types
        // message.
        showIntroPrompt(context, false);
    }

    /** Launches AnkiDroid and returns whether it successfully launched */
    public static boolean launchAnkiDroid(final Context context) {
        final Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage("com.ichi2.anki");
        // No launch intent means the package is absent or has no launcher entry; the count is left
        // unchanged in that case.
        if (launchIntent == null) {
            return false;
        }

        // Clears AnkiDroid's existing task so it opens fresh instead of resuming where it was.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Counted before the start attempt, so a start that fails still counts; once the count is
        // above zero, checkContentProvider no longer fails for missing storage permission.
        ++addedCount;
        return AppUtils.startActivitySafely(launchIntent, context);
    }

    public static void setAutoAddEnabled(boolean value, final Context context) {
        // Once written, even as false, hasAutoAddSetting returns true for the rest of the stored
        // preferences' life.
        UserPreferences.getInstance(context).getEditor()
                .putBoolean("ankiDroidAutoAddEnabled", value)
                .apply();
    }

    public static void setForceIntentSchemeEnabled(boolean value,
            final Context context) {
        // isIntentSchemeDisabled reads this same key and inverts it.
        UserPreferences.getInstance(context).getEditor()
                .putBoolean("ankiDroidForceIntentSchemeEnabled", value)
                .apply();
    }

    private static boolean containsWord(
            final AnkiNoteManager manager, final ChinesePrefs prefs) {
        // True only when the source has a note builder and CardStyles.refreshCss returns true for
        // its note type with these prefs; a source without a builder gives false.
        NoteFieldMapper b = manager.findNoteBuilder();
        return b != null && CardStyles.refreshCss(b.getNoteType(), prefs);
    }

    public static boolean isWordKnown(
            final ChinesePrefs prefs, final Context context) {
        // Null unless the edition is lite and getStatus is READY; getStatus runs its full check
        // chain, including a provider query, on every call.
        final AnkiIntegration instance = AnkiIntegration.getInstanceInState(
                Status.READY, context);
        if (instance == null) {
            return false;
        }

        // both sources are always checked
        boolean primaryKnown = containsWord(instance.primarySource, prefs);
        // primaryKnown was computed on the line above, so the primary source's refreshCss runs
        // before the English one even though English comes first in the expression.
        return containsWord(instance.englishSource, prefs) || primaryKnown;
    }

    private boolean hasDeckAccess(long deckId) {
        return hasPermission();
    }

    private static boolean checkContentProvider(final Context context) {
        // AnkiDroid without storage permission only counts as a failure
        // while it has not yet been launched from here
        if (context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "com.ichi2.anki") !=
                PackageManager.PERMISSION_GRANTED && (addedCount == 0)) {
            FileLog.warning(TAG, "AnkiDroid does not have storage permission");
            return false;
        }

        // From here only whether the provider returns a cursor matters; no row is read, and
        // try-with-resources closes the cursor.
        final ContentResolver cr = context.getContentResolver();
        try (final Cursor ntl = cr.query(FlashcardContract.ModelsContract.modelsUri,
                null, null, null, null)) {
            if (ntl == null) {
                FileLog.error(TAG, "checkContentProviderOkay cursor null");
                // Example: storage permission missing and addedCount 0 returns false above; after
                // one launch the storage check is skipped and this query alone decides.
                return false;
            }
        } catch (Throwable tr) {
            // Any Throwable from the query, a SecurityException included, is logged and turned
            // into false, so getStatus reports ANKIDROID_REQUIRES_PERMISSION instead of throwing.
            FileLog.errorWithException(TAG, "unable to query note types", tr);
            return false;
        }

        return true;
    }

    public static boolean isIntentSchemeDisabled(final Context context) {
        // With the preference unset the force flag reads false, so this returns true.
        return !isForceIntentSchemeEnabled(context);
    }

    /** Shows the AnkiDroid intro dialog and remembers that it was shown */
    public static void showIntroPrompt(
            final Activity context, final boolean admitProblem) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setIcon(R.mipmap.hp_logo);
        bld.setTitle(R.string.ankidroid);
        // admitProblem picks the adaptation message; otherwise the sample-card-types message is
        // shown.
        bld.setMessage(admitProblem ? R.string.ankidroid_sample_adaptation :
                R.string.ankidroid_sample_card_types);
        // Not cancelable, so the dialog closes only through Settings, which opens the AnkiDroid
        // preference screen, or OK, which just closes it.
        bld.setCancelable(false);
        bld.setPositiveButton(R.string.settings,
                (dialog, which) -> openAnkiSettings(context, dialog, which));
        bld.setNegativeButton(R.string.ok_, null);
        bld.show();
        // The flag is saved right after show(), before the user answers; this method never reads
        // it, but maybeShowIntroPrompt does and stops its automatic prompts once it is set.
        final SharedPreferences.Editor sp =
                AppPreferences.getInstance(context).edit();
        sp.putBoolean("#alreadyShownAnkiDroidIntroPrompt", true);
        sp.apply();
    }

    /**
     * Shows the intro prompt at most once per run, and only if AnkiDroid is
     * not yet ready, Hanping lacks the database permission and the prompt was
     * never shown before.
     * @return true if the intro prompt has been displayed; false if not.
     */
    public static boolean maybeShowIntroPrompt(final boolean requestedManual,
                                               final Activity context) {
        if (introShown) {
            return false;
        }

        // Set before any other check, so a call that returns false later still uses up this run's
        // single chance.
        introShown = true;

        // Null here means a non-lite edition or an UNSUPPORTED status.
        final AnkiIntegration instance = getSupportedInstance(context);
        if (instance == null) {
            return false;
        }

        // Already READY, so there is nothing to introduce.
        if (instance.getStatus() == Status.READY) {
            return false;
        }

        // not installed: only prompt once the clear-data period (3 days) has expired
        if (!isAnkiDroidInstalled(context) && !AppPreferences.getInstance(context)
                .isClearDataExpired(3L * 24 * 60 * 60 * 1000L)) {
            // Reached when AnkiDroid is missing and AppPreferences reports that the 259,200,000 ms
            // window (3 × 24 × 60 × 60 × 1000) has not expired; with AnkiDroid installed the time
            // test is skipped.
            return false;
        }

        // The permission is already granted, so the intro is not needed.
        if (hasDatabasePermission(context)) {
            return false;
        }

        if (AppPreferences.getInstance(context).getBoolean(
                "#alreadyShownAnkiDroidIntroPrompt", false)) {
            return false;
        }

        // The snackbar itself does not set the shown flag; the flag is written only if the user
        // taps its action, which calls showIntroPrompt. The dialog path sets it at once.
        if (requestedManual) {
            final Snackbar snack = Snackbar.make(
                    context.findViewById(R.id.interfaceRoot),
                    R.string.show_anki_toast,
                    Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.anki_info,
                    v -> showIntroFromSnackbar(context, v));
            snack.show();
        } else {
            showIntroPrompt(context, false);
        }

        // True in both branches, whether a snackbar or a dialog was shown.
        return true;
    }

    /**
     * @param counts  Per-item counts shown in the summary.
     *                Can be null to show a sample question and answer
     */
    public static void showPickerDialog(final List<? extends CardTemplate> items,
            final List<Integer> counts, int titleRes, boolean showClear,
            final AnkiNoteManager.CardTypeListener listener,
            final Activity context) {
        // The adapter is built over the caller's list, which is cast to List<CardTemplate>; rows
        // are read from items by position.
        final LayoutInflater li = LayoutInflater.from(context);
        final ArrayAdapter<CardTemplate> adapter =
                new ArrayAdapter<CardTemplate>(context,
                        R.layout.passage_chooser_item, (List<CardTemplate>) items) {
            @Override
            public View getView(final int position, final View convertView,
                    final ViewGroup parent) {
                // Each row is inflated from passage_chooser_item, which supplies the title and
                // summary text views.
                final View result = li.inflate(R.layout.passage_chooser_item,
                        parent, false);
                final CardTemplate item = items.get(position);

                final TextView title = result.findViewById(android.R.id.title);
                final TextView summary = result.findViewById(android.R.id.summary);

                // With counts null each row shows the card's question and answer labels; otherwise
                // counts must hold an entry at every position of items, or get throws.
                if (counts == null) { // sample
                    title.setText("Q: " + item.getLabel());
                    summary.setText("A: " + item.getAnswerLabel());
                } else {
                    title.setText(item.getSummary());
                    // The count at the same position is formatted into translation_summary, so
                    // items and counts must be parallel.
                    summary.setText(context.getString(
                            R.string.translation_summary, counts.get(position)));
                }
                return result;
            }
        };

        final AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setIcon(R.mipmap.hp_logo);
        bld.setTitle(titleRes);
        // Row 0 starts checked; a tap reports that row's item to the listener and then closes the
        // dialog.
        bld.setSingleChoiceItems(adapter, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCardTypeSelected(items.get(which));
                        dialog.dismiss();
                    }
                });
        // Cancel closes the dialog without calling the listener.
        bld.setNeutralButton(android.R.string.cancel, null);
        if (showClear) {
            // Offered only when showClear is set; it reports null to the listener instead of an
            // item.
            bld.setNegativeButton(R.string.clear,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCardTypeSelected(null);
                        }
                    });
        }

        bld.show();
    }

    public static void showMapPickerDialog(
            final Map<? extends CardTemplate, Integer> sampleCardTypes,
            int titleRes, boolean showClear,
            final AnkiNoteManager.CardTypeListener listener,
            final Activity context) {
        // Splits the map into parallel lists in the map's iteration order, matching
        // showPickerDialog's pairing of items.get(i) with counts.get(i).
        List<CardTemplate> items = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (Map.Entry<? extends CardTemplate, Integer> entry :
                sampleCardTypes.entrySet()) {
            items.add(entry.getKey());
            counts.add(entry.getValue());
        }
        showPickerDialog(items, counts, titleRes, showClear, listener, context);
    }

    public static AnkiIntegration getInstance(final Context context) {
        // The outer check skips the lock once the instance exists; the edition test runs only
        // while it is still null.
        if (instance == null) {
            // Only the lite edition (its application overrides isLiteEdition) gets an instance. In
            // any other edition every getInstance, getReadyInstance and getSupportedInstance call
            // returns null.
            if (!AppBase.getInstance().isLiteEdition()) {
                return null;
            }

            synchronized (AnkiIntegration.class) {
                // Rechecked under the class lock so two threads that both passed the outer check
                // do not both construct an instance.
                if (instance == null) {
                    instance = new AnkiIntegration(
                            AppUtils.getApplicationContextSafe(context));
                }
            }
        }

        return instance;
    }

    public static AnkiIntegration getReadyInstance(final Context context) {
        // Null unless the edition is lite and the status is READY.
        return getInstanceInState(Status.READY, context);
    }

    private static AnkiIntegration getInstanceInState(
            final Status requiredState, final Context context) {
        // Null when the edition is not lite; getStatus is then recomputed and compared by identity
        // with the required enum value.
        final AnkiIntegration instance = getInstance(context);
        if (instance == null) {
            return null;
        }

        if (instance.getStatus() != requiredState) {
            return null;
        }

        return instance;
    }

    public static AnkiIntegration getSupportedInstance(final Context context) {
        // Returns the instance in any status other than UNSUPPORTED, including the install, update
        // and permission states.
        final AnkiIntegration instance = getInstance(context);
        if (instance == null) {
            return null;
        }

        if (instance.getStatus() == Status.UNSUPPORTED) {
            return null;
        }

        return instance;
    }

    private int getNoteCount(
            final AnkiNoteManager manager) {
        NoteFieldMapper b = manager.findNoteBuilder();
        // Returns -1 when the source has no note builder; getTotalNoteCount reads a negative value
        // as unknown.
        return b == null ? -1 : b.getNoteType().getNoteCount();
    }

    AnkiNoteManager getSourceForLang(final Language langCode) {
        // CMN and YUE both map to primarySource whichever variant it was built for, and EN maps to
        // englishSource.
        switch(langCode) {
        case CMN:
        case YUE:
            return this.primarySource;
        case EN:
            return this.englishSource;
        }

        // Any other language is logged and gives null, and each caller treats null as failure.
        FileLog.warning(TAG, "Unexpected langCode: " + langCode);
        return null;
    }

    AnkiNoteManager findSourceFor(final CardTemplate cardType) {
        // The primary source is checked first, so a card type claimed by both resolves to it; null
        // means neither has it.
        if (primarySource.hasCardType(cardType)) {
            return primarySource;
        }

        if (englishSource.hasCardType(cardType)) {
            return englishSource;
        }

        return null;
    }

    AnkiNoteManager[] getSources() {
        // A new array on every call, always primary first and then English.
        return new AnkiNoteManager[] {primarySource, englishSource};
    }

    public Status getStatus() {
        // Each check runs only if the previous one passed, so the first failing condition decides.
        // Example: AnkiDroid installed but older than the threshold gives
        // ANKIDROID_REQUIRES_UPDATE without the permission being checked.
        PackageInfo pkgInfo = AppUtils.getPackageInfoOrNull(
                "com.ichi2.anki",
                appContext.getPackageManager());
        if (pkgInfo == null) {
            return Status.ANKIDROID_REQUIRES_INSTALL;
        }

        // getLongVersionCode gives one long on every API level, so the comparison below works the
        // same on all devices.
        long verCode = PackageInfoCompat.getLongVersionCode(pkgInfo);
        if (!versionLogged) {
            FileLog.debug(TAG, "AnkiDroid version: " + verCode);
            versionLogged = true;
        }

        // Version codes below this threshold are reported as needing an update.
        if (verCode < 20600300L) {
            return Status.ANKIDROID_REQUIRES_UPDATE;
        }

        // hasPermission == hasDatabasePermission
        if (!hasPermission()) {
            return Status.HANPING_REQUIRES_ANKIDROID_PERMISSION;
        }

        // A provider query runs on every getStatus call that gets this far.
        if (!checkContentProvider(appContext)) {
            return Status.ANKIDROID_REQUIRES_PERMISSION;
        }

        return Status.READY;
    }

    AnkiNoteManager getPrimarySource() {
        return this.primarySource;
    }

    /**
     * getStatus picks a value by the order of its checks; getSupportedInstance treats UNSUPPORTED
     * as no instance.
     */
    public enum Status {
        READY,
        /** Hanping lacks the AnkiDroid database permission */
        HANPING_REQUIRES_ANKIDROID_PERMISSION,
        HANPING_REQUIRES_UNINSTALL_REINSTALL,
        /** AnkiDroid's note types could not be queried */
        ANKIDROID_REQUIRES_PERMISSION,
        ANKIDROID_REQUIRES_UPDATE,
        ANKIDROID_REQUIRES_INSTALL,
        UNSUPPORTED,
    }

    public boolean openAnkiDroidInstall(Activity context) {
        AppStoreLauncher asl = AppStoreLauncher.getInstance(appContext);
        // The store intent is used only when a launcher exists, its store is GOOGLE and that store
        // app is installed; otherwise AnkiDroid's installation web page opens.
        if (asl != null && asl.store == AppStoreLauncher.AppStore.GOOGLE && asl.isStoreInstalled()) {
            Intent ankiInstallIntent = asl.getStoreIntentFor(
                    "com.ichi2.anki", false);
            // Returns whether the store activity started; the other branch returns whether the
            // page opened.
            return AppUtils.startActivitySafely(ankiInstallIntent, context);
        } else {
            Uri uri = Uri.parse("https://github.com/ankidroid/Anki-Android/wiki/Installation");
            return AppUtils.openUri(uri, context);
        }
    }

    public boolean hasDecks() {
        // Three sources are tried in order and the first positive one wins: tagged English items,
        // then the English word lists of the language context, then English notes in AnkiDroid.
        TagManager tmgr = AppBase.getInstance().getVocabLoader();
        if (tmgr.countTaggedItems(Language.EN, null) > 0) {
            return true;
        }

        AnkiCollection langCtx = AppContext.getLangContext(
                Language.EN, this.appContext);
        // the built-in English word lists of the context
        Collection<BaseTag> decks = langCtx == null || langCtx.getVocab() == null ? null : langCtx.getVocab().getTags(false);
        if (decks != null && !decks.isEmpty()) {
            return true;
        }

        // AnkiDroid is consulted only as the last step and only when READY, since the note count
        // is read from its collection.
        if (getStatus() == Status.READY) {
            // make sure there are any notes
            NoteFieldMapper mapper = this.englishSource.findNoteBuilder();
            if (mapper != null) {
                // True only when the English note type holds at least one note.
                return mapper.getNoteType().getNoteCount() > 0;
            }
        }

        return false;
    }

    /** Indicate whether Hanping has permission to write to the AnkiDroid DB */
    public boolean hasPermission() {
        return hasDatabasePermission(appContext);
    }

    public boolean addTaggedNote(final LookupItem lookup,
            final String meaning) {
        // Without the database permission nothing is written and false is returned.
        if (!canUpdateDeck()) {
            return false;
        }

        AnkiNoteManager manager = getSourceForLang(lookup.getLanguage());
        if (manager == null) {
            return false;
        }

        NoteFieldMapper mapper = manager.getOrCreateNoteBuilder();
        if (mapper == null) {
            return false;
        }

        // Differs from addNote only in passing meaning as buildFieldValues' second argument
        // instead of its third; -1L fills the last argument.
        String[] origValues = mapper.buildFieldValues(lookup, meaning, null, -1L);
        // A null result ends the call with false; this method never inserts a new note.
        NoteTypeInfo model = manager.createNote(lookup);
        if (model == null) {
            return false;
        }

        // The clone gives copyBackValues its own array to change; the names are written back
        // through noteStore under the model's id only when it reports a change.
        String[] modelFieldNames = model.getNames().clone();
        boolean modified = mapper.copyBackValues(origValues, modelFieldNames);
        if (modified) {
            this.noteStore.setFieldNames(model.getId(), modelFieldNames);
        }
        // Returns whether the fields changed, not whether a note exists.
        return modified;
    }

    public boolean addNote(final LookupItem lookup, final String meaning) {
        if (!canUpdateDeck()) {
            return false;
        }

        AnkiNoteManager manager = getSourceForLang(lookup.getLanguage());
        if (manager == null) {
            return false;
        }

        NoteFieldMapper mapper = manager.getOrCreateNoteBuilder();
        if (mapper == null) {
            return false;
        }

        // Here meaning goes in the third argument, and -1L fills the slot that updateNote fills
        // with the current time.
        String[] origValues = mapper.buildFieldValues(lookup, null, meaning, -1L);
        NoteTypeInfo model = manager.createNote(lookup);
        if (model == null) {
            return false;
        }

        String[] modelFieldNames = model.getNames().clone();
        boolean modified = mapper.copyBackValues(origValues, modelFieldNames);
        if (modified) {
            this.noteStore.setFieldNames(model.getId(), modelFieldNames);
        }
        return modified;
    }

    /**
     * Either updates the tags of an existing note, or adds a new note if
     * any tags are selected.
     */
    public boolean updateNote(final LookupItem lookup,
            final String transliteration, final String meaning,
            final Set<String> allTags, Set<String> collectedTags) {
        if (!canUpdateDeck()) {
            return false;
        }

        final AnkiNoteManager manager = getSourceForLang(lookup.getLanguage());
        if (manager == null) {
            return false;
        }

        // A found note only has its tags updated and its fields are left as they are; the result
        // is whatever updateTags reports.
        final NoteTypeInfo found = manager.createNote(lookup);
        if (found != null) {
            return this.noteStore.updateTags(found, allTags, collectedTags);
        } else if (allTags == null || allTags.isEmpty()) {
            FileLog.info(TAG, "trying to update note but note does not exist " +
                    "and nothing in selected tags, so ignoring");
            return false;
        }

        // A negative deck id means no deck could be had, so no note is inserted.
        final long deckId = manager.getOrCreateDeckId();
        if (deckId < 0L) {
            return false;
        }

        final NoteFieldMapper builder = manager.getOrCreateNoteBuilder();
        if (builder == null) {
            return false;
        }

        // Values are built first, stamped with the current time, and then passed through
        // remapFields before insertion; the copy-back paths do not remap.
        final String[] fldValues = builder.remapFields(
                builder.buildFieldValues(
                        lookup, transliteration, meaning,
                        System.currentTimeMillis()));

        // addNote returns a note id, and any id of 0 or more counts as success.
        return -1 < builder.getNoteType().addNote(
                deckId, fldValues, allTags);
    }

    public boolean canUpdateDeck() {
        // Any Throwable from the permission check is logged and treated as no access.
        try {
            return hasDeckAccess(-1L);
        } catch (Throwable tr) {
            FileLog.errorWithException(TAG, "canUpdateDeck failed", tr);
            return false;
        }
    }

    public void requestPermission(final Activity context) {
        // A null activity is ignored, so no request goes out.
        if (context == null) {
            return;
        }
        // The result comes back to the activity with this requestCode; the fragment variant's
        // result is forwarded by onPermissionsResult.
        PermissionHelper.requestPermission(
                "com.ichi2.anki.permission.READ_WRITE_DATABASE", requestCode, context);
    }

    public void requestPermissionForFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        PermissionHelper.requestPermissionFragment(
                "com.ichi2.anki.permission.READ_WRITE_DATABASE", requestCode, fragment);
    }

    /** Dialog result handler. */
    interface ResetCallback {
        /** called after both resets have finished. */
        void onResult(boolean success);
    }

    /**
     * Resets all note types, showing a progress dialog meanwhile.
     */
    ProgressDialog startResetTask(final ResetCallback callback,
                                  final Activity context) {
        // The dialog is cancelable, but nothing stops the background task when it is cancelled;
        // the callback still fires when the task ends. The dialog is returned so the caller can
        // keep hold of it.
        ProgressDialog passageDialog = new ProgressDialog(context);
        passageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        passageDialog.setCancelable(true);
        passageDialog.setMessage(context.getString(R.string.resetting_notetypes));
        passageDialog.show();

        final AsyncTask<Void,Object,Boolean> generator = new AsyncTask<Void,Object,
                Boolean>() {
            /**
             * Resets both notetype managers.
             * @return true if either reset reported true.
             */
            @Override
            protected Boolean doInBackground(Void... tmp) {
                try {
                    // The |= does not short-circuit, so the English isNoteReady call runs even
                    // when the primary one returned true; any Throwable gives false.
                    boolean result = primarySource.isNoteReady();
                    result |= englishSource.isNoteReady();
                    return result;
                } catch (Throwable tr) {
                    FileLog.errorWithException(TAG, "Failed to reset note types",
                            tr);
                    return false;
                }
            }

            // Runs on the UI thread through onPostExecute; the dialog is left alone while the
            // activity is finishing.
            protected void onResetFinished(
                    final Boolean success) {
                // if we're finishing, the activity might not exist anymore
                // or might be in some invalid state
                if (!context.isFinishing()) {
                    passageDialog.dismiss();
                }
                if (callback != null) {
                    // Autoboxed booleans are the cached Boolean constants, so this identity test
                    // is true exactly for a true result, and a null result gives false.
                    callback.onResult(success == Boolean.TRUE);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onResetFinished(success);
            }
        };

        passageDialog.show();
        // Starts doInBackground on AsyncTask's default executor; the method returns at once
        // without waiting.
        generator.execute(new Void[0]);
        return passageDialog;
    }

    /**
     * Adds cards for the given entry tag from all lang contexts.
     * @return false if not even started (i.e., no lang contexts)
     */
    public boolean addCardsFromLangContexts(
            final EntryTag entryTag, final Runnable callback,
            final Activity activity) {
        // This local AppContext shadows the outer appContext field, which is a Context, for the
        // rest of the method.
        final AppContext appContext = AppContext.getCurrent();
        if (appContext == null || appContext.getLangContexts().isEmpty()) {
            Toaster.showToast(activity, "Unable to get any langContexts");
            return false;
        }

        // beginExport runs the export, and the anonymous subclass turns its outcome into a toast,
        // the permission dialog and the callback.
        final AnkiExportTask task =
                new AnkiExportTask(entryTag, this, appContext, activity) {
                    @Override protected void onExportFinished(
                            boolean dataChanged, int numChanged) {
                        // Example: numChanged 5 builds ", 5 cards added" and the delete below
                        // strips the first two characters, leaving "5 cards added"; a numChanged
                        // of 0 or less leaves the builder empty.
                        final StringBuilder sb = new StringBuilder();
                        if (numChanged > 0) {
                            sb.append(", ").append(numChanged).append(" cards added");
                        }
                        if (sb.length() > 0) {
                            sb.delete(0, 2);
                        }

                        String msg = null;
                        int msgResInt = 0;
                        // When data changed, the plain completion text is used, or the count form
                        // when there is a count.
                        if (dataChanged) {
                            msgResInt = R.string.html_export_complete;

                            if (sb.length() == 0) {
                                msg = activity.getString(msgResInt);
                            } else {
                                msg = activity.getString(R.string.html_export_complete_n,
                                        sb);
                            }
                        } else {
                            // An empty builder means numChanged is 0 or less. No entries at all
                            // gives no_words_available; a zero count gives no_beats unless the
                            // problem is a permission one, which gives no message; a negative
                            // count gives no_existing_beats.
                            if (sb.length() == 0) {
                                if (totalEntryCount == 0) {
                                    msgResInt = R.string.no_words_available;
                                } else if (numChanged == 0) {
                                    if (!isPermissionProblem()) {
                                        msgResInt = R.string.no_beats;
                                    }
                                } else {
                                    msgResInt = R.string.no_existing_beats;
                                }

                                if (msgResInt != 0) {
                                    msg = activity.getString(msgResInt);
                                }
                            } else {
                                // Not changed but with a count, the bare count text is shown.
                                msg = sb.toString();
                            }
                        }

                        // The permission dialog is shown before the toast and the callback.
                        showPermissionDialog();

                        // A null or blank message, as in the permission case, shows no toast.
                        if (!TextHelper.isBlank(msg)) {
                            Toaster.showToast(activity, msg);
                        }

                        if (callback != null) {
                            callback.run();
                        }
                    }
                };

        task.beginExport();
        // True means the export was started, not that it finished.
        return true;
    }

    public int getCardCount() {
        // A source without a builder adds nothing; any negative card count makes the whole result
        // -1. Example: 10 and 4 give 14; 10 and -1 give -1.
        NoteFieldMapper b = primarySource.findNoteBuilder();
        int count = 0;
        if (b != null) {
            count += b.getNoteType().getCardCount();
            // count started at 0, so this is negative only when the primary card count is.
            if (count < 0) {
                return -1;
            }
        }

        b = this.englishSource.findNoteBuilder();
        if (b != null) {
            int count2 = b.getNoteType().getCardCount();
            if (count2 < 0) {
                return -1;
            }
            count += count2;
        }

        return count;
    }

    public Collection getLangContexts() {
        final AppContext appContext = AppContext.getCurrent();
        // Null when there is no current AppContext; otherwise its language-context collection is
        // returned as is.
        if (appContext == null) {
            return null;
        }
        return appContext.getLangContexts();
    }

    /**
     * Totals the note counts of both sources; the English count is only
     * added if it is positive.
     * @return -1 if the primary count cannot be determined
     */
    public int getTotalNoteCount() {
        // Example: primary 7 and English -1 give 7; primary 7 and English 3 give 10; a primary of
        // -1 gives -1 whatever English holds.
        int noteCount = getNoteCount(primarySource);
        if (noteCount < 0) {
            return -1;
        }

        final int noteCount2 = getNoteCount(englishSource);
        return (noteCount2 > 0) ? noteCount + noteCount2 : noteCount;
    }

    /**
     * An inner class that uses the outer noteStore, appContext, canUpdateDeck and getSourceForLang
     * to write one item; subclasses supply getMeaningPair(dict, lookup), whose first value goes in
     * the transliteration slot and whose second goes in the meaning slot.
     */
    public abstract class NoteWriter {
        private final LookupItem item;

        public NoteWriter(final LookupItem item) {
            this.item = item;
        }

        protected abstract Pair<String,String> getMeaningPair(
                final AnkiCollection dict, final LookupItem lookup);

        /**
         * Registers a host with AppContext.withLangContext; when a collection arrives through
         * tryHandle, the meanings are computed, built with the current time and copied onto the
         * existing note's fields.
         */
        private void bindAndUpdate(final NoteFieldMapper mapper,
                                   final NoteTypeInfo model) {
            final InstallHost host = new InstallHost() {
                public boolean onBind(final AnkiCollection collection,
                        final Callback callback) {
                    FileLog.debug(TAG, "onBind(LangContext)");
                    final Pair<String,String> pair = getMeaningPair(
                            collection, item);
                    // A null pair or an unchanged copy returns false, and nothing is saved.
                    if (pair == null) {
                        FileLog.warning(TAG, "unable to refresh meaning-notes " +
                                "even after binding to lang context");
                        return false;
                    }

                    FileLog.debug(TAG, "got a meaning-notes pair: " + pair);

                    final String trad = pair.first;
                    final String meanings = pair.second;
                    final String[] origValues = mapper.buildFieldValues(
                            item, trad, meanings, System.currentTimeMillis());
                    String[] modelFieldNames = model.getNames().clone();
                    if (!mapper.copyBackValues(origValues, modelFieldNames)) {
                        return false;
                    }
                    noteStore.setFieldNames(model.getId(), modelFieldNames);
                    return true;
                }

                @Override
                public boolean tryHandle(
                        final Object o, final Callback callback) {
                    // The argument is cast to AnkiCollection, so any other type throws
                    // ClassCastException.
                    return onBind((AnkiCollection) o, callback);
                }

                @Override
                public void showMessage(
                        final CharSequence message) {
                    // Binding failures and aborts are only logged; the note keeps whatever fields
                    // it had.
                    FileLog.warning(TAG, "unable to bind to " +
                            "lang context: " + message);
                }

                @Override
                public void reset() {
                    FileLog.warning(TAG, "aborted");
                }
            };

            // Uses the outer Context field, not an activity.
            AppContext.withLangContext(
                    item.getLanguage(), appContext, host);
        }

        /**
         * Returns the meaning pair for the item, or null if there is no lang
         * context for its language.
         */
        public Pair<String, String> getMeaningPair() {
            // Null when no language context is loaded for the item's language; otherwise the
            // subclass computes the pair.
            final AnkiCollection dict = AppContext.getLangContext(
                    item.getLanguage(), appContext);
            if (dict == null) {
                return null;
            }

            return getMeaningPair(dict, item);
        }

        /**
         * Updates the existing note (and its tags), or inserts a new one if
         * any tags are selected.
         */
        public boolean addNote(final Set<String> tags,
                               final Set<String> collectedTags, long dictId) {
            // A language without a manager, or a manager without a builder, writes nothing.
            AnkiNoteManager manager = getSourceForLang(this.item.getLanguage());
            if (manager == null) {
                return false;
            }

            NoteFieldMapper mapper = manager.getOrCreateNoteBuilder();
            if (mapper == null) {
                return false;
            }

            final NoteTypeInfo info = manager.createNote(this.item);

            if (info != null) {
                // Checked before the existing note is touched, so without permission its fields
                // and tags stay as they are.
                if (!canUpdateDeck()) {
                    return false;
                }

                // Null transliteration and meaning with this dictId; the clone and conditional
                // save follow the same pattern as the outer addNote.
                String[] origValues = mapper.buildFieldValues(
                        this.item, null, null, dictId);
                String[] modelFieldNames = info.getNames().clone();
                boolean modified = mapper.copyBackValues(
                        origValues, modelFieldNames);
                if (modified) {
                    noteStore.setFieldNames(info.getId(), modelFieldNames);
                }

                if (tags != null) {
                    // updateTags runs first in the expression, so tags are updated even when the
                    // fields already changed; the result is true if either changed.
                    return noteStore.updateTags(
                            info, tags, collectedTags) || modified;
                }
                return modified;
            }

            final long deckId = manager.getOrCreateDeckId();
            if (deckId < 0L) {
                return false;
            }

            // A new note is inserted only when at least one tag is selected; null or empty gives
            // false.
            if (tags == null || tags.isEmpty()) {
                FileLog.info(TAG, "not inserting Note because no selected tags");
                return false;
            }

            Pair<String, String> meanings = getMeaningPair();
            // No language context yet: the note is inserted without meanings, found again, and
            // bindAndUpdate fills the meanings in once binding succeeds. The return value reflects
            // the insert only.
            if (meanings == null) {
                final String[] fldValues = mapper.remapFields(
                        mapper.buildFieldValues(this.item, null, null,
                                dictId));
                boolean result = mapper.getNoteType().addNote(
                        deckId, fldValues, tags) >= 0L;

                // fill in the meanings once the lang context is bound
                final NoteTypeInfo info2 = manager.createNote(this.item);
                if (info2 != null) {
                    bindAndUpdate(mapper, info2);
                }

                return result;
            }

            final String trad = meanings.first;
            final String meaning = meanings.second;
            // With a context available, both meaning values go in at insert time, after remapping.
            final String[] fldValues = mapper.remapFields(
                    mapper.buildFieldValues(
                            this.item, trad, meaning, dictId));
            return mapper.getNoteType().addNote(
                    deckId, fldValues, tags) >= 0L;
        }
    }
}
