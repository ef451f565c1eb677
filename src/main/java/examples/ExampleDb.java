/*
 * Gives read-only access to a SQLite database of example sentences for Chinese words, and groups
 * the matching sentences into one result per examples source. addExamples picks the simple words
 * of a matcher, and collectExamples queries at most 10 rows for each word through queryExamples. A
 * HitSource built for each cursor decodes every row, either from plain columns or from one encoded
 * tab-separated blob. When a sentence lacks the searched word, a prefix entry is prepended to its
 * sentence, pinyin and label; the prefix table is loaded lazily, once per instance. Each hit goes
 * to the add-on whose acceptsUri matches its uri, and each add-on's hits become one
 * ExampleResultItem.
 */
package examples;

import app.dict.words.ElementVisitor;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;

import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import app.analytics.AnalyticsFacade;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;

import crypto.CipherFactory;
import crypto.ObjectStringifier;

import app.core.Dictionary;
import app.core.DictionarySource;

import search.LanguageHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Read-only access to the examples database.
 */
public class ExampleDb extends ExamplesColumns {

    /**
     * Turns the cursor's current row into an ExampleHit; the caller moves the cursor with
     * moveToNext before each read.
     */
    private interface HitSource {
        ExampleHit read();
    }

    static final String logTag = "i";
    /**
     * The sources given at construction, in their given order; findSourceFor scans them in this
     * order, so the first source that accepts a uri wins.
     */
    private final List addOns;
    private final Context context;
    /**
     * Opens the file at dbFile's path with the manifest version; its create and upgrade callbacks
     * only report to analytics and change no schema.
     */
    private final SQLiteOpenHelper dbHelper;

    /** Prefix entries by id, loaded lazily. */
    private volatile SparseArray prefixes = null;

    /**
     * The Chinese language used to build example entries.
     */
    private final Dictionary lang;

    /**
     * Must exist when the instance is built; it is also handed to the delete-on-error path in
     * openReadableDb.
     */
    private final File dbFile;

    /**
     * Whether this is the lite edition, in which translations are hidden.
     */
    private final boolean liteVersion;

    /**
     * Decodes the encoded example rows.
     */
    private final ObjectStringifier segmenter;
    /**
     * Taken from the first add-on; it supplies the cipher key for the blob decoder.
     */
    private final ZhExamplesPlugin plugin;
    /**
     * Static, so the three-attempt cap in openReadableDb counts recreations across every instance
     * in the process; nothing here resets it.
     */
    private static int recreateAttempts = 0;
    /**
     * Static record of the most recent exception raised while opening the database, shared by all
     * instances.
     */
    private static Exception lastError = null;


    /**
     * Needs at least one add-on and an existing file, and throws otherwise; the database itself is
     * opened later, on first use through dbHelper.
     */
    private ExampleDb(final File dbFile, int version, Dictionary lang, Context context,
            ExamplesSource... addOns) {
        if (addOns.length == 0) throw new IllegalArgumentException("No addOns");
        this.context = AppUtils.getApplicationContextSafe(context);
        this.lang = lang;
        this.plugin = addOns[0].getPlugin();
        this.addOns = Arrays.asList(addOns);
        this.dbFile = dbFile;

        // Checked before the helper is built, so a missing file fails here instead of reaching the
        // helper's create path.
        if (!dbFile.exists())
            throw new IllegalStateException("db file does not exist: " + dbFile);

        dbHelper = new SQLiteOpenHelper(this.context, dbFile.getPath(), null, version) {

            // Creates no tables; it only reports an unexpected event with the path and whether the
            // file exists at that moment.
            @Override
            public void onCreate(SQLiteDatabase db) {
                // we really shouldn't be trying to create...
                AnalyticsFacade.errorReporter("exampleDbOnCreate")
                        .unexpected()
                        .putString("dbFile", dbFile.getPath())
                        .putString("dbFileAbsolute", dbFile.getAbsolutePath())
                        .putBoolean("dbFileExists", dbFile.exists())
                        .send();
            }

            // Logs the old and new versions and leaves the schema as it is.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                AnalyticsFacade.eventBuilder("generic").action("exampleDbOnUpgrade").putInt("oldVersion", oldVersion)
                        .putInt("newVersion", newVersion).send();
            }
        };

        // Used only by buildSplitRowSource to turn each encoded blob into tab-separated text.
        segmenter = CipherFactory.getConverter(this.plugin.getCipherKey());

        // In the lite edition the blob layout replaces every translation with a placeholder label
        // and skips prefixes.
        this.liteVersion = AppEdition.fromContext(context) == AppEdition.HANPING_CHINESE_DICT_LITE;
    }

    /**
     * Joins the word lookup table to the examples table on exampleIdColumn = _id, matches both the
     * traditional and simplified forms, and keeps the lookup table's rowid order.
     */
    private Cursor queryExamples(String trad, String simp, int limit, SQLiteDatabase db) {
        String query = "select " + examplesTable + ".* from " + hanziWordLookup + ", "
            + examplesTable + " where " + exampleIdColumn + " = _id and " + hanziWordLookup
            + "." + tradColumn + " = ? and " + hanziWordLookup + "." + simpColumn
            + " = ? order by " + hanziWordLookup + ".rowid";
        // A limit below 1 means no limit; for example, collectExamples passes 10, which appends "
        // limit 10".
        if (limit >= 1) query += " limit " + limit;

        // Both forms go in as bind arguments, so characters in the word need no escaping.
        return db.rawQuery(query, new String[]{trad, simp});
    }

    /**
     * Build rows from a db in which each row is stored as one encoded blob.
     *
     * @return The {@link HitSource}.
     */
    private HitSource buildSplitRowSource(final Cursor cursor, final String trad, final String simp,
            final ObjectStringifier converter) {
        // Column indexes are resolved once per cursor rather than per row; prefixIdIndex is read
        // only when a prefix is needed.
        final int idIndex = cursor.getColumnIndex("_id");
        final int prefixIdIndex = cursor.getColumnIndex(prefixIdColumn);
        final int encSentenceIndex = cursor.getColumnIndex(encSentenceColumn);

        return new HitSource() {

            @Override
            public ExampleHit read() {
                long id = cursor.getLong(idIndex);
                int prefixId;
                // The decoded text holds, in order, the traditional sentence, simplified sentence,
                // pinyin, translation and uri, separated by tabs; any fields after the fifth are
                // ignored.
                String enc = converter.convert(cursor.getBlob(encSentenceIndex));


                String cmps[] = enc.split("\t");
                // A row with fewer than five fields ends the whole collectExamples call with this
                // exception; the cursor is still closed by its finally block.
                if (cmps.length < 5)
                    throw new IllegalStateException("Unexpected number of cmps: " + cmps.length);

                String tradSentence = cmps[0], simpSentence = cmps[1], phonetic = cmps[2], label;
                // The lite branch skips the prefix step entirely, so a sentence lacking the word
                // is shown without its prefix.
                if (liteVersion) {
                    label = "<translation available in Pro version>";
                } else {
                    label = cmps[3];
                    // apply prefix logic only if we don't have an exact match
                    if (!tradSentence.contains(trad) && !trad.contains("…")
                            && !simpSentence.contains(simp)) {
                        // A search form containing an ellipsis never gets a prefix. A prefix id of
                        // 0 or less is only logged and is still looked up; an id absent from the
                        // table gives null from getPrefix, and the row stays unprefixed.
                        prefixId = cursor.getInt(prefixIdIndex);

                        if (prefixId <= 0) FileLog.warning(logTag, "Could not find search word (" + simp +
                                ") in sentence (or prefix): " + simpSentence);

                        PrefixEntry prefix = getPrefix(prefixId);
                        if (prefix != null) {
                            // The prefix word goes before the traditional sentence and the prefix
                            // sentence before the simplified one, so each form gets its own prefix
                            // text.
                            tradSentence = prefix.getWord() + tradSentence;
                            simpSentence = prefix.getSentence() + simpSentence;
                            // Commas in the prefix pinyin, with any spaces around them, become "
                            // ,": "ta1 , shuo1" turns into "ta1 ,shuo1", and then a single space
                            // joins it to the row's pinyin.
                            phonetic = prefix.getPinyin().replaceAll("\\s*,\\s*", " ,") + " " +
                                    phonetic;
                            label = prefix.getTranslation() + " " + label;
                        }
                    }
                }

                // The Word is built from the sentence forms, with prefixes applied; the fifth
                // field becomes the uri that later picks the source.
                Word entry = lang.buildEntry(tradSentence, simpSentence, phonetic);
                Uri uri = Uri.parse(cmps[4]);
                return new ExampleHit(id, entry, label, uri);
            }

        };
    }

    /**
     * This is the logic to use for the uncompressed db.
     *
     * @return The {@link HitSource}.
     */
    private HitSource buildRowSource(final Cursor cursor, final String trad, final String simp) {
        // This layout applies when encSentenceColumn is absent; labels come straight from
        // englishColumn in every edition, and no decoder is involved.
        final int idIndex = cursor.getColumnIndex("_id");
        final int tradIndex = cursor.getColumnIndex(tradColumn);
        final int simpIndex = cursor.getColumnIndex(simpColumn);
        final int phoneticIndex = cursor.getColumnIndex(phoneticColumn);
        final int englishIndex = cursor.getColumnIndex(englishColumn);
        final int prefixIdIndex = cursor.getColumnIndex(prefixIdColumn);
        final int uriIndex = cursor.getColumnIndex(externalUriColumn);

        return new HitSource() {

            @Override
            public ExampleHit read() {
                long id = cursor.getLong(idIndex);
                String tradSentence = cursor.getString(tradIndex);
                String simpSentence = cursor.getString(simpIndex);
                // Trimmed before any prefix pinyin is joined to it with a single space.
                String phonetic = cursor.getString(phoneticIndex).trim();
                String label = cursor.getString(englishIndex);

                // apply prefix logic only if we don't have an exact match
                if (!tradSentence.contains(trad) && !trad.contains("…") && !simpSentence.contains(simp)) {

                    // Follows the same prefix rules as the blob layout, including the warning for
                    // ids of 0 or less.
                    int prefixId = cursor.getInt(prefixIdIndex);

                    if (prefixId <= 0) FileLog.warning(logTag, "Could not find search word (" + simp +
                            ") in sentence (or prefix): " + simpSentence);

                    PrefixEntry prefix = getPrefix(prefixId);
                    if (prefix != null) {
                        tradSentence = prefix.getWord() + tradSentence;
                        simpSentence = prefix.getSentence() + simpSentence;
                        phonetic = prefix.getPinyin().replaceAll("\\s*,\\s*", " ,") + " " +
                                phonetic;
                        label = prefix.getTranslation() + " " + label;
                    }
                }

                Word entry = lang.buildEntry(tradSentence, simpSentence, phonetic);
                // The row's externalUriColumn value identifies which add-on owns this sentence.
                Uri uri = Uri.parse(cursor.getString(uriIndex));
                return new ExampleHit(id, entry, label, uri);
            }

        };
    }




    /**
     * Opens an {@link ExampleDb} with the specified addOns.
     *
     * @param context Our context.
     * @return The example database, or null if it is not available.
     */
    public static ExampleDb open(Context context, ExamplesSource... addOns) {
        // Returns null, meaning not available, when there are no add-ons, the plugin has no
        // directory, or the data file is missing.
        if (addOns.length == 0) return null;
        ZhExamplesPlugin plugin = addOns[0].getPlugin();
        ExamplesDirectory dir = plugin.getDirectory(
                StorageManager.getInstance(context));
        if (dir == null) return null;
        System.currentTimeMillis();
        try {
            // The language must be a Dictionary, because rows become Words through buildEntry; any
            // RuntimeException in this block, the constructor's included, is rethrown wrapped.
            LanguageHandler lang = plugin.language.getFileInfo();
            if (!(lang instanceof Dictionary))
                throw new IllegalStateException("not a zh lang: " + plugin);
            // The manifest version becomes the SQLiteOpenHelper version; a value higher than the
            // one stored in the file triggers onUpgrade, which only logs.
            int version = (dir.getManifest().getVersion());
            File dbFile = dir.getDataFile();

            // Checked here so that a missing file yields null instead of the constructor's
            // exception.
            if (!dbFile.exists()) return null;
            return create(dbFile, version, (Dictionary)lang, context, addOns);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Unable to read examples", e);
        }
    }

    private static ExampleDb create(File dbFile, int version, Dictionary lang, Context context,
            ExamplesSource... addOns) {
        return new ExampleDb(dbFile, version, lang, context, addOns);
    }

    private static boolean promoShown = false;


    /**
     * The static flag lets the dialog appear at most once per process; every later call runs
     * afterDecline at once.
     */
    public static void showPromo(int messageId, final Runnable afterShown, final Runnable afterDecline,
            Context context) {
        if (promoShown) {
            afterDecline.run();
            return;
        }

        // Set before the dialog is shown, so a dialog dismissed without either button still counts
        // as shown, and neither runnable runs in that case.
        promoShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppEdition.getShortName(context));
        builder.setIcon(AppEdition.getIconRes(context));
        // The message resource's text is inserted into confirmDlgMsg and formatted as HTML.
        builder.setMessage(TextHelper.formatResourceHtml(context, R.string.confirmDlgMsg,
                context.getString(messageId)));
        builder.setPositiveButton(R.string.confirmDlgPositiveBtn, (dialog, which) -> onPromoAccepted(afterShown, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onPromoDeclined(afterDecline, dialog, which));
        builder.show();
    }

    /**
     * Get our readable database. Can return null on some errors...
     *
     * @return a read-only database
     */
    private SQLiteDatabase openReadableDb() {
        // Returns null instead of throwing, so callers only need a null check.
        try {
            return dbHelper.getReadableDatabase();
        } catch (Exception e) {
            lastError = e;
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.EXAMPLES, "getReadableDbError", e);
            // give up after a few recreate attempts
            if (recreateAttempts >= 3) {
                return null;
            }

            // delete and recreate the database if it's corrupt
            if (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteDiskIOException) {
                // Counted before the deletion, so a failed deletion also uses up one attempt.
                recreateAttempts++;
                // Only when deleteFileOnError reports success does the helper reopen once; a
                // second failure is recorded and gives null.
                if (AppContext.deleteFileOnError(dbFile, e, context)) {
                    try {
                        SQLiteDatabase result = dbHelper.getReadableDatabase();
                        AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.EXAMPLES, "dbRecreated", e);
                        return result;
                    } catch (Exception e2) {
                        lastError = e2;
                        AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.EXAMPLES, "getReadableDbSecondTryError", e2);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private static void onPromoAccepted(Runnable afterShown, DialogInterface dialog, int which) {
        FileLog.info(logTag, "user opted to show promo message");
        afterShown.run();
    }

    private static void onPromoDeclined(Runnable afterDecline, DialogInterface dialog, int which) {
        FileLog.info(logTag, "user opted NOT to show promo message");
        afterDecline.run();
    }

    /**
     * Adds up to 10 hits for one word into dbexamples, which maps each source to an
     * insertion-ordered map of hit to the word that found it. Nothing is added when the database
     * cannot be opened or the traditional form is blank.
     */
    private void collectExamples(Word word, Map dbexamples) {
        SQLiteDatabase db = openReadableDb();
        if (db == null) {
            AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.SQLITE, "examplesDbNull");
            return;
        }

        String tradSrc = word.getTraditional();
        String simpSrc = word.getSimplified();
        if (TextHelper.isBlank(tradSrc)) return;

        Cursor cursor = queryExamples(tradSrc, simpSrc, 10, db);
        if (cursor == null) return;
        try {
            HitSource source;
            // The layout is chosen per query: getColumnIndex returns -1 when encSentenceColumn is
            // absent, which selects the plain-column reader.
            source = cursor.getColumnIndex(encSentenceColumn) < 0 ? buildRowSource(cursor, tradSrc, simpSrc) : buildSplitRowSource(cursor, tradSrc, simpSrc, segmenter);

            while (cursor.moveToNext()) {
                ExampleHit entry = source.read();
                Uri uri = entry.getUri();

                ExamplesSource addOn = findSourceFor(uri);
                // A hit whose uri no add-on accepts aborts the whole collection; the finally block
                // still closes the cursor.
                if (addOn == null)
                    throw new IllegalStateException("Unknown externalUri: " + uri);
                Map<ExampleHit, Word> examplesForAddOn = (Map)(dbexamples.get(addOn));
                if (examplesForAddOn == null) {
                    examplesForAddOn = new LinkedHashMap<ExampleHit, Word>();
                    dbexamples.put(addOn, examplesForAddOn);
                }
                // ExampleHit equality compares only the sentence Word, so when several words find
                // the same sentence, the first word keeps it.
                if (!examplesForAddOn.containsKey(entry)) examplesForAddOn.put(entry, word);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the whole prefix table into a SparseArray keyed by _id; the word is stored in the
     * traditional column and the sentence in the simplified one. Returns null when the database or
     * cursor is missing.
     */
    private SparseArray loadPrefixes() {
        SQLiteDatabase db = openReadableDb();
        if (db == null) {
            AnalyticsFacade.logLegacyEvent("examplesDbNull");
            return null;
        }

        // The prefixColumn constant serves as the table name here.
        String query = "select * from " + prefixColumn;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null) {
            AnalyticsFacade.logLegacyEvent("examplesDbPrefixCursorNull");
            return null;
        }

        try {
            SparseArray prefixes = new SparseArray();

            int idIndex = cursor.getColumnIndex("_id");
            int wordIndex = cursor.getColumnIndex(tradColumn);
            int sentIndex = cursor.getColumnIndex(simpColumn);
            int pinyinIndex = cursor.getColumnIndex(phoneticColumn);
            int engIndex = cursor.getColumnIndex(englishColumn);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                String word = cursor.getString(wordIndex);
                String sentence = cursor.getString(sentIndex);
                String pinyin = cursor.getString(pinyinIndex);
                String translation = cursor.getString(engIndex);

                prefixes.put(id, new PrefixEntry(word, sentence, pinyin, translation));
            }

            return prefixes;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null matcher adds nothing. A simple word is queried on its own. Otherwise each distinct
     * simplified form is queried in visit order, and every source that got hits yields one item.
     */
    public void addExamples(ZhMatcher matcher, List examples, DictionarySource service) {
        if (matcher == null) return;
        Word compound = WordOps.firstSimpleWord(matcher);
        Map dbexamples = new LinkedHashMap<ExamplesSource, Map<ExampleHit, Word>>();

        if (WordOps.isSimpleWord(matcher)) {
            collectExamples(compound, dbexamples);
        } else {
            WordOps.forEachSimple(matcher, new ElementVisitor() {
                private Set records = new HashSet();

                @Override
                public boolean visit(Word entry) {
                    String key = entry.getSimplified();
                    // Set.add returns false for a simplified form already seen, so the same form
                    // reached through several words is queried once.
                    if (records.add(key)) {
                        collectExamples(entry, dbexamples);
                        // The limit counts sources that have hits, not hits: with a single source,
                        // every distinct word is still queried.
                        if (dbexamples.size() >= 4) return false;
                    }
                    return true;
                }
            });
        }

        if (dbexamples.isEmpty()) return;

        Iterator it = dbexamples.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry excerpt = (Map.Entry)it.next();
            ExamplesSource source = (ExamplesSource)excerpt.getKey();
            Map examples1 = (Map)excerpt.getValue();
            // The word attached to the source's first hit, in insertion order, becomes the item's
            // headword.
            Word first = (Word)(examples1.values().iterator().next());
            ExampleResultItem item = ExampleResultItem.create(first, examples1, source, service);
            if (item != null) examples.add(item);
        }
    }

    /**
     * Double-checked lazy load: the field is read outside the lock and again inside
     * synchronized(this), so concurrent first callers load the table once. A failed load leaves it
     * null, and the next call tries again.
     */
    public PrefixEntry getPrefix(int pos) {
        if (prefixes == null) {
            synchronized (this) {
                if (prefixes == null) {
                    prefixes = loadPrefixes();
                    if (prefixes == null) return null;
                }
            }
        }

        // An id absent from the table, including 0 or a negative id, gives null.
        return (PrefixEntry)prefixes.get(pos);
    }

    /**
     * The first add-on's manifest supplies the legal notices; the TreeSet sorts them and drops
     * duplicates, and the set is empty when there is no directory or manifest.
     */
    public SortedSet getSortedTags() {
        ExamplesSource source = (ExamplesSource)addOns.get(0);
        PluginSource dir = source.getPlugin().getDirectory(
                StorageManager.getInstance(context));
        SortedSet tags = new TreeSet();
        if (dir != null) {
            PluginManifest manifest = dir.getManifest();
            if (manifest != null) tags.addAll(manifest.getLegalNotices());
        }
        return tags;
    }

    /**
     * Find the {@link ExamplesSource} in our {@link #addOns} corresponding to
     * the externalUri that uniquely identifies it.
     *
     * @param externalUri The externalUri.
     * @return The corresponding {@link ExamplesSource}.
     */
    public ExamplesSource findSourceFor(Uri externalUri) {
        // A null uri matches nothing, and so does a uri no add-on accepts.
        if (externalUri == null) return null;
        for (Object aAddOn : addOns) {
            ExamplesSource source = (ExamplesSource)aAddOn;
            if (source.acceptsUri(externalUri)) return source;
        }
        return null;
    }

    /**
     * Create an example search result for this example excerpt.
     *
     * @param uri   For identifying the {@link ExamplesSource} that provides it.
     * @return The newly created search result entry, or null.
     */
    public ExamplesItem createSearchItem(Word word, String word2, Uri uri, DictionarySource lang) {
        // Returns null at the first missing step: no uri, no source accepting it, or a source that
        // makes no entry from it.
        if (uri == null) return null;
        ExamplesSource source = findSourceFor(uri);
        if (source == null) return null;
        ExampleHit entry = source.createEntry(word, word2, uri);
        if (entry == null) return null;
        return new ExamplesEntry(entry, source, lang);
    }



}
