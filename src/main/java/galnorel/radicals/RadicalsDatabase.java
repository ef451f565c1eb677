/*
 * Parses a tab-separated radicals text file into Radical objects, each holding the variants that a
 * font can render, and answers character lookups from galnorel.db. load opens the text file,
 * parseRadicals builds the list, and the constructor prepares an SQLiteOpenHelper that opens the
 * database lazily. getStrokeIndex groups radicals and variants by stroke count into sorted sets
 * ordered by compareRadicals. findCharsForRadical queries the radical_stroke_counts rows for one
 * radical, grouped by additional stroke count. Database open failures are counted in static fields
 * shared by every instance, and close releases the helper's connection.
 */
package galnorel.radicals;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.ToneColors;
import app.phonetic.Pinyin;
import app.phonetic.PhoneticType;
import app.phonetic.Syllable;

import font.FontLoader;
import font.FontProvider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.galnorel.GalnorelPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadicalsDatabase {

    static final String TAG = "c";

    /**
     * One matched line of the radicals file. Its variants list is filled after construction by
     * parseRadicals through the same list reference.
     */
    public static class Radical extends AbstractRadicalCharacter {
        private final int lineNumber;

        public final String character;

        public final int strokeCount;

        public final List<String> readings;

        public final int additionalStrokes;

        public final String definition;

        private final Typeface typeface;

        /**
         * The residual strokes for this character.  This is also the residual strokes for any
         * variants.
         */
        private final int residualStrokes;

        public final List<RadicalVariant> variants;

        public Radical(int lineNumber, String character, int strokeCount,
                       List<RadicalVariant> variants, List<String> readings,
                       int additionalStrokes, String definition, Typeface typeface) {
            this.lineNumber = lineNumber;
            this.character = character;
            this.strokeCount = strokeCount;
            this.variants = variants;
            this.readings = readings;
            this.additionalStrokes = additionalStrokes;
            this.definition = definition;
            this.typeface = typeface;
            // Derived from the last character of the first reading: "shui3" gives 3, and a reading
            // with no trailing digit gives 0.
            final String residualReading = readings.get(0);
            final char lastChar = residualReading.charAt(residualReading.length() - 1);
            residualStrokes = Character.isDigit(lastChar) ? Integer.parseInt(
                    String.valueOf(lastChar)) : 0;
        }

        /**
         * The ID is the line number of this radical in the radicals file.
         */
        @Override
        public int getId() {
            return lineNumber;
        }

        @Override
        public int getStrokeCount() {
            return strokeCount;
        }

        @Override
        public String getText() {
            return character;
        }

        @Override
        public int getResidualStrokes() {
            return residualStrokes;
        }

        @Override
        public Radical getRadical() {
            return this;
        }

        @Override
        public String render(ChinesePrefs prefs) {
            // Only the first reading is shown, romanized according to the given preferences.
            return prefs.romanize(readings.get(0));
        }

        @Override
        public String toString() {
            return lineNumber + ":" + character + ":" + strokeCount + " variants" + variants;
        }
    }

    /**
     * Shared by radicals and variants so that both can sit in one TreeSet. compareTo is supplied
     * by AbstractRadicalCharacter.
     */
    public interface RadicalCharacter extends RenderableCharacter, Comparable {
        public int getId();

        public Radical getRadical();

        public int getStrokeCount();
    }

    public static class RadicalVariant extends AbstractRadicalCharacter {
        public final String text;

        public final int strokeCount;

        public final boolean supplementary;

        public Radical radical;

        private final Typeface typeface;

        @Override
        public int getId() {
            // Supplementary variants get an ID offset by 214 (radical ID 85 gives 299). Other
            // variants share the radical's ID, so equals tells them apart only by text.
            return supplementary ? (radical.getId() + 214) : radical.getId();
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public int getResidualStrokes() {
            return radical.getResidualStrokes();
        }

        @Override
        public Radical getRadical() {
            return radical;
        }

        @Override
        public String render(ChinesePrefs prefs) {
            return radical.render(prefs);
        }

        @Override
        public String toString() {
            return super.toString() + (supplementary ? "s" : "");
        }

        @Override
        public int getStrokeCount() {
            return strokeCount;
        }

        /**
         * Built only by parseRadicals, for supplementary variants, and by makeVariant, for the
         * others.
         */
        private RadicalVariant(String text, int strokeCount,
                               boolean supplementary, Radical radical, Typeface typeface) {
            this.text = text;
            this.strokeCount = strokeCount;
            this.supplementary = supplementary;
            this.radical = radical;
            this.typeface = typeface;
        }
    }

    public interface RenderableCharacter {
        public CharSequence render(ChinesePrefs prefs);

        public String getText();

        public int getResidualStrokes();
    }

    /**
     * Group 1 is the radical character and group 2 its stroke count. Group 3 holds the readings,
     * directly after the count. After one skipped field, group 4 is the definition and group 5 the
     * additional strokes. After a second skipped, possibly empty field come optional groups 6 and
     * 7, the supplementary variant and its strokes. Groups 8 to 15 are up to four unseparated
     * variant and stroke-count pairs, making 15 groups in all.
     */
    private static final Pattern LINE_PATTERN =
            Pattern
                    .compile(
                            "^(\\D)(\\d+)([a-z1-4, ]+)\\t[^\\t]+\\t([^\\t]+)\\t(\\d+)\\t[^\\t]*\\t"
                                    + "(?:(.)(\\d+))?\\t"
                                    + "(?:(\\D)(\\d+))?(?:(\\D)(\\d+))?(?:(\\D)(\\d+))?(?:(\\D)(\\d+))?$");

    private final Context context;

    private final Dictionary language;

    public final List<Radical> radicals;

    private final FontProvider typefaces;

    private final FontProvider fallbackTypefaces;

    private final File file;

    private final SQLiteOpenHelper helper;

    private RadicalsDatabase(List<Radical> radicals, FontProvider typefaces,
                             FontProvider fallbackTypefaces, File file, Dictionary language, Context context) {
        // The context returned by AppUtils.getApplicationContextSafe is kept and used for the
        // helper and for deleteFileOnError.
        this.context = AppUtils.getApplicationContextSafe(context);
        this.radicals = radicals;
        this.typefaces = typefaces;
        this.fallbackTypefaces = fallbackTypefaces;
        this.language = language;
        this.file = file;
        // The helper is built only for an existing file. SQLiteOpenHelper calls onCreate for a
        // stored version of 0, which throws here, so such a file never opens. An older version
        // only logs in onUpgrade.
        if (!file.exists()) {
            throw new IllegalStateException("radicals db file does not exist");
        }
        this.helper = new SQLiteOpenHelper(this.context, file.getPath(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                AppLog.info(TAG, "radicalsDb:onCreate()");
                throw new IllegalStateException("radicals.db creation not yet supported here");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
                AppLog.info(TAG, "radicalsDb:onUpgrade(" + i + "," + i1 + ")");
            }
        };
    }

    /**
     * Buckets by the character's own stroke count. The TreeSet orders entries with compareRadicals
     * and drops any that compare equal to one already present.
     */
    private static void addToRadicalIndex(RadicalCharacter radical,
                                          SparseArray<SortedSet<RadicalCharacter>> radicalIndex) {
        final int strokeCount = radical.getStrokeCount();
        //find proper strokeCount in sparseArray
        SortedSet<RadicalCharacter> strokeCountVariants = radicalIndex.get(strokeCount);
        if (strokeCountVariants == null) {
            strokeCountVariants = new TreeSet<RadicalCharacter>();
            radicalIndex.append(strokeCount, strokeCountVariants);
        }
        strokeCountVariants.add(radical);
    }

    /**
     * Reads the character, its additional stroke count and the pinyin column for Mandarin
     * (jyutping otherwise). Rows are ordered by stroke count, then rowid. The limited set adds
     * "flags >= 8". The caller must close the cursor.
     */
    private Cursor queryRadicalChars(int radicalId, boolean limitedSet, SQLiteDatabase db) {
        String selection = "radical_id=?";
        if (limitedSet) {
            selection += " AND flags >= 8";
        }
        return db.query("radical_stroke_counts",
                //the columns: Chinese Char, Add Stroke Count, Jyutping / Pinyin
                new String[]{"hanzi", "add_stroke_count",
                        language.getLanguage() == Language.CMN ? "pinyin" : "jyutping",},
                selection, new String[]{String.valueOf(radicalId)}, null, null, "add_stroke_count, " +
                        "rowid");
    }

    private static RadicalVariant makeVariant(String variantString, int strokeCount,
                                              Radical radical,
                                              FontProvider fontProvider
    ) {
        final String variantChar;
        // A single code point uses the given stroke count. Otherwise, for example "X12", the first
        // code point becomes the text and "12" its stroke count. Null is returned when no font
        // resolves the character.
        if (TextHelper.codePointCount(variantString) == 1) {
            variantChar = variantString;
        } else {
            // the variant character is followed by its own stroke count
            final int codepoint = variantString.codePointAt(0);
            variantChar = TextHelper.codePointToString(codepoint);
            strokeCount = Integer.parseInt(variantString.substring(Character.charCount(codepoint)));
        }
        AtomicReference<Typeface> typefaceRef = fontProvider.resolve(variantChar);
        return (typefaceRef == null) ? null : new RadicalVariant(variantChar, strokeCount, false, radical, typefaceRef.get());
    }

    /**
     * Loads the radicals from the plugin's radicals text file, or returns null if the plugin's
     * files are not available.
     */
    public static RadicalsDatabase load(GalnorelPlugin plugin, Context context) {
        // Null only when the plugin files or galnorel.db are absent; a missing radicals text file is
        // not checked and ends as IllegalStateException.
        final GalnorelFiles source = plugin.getSource(StorageManager.getInstance(context));
        if (source == null) {
            return null;
        }
        if (!source.getGalnorelDbFile().exists()) {
            return null;
        }
        System.currentTimeMillis();
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = new FileInputStream(source.getRadicalsTextFile());
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return parseRadicals(reader, source.getGalnorelDbFile(), plugin.getZhLanguage(), context);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read radicals", e);
        } finally {
            // Closing the reader also closes the wrapped stream. The stream is closed directly
            // only when the reader was never built.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    AppLog.debugWithException(TAG, "Unable to close stream", io);
                }
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException io) {
                    AppLog.debugWithException(TAG, "Unable to close stream", io);
                }
            }
        }
    }

    private static RadicalsDatabase parseRadicals(BufferedReader reader, File dbFile,
                                                  Dictionary language, Context context) throws
            IOException {
        final List<Radical> radicals = new ArrayList<>();
        // This provider decides which radicals and variants are kept. A character it cannot
        // resolve is dropped.
        FontProvider typefaces = FontLoader.forContext(context);
        String line;
        // One matcher is reused and reset for each line.
        final Matcher matcher = LINE_PATTERN.matcher("");
        // The counter advances for every line, including unmatched and skipped ones, so a
        // radical's ID is its 1-based line position in the file.
        for (int lineNumber = 0; (line = reader.readLine()) != null; ) {
            lineNumber++;
            matcher.reset(line);
            if (!matcher.matches()) {
                AppLog.warning(TAG, "Unable to parse line: " + line);
                continue;
            }
            int g = 1;
            final String character = matcher.group(g++);
            final int strokeCount = Integer.parseInt(matcher.group(g++));
            // Splits on a comma with an optional single space, so "shui3, shui4" gives two
            // readings.
            final List<String> readings = Arrays.asList(matcher.group(g++).split(",\\s?"));
            final String definition = matcher.group(g++);
            int additionalStrokes = Integer.parseInt(matcher.group(g++));
            final String variant1 = matcher.group(g++);
            final String variant1StrokeCount = matcher.group(g++);

            // The halving uses integer division, so 7 becomes 3. It happens even if the
            // supplementary variant is later dropped for lack of a font.
            if (!TextHelper.isBlank(variant1)) {
                // halved when a supplementary variant is present
                additionalStrokes /= 2;
            }

            final AtomicReference<Typeface> typefaceRef = typefaces.resolve(character);
            // A radical without a font is skipped along with all of its variants, and its line
            // position is left unused as an ID.
            if (typefaceRef == null) {
                AppLog.warning(TAG, "ignoring kText because no typeface support: " + character);
                continue;
            }

            final List<RadicalVariant> variants = new ArrayList<>();

            final Radical radical = new Radical(lineNumber, character, strokeCount, variants, readings, additionalStrokes, definition, typefaceRef.get());

            // Groups 6 and 7 match together, so a non-null variant always has a stroke-count
            // string.
            if (variant1 != null) {
                final int sStrokeCount = Integer.parseInt(variant1StrokeCount);
                // This exception is not an IOException, so it aborts the whole load rather than
                // skipping the line.
                if (sStrokeCount <= 0) {
                    throw new IllegalStateException("Invalid stroke count (" + variant1StrokeCount +
                            "): " + line);
                }
                final AtomicReference<Typeface> variantRef = typefaces.resolve(variant1);
                if (variantRef == null) {
                    AppLog.warning(TAG, "ignoring sRadical because no typeface support: " +
                            variant1);
                    // Only the unrenderable supplementary variant is left out; the radical stays.
                } else {
                    variants.add(new RadicalVariant(variant1, sStrokeCount, true, radical, variantRef.get
                            ()));
                }
            }

            // Walks groups 8 to 15 in pairs and stops at the first absent pair.
            for (int x = 8; x <= matcher.groupCount(); ) {
                final String variantString = (matcher.group(x++));
                if (TextHelper.isBlank(variantString)) {
                    break;
                }
                final String variantStrokeCount = (matcher.group(x++));
                // Variants written as this one character are never added. Their stroke-count group
                // has already been consumed, so the walk stays aligned.
                if ("\u7f52".equals(variantString)) {
                    continue;
                }
                final RadicalVariant variant = makeVariant(variantString, Integer.parseInt(variantStrokeCount), radical, typefaces);
                if (variant != null) {
                    variants.add(variant);
                }
            }
            radicals.add(radical);
        }
        // Built only after parsing and stored for getFallbackTypefaces. It combines the language
        // loader's typeface with FontLoader.getObscureTypeface.
        FontProvider fallbackTypefaces = FontLoader.fromTypefaces(FontLoader.getInstance(language.createLoader(context)).getTypeface(), FontLoader.getObscureTypeface(context));
        return new RadicalsDatabase(radicals, typefaces, fallbackTypefaces, dbFile, language, context);
    }

    /**
     * Static, so the open-failure state is shared across every instance in the process.
     * failureCount only grows, which caps recoveries at three per process.
     */
    private static Exception lastError;
    private static int failureCount;

    /**
     * Returns null when opening fails for any reason other than corruption or a disk I/O error,
     * after three earlier recoveries, or when deleteFileOnError declines. Otherwise it counts the
     * attempt, deletes the file and tries to open once more. If that second attempt fails, it is
     * logged and null is returned.
     */
    private SQLiteDatabase openReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
        } catch (final Exception e) {
            lastError = e;
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.RADICALS, "getReadableDbError", e);
            if (failureCount >= 3) {
                return null;
            }
            if (!(e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteDiskIOException)) {
                return null;
            }
            ++failureCount;
            if (!AppContext.deleteFileOnError(file, e, context)) {
                return null;
            }
            try {
                db = helper.getReadableDatabase();
                AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.RADICALS, "dbRecreated", e);
            } catch (final Exception secondException) {
                lastError = secondException;
                AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.RADICALS, "getReadableDbSecondTryError",
                        secondException);
            }
        }
        return db;
    }

    public void close() {
        helper.close();
    }

    public interface StringFilter {
        public boolean accepts(String value);
    }

    /**
     * Main radicals are always indexed, while variants pass through the filter. A radical with 4
     * strokes and a variant with 3 land in buckets 4 and 3.
     */
    public SparseArray<SortedSet<RadicalCharacter>> getStrokeIndex(
            StringFilter radicalFilter) {
        // populate stroke count index
        SparseArray<SortedSet<RadicalCharacter>> radicalIndex = new SparseArray<>();
        //go through each main Radical
        for (Radical r : radicals) {
            //add character itself
            addToRadicalIndex(r, radicalIndex);
            //go through each radical variant
            for (RadicalVariant v : r.variants) {
                if (!radicalFilter.accepts(v.text)) {
                    continue;
                }
                addToRadicalIndex(v, radicalIndex);
            }
        }
        return radicalIndex;
    }

    /**
     * A character found under a radical, paired with the syllable used to render its reading. The
     * syllable must never be null.
     */
    private static class PhoneticEntry implements RenderableCharacter {
        private final String text;
        private final Syllable syllable;

        @Override
        public CharSequence render(ChinesePrefs prefs) {
            final PhoneticType phoneticType = prefs.getPhoneticType();
            final Typeface phoneticTypeface = phoneticType.getTypeface(prefs.getContext());
            // Tone colors are applied only under the PHONETIC coloring strategy.
            ToneColors colors = prefs.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC ? prefs.getColorScheme() : null;
            return Pinyin.styleText(syllable, phoneticType, phoneticTypeface, colors);
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public int getResidualStrokes() {
            return syllable.getNumber();
        }

        private PhoneticEntry(String text, Syllable syllable) {
            if (syllable == null) {
                throw new NullPointerException("phoneticSyllable null");
            }
            this.text = text;
            this.syllable = syllable;
        }
    }

    /**
     * Non-supplementary variants resolve to the main radical, so they return the same characters.
     * Supplementary variants query their own offset ID. Rows are grouped by additional stroke
     * count: rows (A,2), (B,2), (C,5) give key 2 with [A,B] and key 5 with [C], each list in
     * cursor order.
     */
    public SparseArray<List<PhoneticEntry>> findCharsForRadical(RadicalCharacter c) {
        if (c instanceof RadicalVariant && !((RadicalVariant) c).supplementary) {
            // We always resolve to the main radical
            c = c.getRadical();
        }
        // Null when the database cannot be opened. It is left open through the helper until
        // close.
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            AnalyticsFacade.logLegacyEvent("radicalsDbNull");
            return null;
        }

        final SparseArray<List<PhoneticEntry>> charsByResidualStrokes = new SparseArray<>();

        int radicalId = c.getId();
        Cursor cursor = queryRadicalChars(radicalId, true, db);
        try {
            // The empty cursor is closed before being replaced, because the finally block closes
            // only the cursor in use at that point.
            if (cursor.getCount() == 0) {
                cursor.close();
                //fast match with no results, get all rather than nothing
                cursor = queryRadicalChars(radicalId, false, db);
            }
            while (cursor.moveToNext()) {
                final String char_ = cursor.getString(0);
                int resData = cursor.getInt(1);
                String phonetic = cursor.getString(2);

                Syllable syllable = language.findSyllable(phonetic);
                if (syllable == null) {
                    // report unknown readings, except for \u5463
                    if (!AppUtils.equalsNullSafe(char_, "\u5463")) {
                        // The event name depends on whether the raw reading contains a space.
                        AnalyticsFacade.event(phonetic != null && phonetic.contains(" ")
                                        ? "multiSyllablePhoneticInSingleRadicalChars"
                                        : "unknownPhoneticInSingleRadicalChars", null)
                                .params().put("hanzi", char_).put("rawPhonetic", phonetic).send();
                    }
                    // If this parse also yields null, the PhoneticEntry constructor below throws
                    // NullPointerException.
                    final Syllable phoneticSyllable =
                            Pinyin.parseWithCode(phonetic, char_, language.getLanguage());
                    syllable = phoneticSyllable;
                }

                final List<PhoneticEntry> charsWithResStroke = charsByResidualStrokes.get(resData);
                if (charsWithResStroke == null) {
                    final List<PhoneticEntry> charsWithResStroke0 = new ArrayList<PhoneticEntry>();
                    charsByResidualStrokes.append(resData, charsWithResStroke0);
                    charsWithResStroke0.add(new PhoneticEntry(char_, syllable));
                } else {
                    charsWithResStroke.add(new PhoneticEntry(char_, syllable));
                }
            }
        } finally {
            cursor.close();
        }
        return charsByResidualStrokes;
    }

    /**
     * Equality needs both the same text and the same ID. hashCode uses text alone, which stays
     * consistent because equal objects share their text.
     */
    private abstract static class AbstractRadicalCharacter implements RadicalCharacter {

        @Override
        public int compareTo(Object another) {
            // An argument that is not a RadicalCharacter fails the cast with ClassCastException.
            return compareRadicals((RadicalCharacter) another);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RadicalCharacter)) {
                return false;
            }
            RadicalCharacter other = (RadicalCharacter) o;
            if (!this.getText().equals(other.getText())) {
                return false;
            }
            return this.getId() == other.getId();
        }

        @Override
        public int hashCode() {
            return this.getText().hashCode();
        }

        /**
         * Orders by stroke count ascending, then by the owning radical's additional strokes
         * descending, then by radical ID, then by text. For two 3-stroke characters whose radicals
         * have 2 and 5 additional strokes, the one under the radical with 5 sorts first. The
         * result is 0 only when all four keys are equal.
         */
        public int compareRadicals(RadicalCharacter another) {
            final int strokeCountComp = this.getStrokeCount() - another.getStrokeCount();
            if (strokeCountComp != 0) {
                return strokeCountComp;
            }
            final int addStrokeComp = another.getRadical().additionalStrokes -
                    this.getRadical().additionalStrokes;
            if (addStrokeComp != 0) {
                return addStrokeComp;
            }
            final int indexComparison = this.getRadical().getId() - another.getRadical().getId();
            if (indexComparison != 0) {
                return indexComparison;
            }
            return this.getText().compareTo(another.getText());
        }

        @Override
        public String toString() {
            return getText() + "{" + getResidualStrokes() + "}";
        }
    }

    public FontProvider getFallbackTypefaces() {
        return fallbackTypefaces;
    }

    public FontProvider getTypefaces() {
        return typefaces;
    }
}
