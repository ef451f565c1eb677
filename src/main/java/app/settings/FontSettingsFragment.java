/*
 * Builds and runs a preference screen that edits the Chinese display settings held in one
 * ChinesePrefs instance: character set, phonetic system, coloring strategy, tone colors, font file
 * and stroke animation. onCreate picks that instance from the language code argument, or falls
 * back to the default one, and then creates each list with labels and values drawn from the same
 * enum arrays so they line up by index. Each change listener set in onCreate writes the accepted
 * value to fontPrefs at once, refreshes the summaries that depend on it and marks the screen
 * dirty; all but the animation listener also show a floating preview. A font file picked through
 * the system picker is copied, validated and selected by a background task. Neither the phonetic
 * handler nor the coloring handler accepts a value that would pair phonetic coloring with no
 * phonetic type.
 */
package app.settings;

import app.analytics.AnalyticsFacade;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.ToneColors;

import app.dict.words.Word;

import app.phonetic.PhoneticType;

import app.render.EntryRenderer;

import search.LanguageHandler;

import app.stroke.StrokeIndex;

import font.FontLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.dictroid.ui.FloatingToast;
import com.lannora.dictroid.ui.LayoutCheckBoxPreference;
import com.lannora.dictroid.ui.SummaryListPreference;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TempFileTarget;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.lib.common.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds the font preference screen in code for the ChinesePrefs of the language in the "langCode"
 * argument. Changes are applied to fontPrefs at once and announced to other screens in onPause.
 */
public class FontSettingsFragment extends PreferenceFragment {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    static final String TAG = "s";

    /**
     * Request codes sent with the color picker and the font file picker, and matched again in
     * onActivityResult to tell which one returned.
     */
    private static final int REQ_CODE_COLORS = 1;
    private static final int REQ_CODE_IMPORT_FONT_FILE = 2;

    /**
     * Set from the activity through getApplicationContextSafe in onCreate; labels, toasts and
     * storage access all assume onCreate has already run.
     */
    private Context context = null;

    protected UserPreferences prefs = null;
    /**
     * Chosen once in onCreate; all handlers, the import task and onPause work on this same
     * instance.
     */
    private ChinesePrefs fontPrefs = null;
    /**
     * Kept as fields because code outside their own listeners refreshes them: onActivityResult
     * updates the fontPref summary, the import task updates fontFilePref, and onFontTypeChanged
     * enables or disables customFontPref.
     */
    private ListPreference fontPref = null;
    private ListPreference fontFilePref = null;
    private Preference customFontPref = null;

    /**
     * Set by every change handler and cleared in onPause when the change of fontPrefs is announced.
     */
    private boolean dirty = false;

    /**
     * For phonetic coloring the label is the current phonetic system's display name rather than
     * the strategy's own label, so it changes whenever the phonetic type changes.
     */
    private CharSequence describeType(ChinesePrefs.ColoringStrategy colorType) {
        if (colorType == ChinesePrefs.ColoringStrategy.PHONETIC) {
            return fontPrefs.getPhoneticType().getDisplayName(context);
        }
        return colorType.getLabel(context);
    }

    /**
     * Enables bundled fonts when the new value is Boolean.TRUE and disables them for anything
     * else, then returns true so the checkbox keeps its new state.
     */
    private static boolean applyBundledFontsSetting(
            final ChinesePrefs prefs,
            Preference preference,
            Object newValue) {
        prefs.setBundledFontsEnabled(newValue == Boolean.TRUE);
        return true;
    }

    /**
     * Builds a standalone checkbox tied to the default ChinesePrefs for the activity, not to the
     * language from this fragment's arguments; its default value is the setting as read when the
     * checkbox is built.
     */
    public static Preference createBundledFontsPreference(Activity activity) {
        Preference preference = new LayoutCheckBoxPreference(activity);
        final ChinesePrefs prefs = ChinesePrefs.getInstance(activity);
        preference.setTitle("Use Bundled Fonts");
        preference.setDefaultValue(prefs.isBundledFontsEnabled());
        preference.setOnPreferenceChangeListener((changedPref, newValue) ->
                applyBundledFontsSetting(prefs, changedPref, newValue));
        return preference;
    }

    /**
     * Dialog button callback that opens the font picker. Its result comes back to onActivityResult
     * under REQ_CODE_IMPORT_FONT_FILE, which then starts FontImportTask.
     */
    private void openFontFilePicker(DialogInterface dialogInterface, int i) {
        FileUtils.startFontPicker(REQ_CODE_IMPORT_FONT_FILE, this);
    }

    /**
     * The new value is an enum constant name taken from the entry values set in onCreate, so
     * valueOf maps it back. The default value and the summary are updated so the list shows the
     * new choice at once.
     */
    private boolean onHanziTypeChanged(
            final ListPreference savedPref,
            Preference preference,
            Object newValue) {
        ChinesePrefs.HanziType newType
                = ChinesePrefs.HanziType.valueOf(String.valueOf(newValue));
        fontPrefs.setHanziType(newType);
        savedPref.setDefaultValue(newType.name());
        savedPref.setSummary(describeHanziType(newType));
        showFontPreview();
        markDirty();
        return true;
    }

    /**
     * Starts the color picker instead of opening a dialog. When the picker returns
     * RESULT_FIRST_USER, onActivityResult refreshes this summary and the font summary.
     */
    private boolean onCustomFontClicked(Preference preference) {
        fontPrefs.startColorPicker(REQ_CODE_COLORS, this);
        return true;
    }

    /**
     * @param activity   used for the phonetic type's display name
     * @param savedPref  the font type list to refresh
     * @param preference the preference to update/edit
     * @param newValue   the user-selected value
     */
    private boolean onFontChanged(
            final Activity activity,
            final ListPreference savedPref,
            Preference preference,
            Object newValue) {

        // The selected entry value is a PhoneticType name produced by getFontNames, and the
        // dictionary's parseSyllable turns it back into a type.
        PhoneticType newType = ((Dictionary) fontPrefs.getLanguage()).
                parseSyllable(String.valueOf(newValue));

        // if new type is "none"
        if ((newType == PhoneticType.NONE)
                // and type coloring strategy is currently phonetic
                && (fontPrefs.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC)) {

            // Returning false rejects the choice, so the list keeps its old value and fontPrefs
            // stays untouched. Without this, phonetic coloring would be left with no phonetic
            // system to color by.
            CharSequence message = getString(R.string.fontTypeTitle) + " "
                    + fontPrefs.getPhoneticType().getDisplayName(activity);
            showMessage(message);

            return false;
        }

        fontPrefs.setPhoneticType(newType);
        fontPref.setDefaultValue(newType.name());
        // The summary comes from fontPrefs rather than from newValue, so it also includes the
        // color scheme when coloring is phonetic.
        fontPref.setSummary(describeFontValue(fontPrefs, context));
        // The coloring list is rebuilt because moving to or away from NONE removes or restores the
        // PHONETIC entry there.
        updateFontTypeList(savedPref);
        showFontPreview();
        markDirty();

        return true;
    }

    private boolean onFontTypeChanged(
            final ListPreference savedPref,
            Preference preference,
            Object newValue) {
        // This mirrors the rule in onFontChanged. updateFontTypeList already leaves PHONETIC out
        // while the phonetic type is NONE; this check rejects that value if it arrives anyway.
        ChinesePrefs.ColoringStrategy newType
                = ChinesePrefs.ColoringStrategy.valueOf(String.valueOf(newValue));

        // if new type is phonetic
        if ((newType == ChinesePrefs.ColoringStrategy.PHONETIC)
                // and phonetic is currently undefined
                && (fontPrefs.getPhoneticType() == PhoneticType.NONE)) {

            String message = getString(R.string.fontTitle) + ": "
                    + PhoneticType.NONE.name().toLowerCase(Locale.US);
            showMessage(message);

            return false;
        }

        // The default value is read back from fontPrefs. Tone colors can be edited only while some
        // coloring is active, so customFontPref follows the new type.
        fontPrefs.setColoringType(newType);
        savedPref.setDefaultValue(fontPrefs.getColoringType().name());
        savedPref.setSummary(describeType(newType));
        // if no coloring is selected, disable custom font
        customFontPref.setEnabled(newType != ChinesePrefs.ColoringStrategy.NONE);

        // The font summary depends on the coloring type, since describeFontValue adds the color
        // scheme only for phonetic coloring.
        updateFontSummary(fontPref);
        showFontPreview();
        markDirty();

        return true;
    }

    private boolean onFontFileSelected(
            Preference preference,
            Object newValue) {

        // A null or blank selection is stored as null. Any other value is a file name or one of
        // the DEFAULT and SYSTEM markers built in onPrepareDialogBuilder.
        final String newFile = (newValue == null) || TextHelper.isBlank(newValue.toString())
                ? null : String.valueOf(newValue);
        fontPrefs.setPrefsName(newFile);
        // reload the font loader
        FontLoader fontLoader = FontLoader.getInstance(fontPrefs);
        // The summary and the preview are rebuilt only after waitForInit(1000) returns, so they
        // are produced after the reload has been started for the new name.
        fontLoader.reload();
        fontLoader.waitForInit(1000);
        updateFontFileSummary();
        showFontPreview();
        markDirty();

        return true;
    }

    private boolean onAnimationSettingChanged(
            final ListPreference savedPref,
            final Activity activity,
            Preference preference,
            Object newValue) {
        // Applies the stroke mode and its summary, then turns on the stroke promo icon for every
        // mode. Only ANIMATED runs the scale check with toEnable true, which warns whenever the
        // system scale is not exactly 1.
        ChinesePrefs.StrokeMode newType
                = ChinesePrefs.StrokeMode.valueOf(String.valueOf(newValue));
        fontPrefs.setStrokeMode(newType);
        savedPref.setDefaultValue(newType.name());
        savedPref.setSummary(describeAnimation(newType));
        markDirty();
        // turn on stroke icon
        StrokeIndex.setPromoIconEnabled(true, activity);

        if (newType == ChinesePrefs.StrokeMode.ANIMATED) {
            checkAnimationScale(true);
        }

        return true;
    }


    /**
     * Copies a picked font into app storage off the UI thread. doInBackground delegates to
     * importInBackground, progress toasts go through handleProgress, and onPostExecute hands the
     * file or null to handleResult. Exceptions are not thrown across threads; they are stored in
     * error and reported from handleResult.
     */
    private class FontImportTask extends AsyncTask<Uri, CharSequence, File> {
        /**
         * Context passed in from the fragment, used for the content resolver, storage and toasts.
         */
        private final Context context;
        /**
         * Exception caught in importInBackground; it is read only when the result is null.
         */
        private Exception error;

        /**
         * @param context used to access storage
         */
        private FontImportTask(
                Context context) {
            this.context = context;
        }

        /**
         * There are two paths. With no cursor, the uri is read as a plain file; otherwise the name
         * and size come from the cursor and the bytes from openInputStream. Both paths validate
         * the copy by building a typeface, archive it and throw if that fails, then select it in
         * fontPrefs and reload the loader. The cursor is closed in the finally block on every
         * path.
         */
        private File copyFontFile(Uri param) throws IOException {
            Cursor cursor = context.getContentResolver().query(param, null, null, null, null);
            try {
                // no cursor: try to read the uri as a plain file
                if (cursor == null) {
                    // The file must exist and be readable. Any failure collapses to null, so one
                    // exception covers all three cases.
                    File tempFile = FileUtils.uriToFile(param);
                    if ((tempFile == null) || (!tempFile.exists()) || (!tempFile.canRead())) {
                        tempFile = null;
                    }
                    if (tempFile == null) {
                        throw new IllegalArgumentException("Could not get cursor for uri: "
                                + param);
                    } else {
                        final TempFileTarget targetFile =
                        StorageManager.getInstance(context).openFontWriter(tempFile.getName());
                        File destFile = targetFile.getTargetFile();
                        // An existing file with the same name is overwritten; the overwrite is
                        // only logged.
                        if (destFile.exists()) {
                            AppLog.d(TAG, "font file already exists (so overwriting): " + destFile);
                        }
                        targetFile.copyFrom(tempFile);
                        AnalyticsFacade.logFileAction(
                                AnalyticsFacade.LogCategory.FONT,
                                "copySuccessWhenCursorNull",
                                tempFile
                        );
                        // Building a typeface from the copy is the validity check. A file that
                        // fails is archived and the import aborts with IllegalStateException,
                        // whose message handleResult shows in the failure toast.
                        try {
                            AppUtils.createTypefaceFromFile(destFile);
                        } catch (Exception ex) {
                            AppLog.e(TAG, "Unable to create typeface", ex);
                            FileUtils.archiveFile(destFile);
                            throw new IllegalStateException("Not a valid font file: " + destFile);
                        }
                        // tell font prefs to use this font
                        fontPrefs.setPrefsName(destFile.getName());
                        // reload font loader to pick up new font
                        FontLoader fontLoader = FontLoader.getInstance(fontPrefs);
                        // This reload and wait run on the AsyncTask worker thread; handleResult
                        // later refreshes the summary and the preview on the UI thread.
                        fontLoader.reload();
                        fontLoader.waitForInit(1000);
                        return destFile;
                    }
                }
                // Otherwise, query the ContentResolver for information about the content

                if (cursor.moveToFirst()) {

                    // DISPLAY_NAME is read from the first row. It is used for the progress message
                    // and, after toFontFileName strips any directories, as the stored file name.
                    String filename = cursor.getString(cursor.getColumnIndex(
                            OpenableColumns.DISPLAY_NAME));

                    // Size is optional: a null size column gives just the file name, and any
                    // formatting error also falls back to the name. Otherwise the message is the
                    // name followed by the short formatted size in brackets.
                    final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    String message;
                    try {
                        if (cursor.isNull(sizeIndex)) {
                            message = filename;
                        } else {
                            message = filename + " (size: " +
                                    Formatter.formatShortFileSize(
                                            context, cursor.getInt(sizeIndex)) + ")";
                        }
                    } catch (Exception ex) {
                        // squelch problems formatting info
                        message = filename;
                    }
                    // publishProgress hands the message to onProgressUpdate on the UI thread,
                    // which shows it as a toast.
                    publishProgress(context.getString(R.string.copyingFile, message));

                    final TempFileTarget targetFile =
                            StorageManager.getInstance(context).openFontWriter(
                                    toFontFileName(filename));
                    File destFile = targetFile.getTargetFile();
                    if (destFile.exists()) {
                        AppLog.d(TAG, "font file already exists (so overwriting): " + destFile);
                    }

                    // The bytes come from the resolver's stream for the original uri, not from the
                    // cursor.
                    final InputStream inStream = context.getContentResolver().openInputStream(param);
                    targetFile.writeFromStream(inStream, true);
                    try {
                        AppUtils.createTypefaceFromFile(destFile);
                    } catch (Exception ex) {
                        AppLog.e(TAG, "Unable to create typeface", ex);
                        FileUtils.archiveFile(destFile);
                        throw new IllegalStateException("Not a valid font file: " + destFile);
                    }
                    // tell font prefs to use this font
                    fontPrefs.setPrefsName(destFile.getName());
                    // reload font loader to pick up new font
                    FontLoader fontLoader = FontLoader.getInstance(fontPrefs);
                    fontLoader.reload();
                    fontLoader.waitForInit(1000);
                    return destFile;
                } else {
                    // A cursor with no first row means the provider gave no data, so nothing is
                    // copied.
                    throw new IllegalArgumentException("No data for uri: " + param);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Only the first uri is imported. Any exception, including the validation failures above,
         * becomes a null result with error set.
         */
        protected File importInBackground(Uri... params) {
            try {
                return copyFontFile(params[0]);// just take first param
            } catch (Exception ex) {
                error = ex;
                return null;
            }
        }

        /**
         * A null result always means failure; if no exception was recorded, a placeholder is
         * created so the toast still has a message. On success, the summary, preview and dirty
         * flag are updated, so onPause broadcasts the new font.
         */
        protected void handleResult(File result) {
            if (result == null) {
                AnalyticsFacade.logUnexpectedThrowable(
                        AnalyticsFacade.LogCategory.FONT,
                        "importError",
                        error);
                if (error == null) {
                    error = new Exception("Exception not set");
                }
                Toaster.showResToast(context, R.string.importFailed, error.getMessage());
            } else {
                Toaster.showResToast(context, R.string.fontImported, result.getName());
                AnalyticsFacade.logSimpleEvent(
                        AnalyticsFacade.LogCategory.FONT,
                        "importSuccess",
                        result.getName());
                updateFontFileSummary();
                showFontPreview();
                markDirty();
            }
        }

        /**
         * Only the first progress value is shown.
         */
        protected void handleProgress(CharSequence... values) {
            if (values.length > 0) {
                Toaster.showToast(context, values[0]);
            }
        }

        /**
         * doInBackground runs on a worker thread, while onPostExecute and onProgressUpdate run on
         * the UI thread; that is why the toasts and preference updates live in handleResult and
         * handleProgress.
         */
        @Override
        protected File doInBackground(Uri... params) {
            return importInBackground(params);
        }

        @Override
        protected void onPostExecute(File result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(CharSequence... values) {
            handleProgress(values);
        }

    }

    /**
     * The raw stored name becomes the default value. The summary swaps the DEFAULT and SYSTEM
     * markers for their readable labels without a sample, and shows any other value, a file name,
     * as it is.
     */
    private void updateFontFileSummary() {
        if (fontFilePref == null) {
            // do nothing if preference not yet set up
            return;
        }

        CharSequence initialSummary = fontPrefs.getPrefsName();
        fontFilePref.setDefaultValue(initialSummary);

        if ("DEFAULT".equals(initialSummary)) {
            initialSummary = describeDefaultFont(false);
        } else if ("SYSTEM".equals(initialSummary)) {
            initialSummary = describeSystemFont(false);
        }
        fontFilePref.setSummary(initialSummary);
    }

    /**
     * Called after any change that alters the phonetic label, including coloring type and color
     * scheme changes.
     */
    private void updateFontSummary(ListPreference savedPref) {
        savedPref.setDefaultValue(fontPrefs.getPhoneticType().name());
        savedPref.setSummary(describeFontValue(fontPrefs, context));
    }

    private void updateFontTypeList(ListPreference savedPref) {
        savedPref.setDefaultValue(fontPrefs.getColoringType().name());
        savedPref.setSummary(describeType(fontPrefs.getColoringType()));
        // without a phonetic type, phonetic coloring is not offered
        ChinesePrefs.ColoringStrategy[] validTypes;
        // For example, with phonetic type NONE the array holds every strategy except PHONETIC, one
        // entry fewer than values(). Labels and values come from the same array, so they stay
        // aligned by index.
        if (fontPrefs.getPhoneticType() == PhoneticType.NONE) {
            List<ChinesePrefs.ColoringStrategy> typeList =
                    new ArrayList<>(Arrays.asList(ChinesePrefs.ColoringStrategy.values()));
            typeList.remove(ChinesePrefs.ColoringStrategy.PHONETIC);
            validTypes = typeList.toArray(new ChinesePrefs.ColoringStrategy[typeList.size()]);
        } else {
            validTypes = ChinesePrefs.ColoringStrategy.values();
        }

        CharSequence[] enumNames = enumNames(validTypes);
        savedPref.setEntryValues(enumNames);
        savedPref.setEntries(getFontTypeLabels(validTypes));

    }

    private void updateAnimationSummary(ListPreference savedPref) {
        savedPref.setDefaultValue(fontPrefs.getStrokeMode().name());
        savedPref.setSummary(describeAnimation(fontPrefs.getStrokeMode()));
    }

    /**
     * Any preview is dismissed and cleared before the message toast is shown, so at most one of
     * them is on screen.
     */
    private void showMessage(CharSequence message) {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        Toaster.showResToast(
                context,
                R.string.message,
                message);
    }

    /**
     * Labels come in the same order as the given types, so they pair by index with enumNames of
     * the same array.
     */
    public CharSequence[] getFontTypeLabels(ChinesePrefs.ColoringStrategy[] types) {
        CharSequence[] labels = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = describeType(types[i]);
        }
        return labels;
    }


    /**
     * One label per type, in order, without a color scheme; these pair by index with getFontNames
     * for the same array.
     */
    public CharSequence[] getFontLabels(PhoneticType[] types) {
        CharSequence[] labels = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = describeFontName(types[i], null, context);
        }
        return labels;
    }

    /**
     * The order follows HanziType.values(), the same order onCreate uses for the entry values.
     */
    public CharSequence[] getHanziTypeLabels() {
        CharSequence[] labels = new CharSequence[ChinesePrefs.HanziType.values().length];
        ChinesePrefs.HanziType[] types = ChinesePrefs.HanziType.values();
        for (int i = 0; i < types.length; i++) {
            labels[i] = describeHanziType(types[i]);
        }
        return labels;
    }

    /**
     * The order follows StrokeMode.values(), matching the entry values built in onCreate.
     */
    public CharSequence[] getAnimationLabels() {
        CharSequence[] labels = new CharSequence[ChinesePrefs.StrokeMode.values().length];
        ChinesePrefs.StrokeMode[] types = ChinesePrefs.StrokeMode.values();
        for (int i = 0; i < types.length; i++) {
            labels[i] = describeAnimation(types[i]);
        }
        return labels;
    }

    /**
     * Entry values for the phonetic list: each type's enum name, which onFontChanged parses back
     * into a type.
     */
    public static CharSequence[] getFontNames(PhoneticType[] types) {
        CharSequence[] names = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    /**
     * Strips any directory part from the provider's display name, so the file lands directly in
     * the font directory. For example, "a/b/font.ttf" becomes "font.ttf", while a name that
     * reduces to empty, "." or ".." is rejected. A null name passes through as null.
     */
    private static String toFontFileName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String name = new File(displayName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("Invalid font file name: " + displayName);
        }
        return name;
    }

    /**
     * Each constant's name, in array order; used as entry values that valueOf in the change
     * handlers maps back.
     */
    private static CharSequence[] enumNames(Enum[] values) {
        CharSequence[] names = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name();
        }
        return names;
    }

    private void checkAnimationScale(boolean toEnable) {
        float scale = AppUtils.getAnimatorDurationScale(context);
        // With toEnable true, any scale other than 1 warns, such as 0.5 or 0. With false, only a
        // scale of 0 warns, which is the setting that turns animations off.
        if (toEnable ? scale != 1f : scale == 0f) {
            Toaster.showToastWithDuration(context,
                    "Please check your 'Developer options' / 'Animation Duration Scale'",
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Public one-line sample at normal size: scale 1 and inline, so no newline is inserted.
     */
    public static CharSequence describeFontSummary(
            ChinesePrefs prefs) {
        return buildFontSummary(1, true, prefs);
    }

    /**
     * Renders a new dictionary entry as sample text and scales only its leading part when a
     * phonetic type is set. The split falls just after the first ']' or, if there is none, at the
     * first space. For example, for "xy] rest", splitAt becomes 3; when not inline the space there
     * turns into a newline, and 0..3 gets the size span. A split at 0 or not found leaves the text
     * unscaled.
     */
    private static CharSequence buildFontSummary(
            float scale,
            boolean inline,
            final ChinesePrefs prefs) {
        Word word = ((Dictionary) prefs.getLanguage()).newEntry();
        CharSequence meaningText = EntryRenderer.formatEntry(word, prefs, false);
        SpannableStringBuilder result = new SpannableStringBuilder(meaningText);
        // apply relative size to just the first part
        if (prefs.getPhoneticType() != PhoneticType.NONE) {
            String meaningString = result.toString();
            int splitAt = meaningString.indexOf(']');
            if (splitAt < 0) {
                splitAt = meaningString.indexOf(' ');
            } else {
                // include the bracket with the first part, but then
                // replace the character following it with a newline if we are not
                // to show inline
                splitAt = splitAt + 1;
            }
            if (splitAt > 0) {
                if (!inline) {
                    result.replace(splitAt, splitAt + 1, "\n");
                }
                result.setSpan(new RelativeSizeSpan(scale), 0, splitAt, 0);
            }
        } else {
            // no phonetic, so resize entire thing
            result.setSpan(new RelativeSizeSpan(scale), 0, result.length(), 0);
        }
        return result;
    }

    /**
     * The summary is the scheme's numbered labels plus the lowercased name of the first named
     * scheme from the dictionary whose color array is equal element by element. A custom set of
     * colors that matches no scheme is called by the default label.
     */
    private CharSequence describeFontStyle(ToneColors scheme) {
        CharSequence summary = scheme.toNumberedLabels();
        String colorName = null;
        ToneColors.ColorScheme[] schemes = ((Dictionary) fontPrefs.getLanguage()).getEntries();
        for (ToneColors.ColorScheme c : schemes) {
            if (Arrays.equals(scheme.getColors(), c.getColors())) {
                colorName = c.name().toLowerCase(Locale.US);
                break;
            }
        }
        if (colorName == null) {
            colorName = getString(R.string.defaultLabel).toLowerCase(Locale.US);
        }
        return new SpannableStringBuilder(summary).append(" " + colorName);
    }

    private CharSequence describeAnimation(ChinesePrefs.StrokeMode animType) {
        return animType.getLabelText(context);
    }

    /**
     * Summary for the DEFAULT marker. With samplePinyin true, a sample entry rendered in that font
     * is appended, as in the picker list.
     */
    private CharSequence describeDefaultFont(boolean samplePinyin) {
        return buildSummary(getString(R.string.defaultFont),
                "DEFAULT", samplePinyin);
    }

    /**
     * Summary for the SYSTEM marker, built the same way as the default font summary.
     */
    private CharSequence describeSystemFont(boolean samplePinyin) {
        return buildSummary(getString(R.string.systemFont),
                "SYSTEM", samplePinyin);
    }

    /**
     * Each of the four known types maps to its own string, lowercased with US rules; any other
     * value throws.
     */
    private String describeHanziType(ChinesePrefs.HanziType hanziType) {
        int resourceId;
        switch (hanziType) {
            case TRAD:
                resourceId = R.string.trad;
                break;
            case SIMP:
                resourceId = R.string.simp;
                break;
            case TRAD_SIMP:
                resourceId = R.string.tradSimp;
                break;
            case SIMP_TRAD:
                resourceId = R.string.simpTrad;
                break;
            default:
                throw new IllegalStateException("Unknown hanzi type: " + hanziType);
        }
        return getString(resourceId).toLowerCase(Locale.US);
    }

    /**
     * The color scheme is passed only when coloring is phonetic; otherwise the label is built with
     * null and shows no colors.
     */
    private static CharSequence describeFontValue(
            ChinesePrefs prefs,
            Context context) {
        final ToneColors colorScheme =
                prefs.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC
                        ? prefs.getColorScheme()
                        : null;
        return describeFontName(prefs.getPhoneticType(), colorScheme, context);
    }

    /**
     * Both the list labels (with a null scheme) and the current summary go through
     * PhoneticType.formatLabel.
     */
    private static CharSequence describeFontName(
            PhoneticType type,
            ToneColors colorScheme,
            Context context) {
        return type.formatLabel(colorScheme, context);
    }

    /**
     * Wraps the prefix in angle brackets, so a prefix X gives "<X> ". With samplePinyin, an entry
     * is rendered with the font named by label and cut to its first word.length() characters.
     */
    private CharSequence buildSummary(
            CharSequence samplePrefix,
            String label,
            boolean samplePinyin) {
        SpannableStringBuilder result =
                new SpannableStringBuilder("<" + samplePrefix + "> ");
        if (samplePinyin) {
            Word word = ((Dictionary) fontPrefs.getLanguage()).newEntry();
            result.append(new SpannableStringBuilder(
                    EntryRenderer.formatEntryWithFont(word, fontPrefs, false, label),
                    0, word.length()));
        }
        return result;
    }

    /**
     * Dispatches on the request code from the two pickers. Results with any other code fall to
     * default and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            // Only RESULT_OK with a non-null intent and uri starts an import; any other outcome
            // falls through to the break below.
            case REQ_CODE_IMPORT_FONT_FILE:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        AppLog.d(TAG, "font uri: " + uri);
                        try {
                            // The content is dumped to the log first. A SecurityException from the
                            // dump or from starting the task gets a permission toast; anything
                            // else gets a read-failure toast.
                            FileUtils.dumpContentUri(this.getContext().getContentResolver(), uri, true);

                            // import the font in the background
                            new FontImportTask(context).execute(uri);
                        } catch (Throwable ex) {
                            AnalyticsFacade.logUnexpectedThrowableLegacy(
                                    "importFontFile",
                                    ex);
                            if (ex instanceof SecurityException) {
                                Toaster.showToast(getContext(), "permission not granted: " +
                                        ex.getMessage()
                                );
                            } else {
                                Toaster.showToast(getContext(), "unable to read content: " +
                                        ex.getMessage()
                                );
                            }
                        }
                    }
                } // fall through intended
                //noinspection fallthrough
            default: //unknown request code
                break;

            case REQ_CODE_COLORS:
                // RESULT_FIRST_USER is taken to mean the colors changed; any other result leaves
                // every summary as it was.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    customFontPref.setSummary(
                            describeFontStyle(fontPrefs.getColorScheme()));
                    updateFontSummary(fontPref);
                    showFontPreview();
                    markDirty();
                }
                break;
        }
    }

    /**
     * The single floating preview currently shown. showFontPreview replaces it, and showMessage
     * and onPause dismiss it.
     */
    private FloatingToast messageDialog = null;

    protected void markDirty() {
        dirty = true;
    }

    /**
     * Replaces any earlier preview with the preview text, two newlines and the sample at 1.5 times
     * size split onto two lines, all centered.
     */
    protected void showFontPreview() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(
                context.getString(R.string.fontPreviewText))
                .append("\n\n");
        text.append(buildFontSummary(1.5f, false, fontPrefs));
        text.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, text.length(), 0
        );
        // getActivity returns null when the fragment is not attached; in that case no preview is
        // shown.
        Activity activity = this.getActivity();
        if (activity != null) {
            messageDialog = FloatingToast.makeToast(text, activity);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate and before any preference is built, because the label
        // helpers used below read it.
        context = AppUtils.getApplicationContextSafe(this.getActivity());
        super.onCreate(savedInstanceState);

        final Activity activity = this.getActivity();
        PreferenceScreen prefScreen =
                this.getPreferenceManager().createPreferenceScreen(activity);
        this.setPreferenceScreen(prefScreen);

        prefs = UserPreferences.getInstance(context);

        // The langCode argument selects a language, and its ChinesePrefs is used only when that
        // language's file info is a Dictionary.
        Bundle args = this.getArguments();
        if (args != null) {
            String langCode = args.getString("langCode");
            Language language = Language.fromCode(langCode);
            if (language != null) {
                LanguageHandler fileInfo = language.getFileInfo();
                if (fileInfo instanceof Dictionary) {
                    fontPrefs = ChinesePrefs.getInstance((Dictionary) fileInfo, context);
                }
            }
        }
        // No argument, an unknown code or a non-dictionary language all end here with the default
        // instance.
        if (fontPrefs == null) {
            // initialize using default
            fontPrefs = ChinesePrefs.getInstance(context);
        }

        // hanzi type
        final ListPreference hanziPref = new ListPreference(activity);
        hanziPref.setEntries(getHanziTypeLabels());
        hanziPref.setEntryValues(enumNames(ChinesePrefs.HanziType.values()));
        hanziPref.setDefaultValue(fontPrefs.getHanziType().name());
        hanziPref.setTitle(R.string.hanziTitle);
        hanziPref.setSummary(describeHanziType(fontPrefs.getHanziType()));
        hanziPref.setDialogTitle(R.string.hanziTitle);

        hanziPref.setOnPreferenceChangeListener((preference, newValue) ->
                onHanziTypeChanged(hanziPref, preference, newValue));
        prefScreen.addPreference(hanziPref);

        // phonetic font
        PhoneticType[] initialTypes =
                ((Dictionary) fontPrefs.getLanguage()).getSyllables();
        // The dictionary's syllable types plus NONE at the end; for example, three syllable types
        // give four entries, the last being NONE.
        PhoneticType[] allTypes = Arrays.copyOf(initialTypes, initialTypes.length + 1);
        allTypes[allTypes.length - 1] = PhoneticType.NONE;
        fontPref = new SummaryListPreference(activity);
        fontPref.setEntries(getFontLabels(allTypes));
        fontPref.setEntryValues(getFontNames(allTypes));
        fontPref.setTitle(R.string.fontTitle);
        fontPref.setDialogTitle(R.string.fontTitle);
        // No value is set directly; updateFontSummary supplies both the default value and the
        // summary from fontPrefs.
        updateFontSummary(fontPref);
        prefScreen.addPreference(fontPref);

        // phonetic typing highlighting
        // get all colour types, except remove phonetic if it is none!
        final ListPreference fontTypePref = new ListPreference(activity);
        fontTypePref.setTitle(R.string.fontTypeTitle);
        fontTypePref.setDialogTitle(R.string.fontTypeTitle);
        // Its entries depend on the phonetic type, so the list is built by updateFontTypeList,
        // which onFontChanged calls again after each change.
        updateFontTypeList(fontTypePref);
        prefScreen.addPreference(fontTypePref);


        // Font color
        customFontPref = new Preference(activity);
        customFontPref.setDefaultValue(fontPrefs.getColorScheme());
        customFontPref.setTitle(R.string.customFontTitle);
        customFontPref.setSummary(
                describeFontStyle(fontPrefs.getColorScheme()));
        // if no coloring is selected, disable custom font
        customFontPref.setEnabled(
                fontPrefs.getColoringType() != ChinesePrefs.ColoringStrategy.NONE);
        customFontPref.setOnPreferenceClickListener(
                this::onCustomFontClicked
        );
        prefScreen.addPreference(customFontPref);

        // These listeners are attached only here, after fontTypePref exists, because onFontChanged
        // refreshes that list.
        fontPref.setOnPreferenceChangeListener((preference, newValue) ->
                onFontChanged(activity, fontTypePref, preference, newValue));

        fontTypePref.setOnPreferenceChangeListener((preference, newValue) ->
                onFontTypeChanged(fontTypePref, preference, newValue));

        // TYPEFACE
        fontFilePref = new ListPreference(activity) {

            private void onPositiveClick(
                    DialogInterface dialogInterface,
                    int i) {
                showHelpDialog();
            }

                    @Override
            protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                StorageManager storageManager = StorageManager.getInstance(activity);
                String[] fontNames = storageManager.listFontNames();
                String systemTypefaceItem =
                        FontLoader.getInstance(fontPrefs).getFallbackTypeface() == null
                                ? null : "DEFAULT";
                // DEFAULT is offered only when the loader has a fallback typeface. For example,
                // with two imported fonts and a fallback, prefixCount is 2 and the values are
                // DEFAULT, SYSTEM and the two names; without a fallback they are SYSTEM and the
                // two names.
                int prefixCount = systemTypefaceItem == null ? 1 : 2;
                CharSequence[] entriesPlusSystem = new CharSequence[fontNames.length + prefixCount];
                CharSequence[] entryValuesPlusSystem = new CharSequence[fontNames.length + prefixCount];
                if (systemTypefaceItem != null) {
                    entriesPlusSystem[0] = describeDefaultFont(true);
                    entryValuesPlusSystem[0] = systemTypefaceItem;
                }
                systemTypefaceItem = "SYSTEM";
                entriesPlusSystem[prefixCount - 1] = describeSystemFont(true);
                entryValuesPlusSystem[prefixCount - 1] = systemTypefaceItem;
                System.arraycopy(fontNames, 0, entriesPlusSystem, prefixCount, fontNames.length);
                System.arraycopy(fontNames, 0, entryValuesPlusSystem, prefixCount, fontNames.length);
                this.setEntries(entriesPlusSystem);
                this.setEntryValues(entryValuesPlusSystem);
                // The current selection is set only when it appears among the values; for a stored
                // name that is not listed, setValue is skipped and only a warning is logged.
                String ourFontFile = fontPrefs.getPrefsName();
                List<CharSequence> plusSystemsList =
                        Arrays.asList(entryValuesPlusSystem);
                if (plusSystemsList.contains(ourFontFile)) {
                    this.setValue(ourFontFile);
                } else {
                    AppLog.w(TAG, "Could not find filename in list of font filename: "
                            + ourFontFile);
                }
                super.onPrepareDialogBuilder(builder);// must make sure to build dialog after change to entries
                builder.setPositiveButton(R.string.ok,
                        (dialogInterface, i) ->
                                onPositiveClick(dialogInterface, i));
            }
        };
        fontFilePref.setTitle(R.string.fontFileTitle);
        fontFilePref.setDialogTitle(R.string.fontFileTitle);
        // Called after fontFilePref is assigned, since updateFontFileSummary does nothing while it
        // is null.
        updateFontFileSummary();

        fontFilePref.setOnPreferenceChangeListener((preference, newValue) ->
                onFontFileSelected(preference, newValue));
        prefScreen.addPreference(fontFilePref);

        // animation
        ListPreference animationPref = new ListPreference(activity);
        animationPref.setEntries(getAnimationLabels());
        animationPref.setEntryValues(enumNames(ChinesePrefs.StrokeMode.values()));
        animationPref.setTitle(R.string.animationTitle);
        animationPref.setDialogTitle(R.string.animationTitle);
        updateAnimationSummary(animationPref);
        animationPref.setOnPreferenceChangeListener((preference, newValue) -> onAnimationSettingChanged(
                animationPref, activity, preference, newValue));
        prefScreen.addPreference(animationPref);

        // When the screen opens, only a zero scale warns; any nonzero scale is accepted here.
        if (fontPrefs.getStrokeMode() == ChinesePrefs.StrokeMode.ANIMATED) {
            checkAnimationScale(false);
        }
    }

    /**
     * Help dialog whose positive button opens the font file picker; the neutral button just closes
     * it.
     */
    private void showHelpDialog() {
        TextView textView = (TextView) new androidx.appcompat.app.AlertDialog.Builder(this.getContext())
                .setCancelable(true)
                .setTitle(R.string.ok)
                .setMessage(TextHelper.formatResourceHtml(getContext(), R.string.fontHelpHtml))
                .setNeutralButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.chooseFile, this::openFontFilePicker)
                .show()
                .findViewById(android.R.id.message);

        // LinkMovementMethod makes the links in the help HTML clickable. The message view may not
        // be found, hence the null check.
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The preview is dismissed so it does not outlive the screen. Changes are announced once per
     * pause, and only when a handler marked them dirty.
     */
    @Override
    public void onPause() {
        // Dismissed here so the floating preview is not left on screen after the fragment pauses.
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (dirty) {
            dirty = false;
            fontPrefs.broadcastLanguageChange();
        }
        super.onPause();
    }
}
