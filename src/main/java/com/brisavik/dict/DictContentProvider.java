/*
 * Exposes dictionary lookups, search suggestions, word tag details and user or core vocabulary
 * lists to other apps through content URIs, and lets known callers add and remove user taggings.
 * Each request is routed by the code that uriMatcher assigns to its URI. Language contexts are
 * bound on demand by getLangContext and cached in langContexts, a map shared with autoUnbinder and
 * guarded by its own lock. query and insert cancel the pending unbind when they start and post it
 * again for sixty seconds later when they finish, so idle contexts are released after a quiet
 * minute. Failures go through handleQueryError, and query first retries once when shouldRetryQuery
 * allows it.
 */
package com.brisavik.dict;

import com.lannora.dictroid.R;
import search.BaseQuery;
import search.SearchQuery;
import search.Tag;
import search.TagUtils;

import app.stream.EntryStream;

import app.lookup.LookupItem;

import app.dict.words.Word;
import app.dict.words.WordItem;
import app.dict.words.WordOps;

import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;

import app.tags.BaseUserWords;
import app.tags.CoreVocab;
import app.tags.EntryItem;
import app.tags.RangeTag;
import app.tags.TagManager;
import app.tags.UserWordStore;
import app.tags.WordTag;

import app.search.AnkiCollection;
import search.LanguageHandler;

import app.core.AppBase;
import app.core.ChineseLanguage;
import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.Dictionary;
import app.core.DictionarySource;
import app.core.PluginDictionary;

import app.dict.entry.ListItem;
import app.dict.hanzi.WordEntry;

import app.dict.DictSession;
import app.dict.DictUtils;

import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.dict.entry.Meaning;

import app.analytics.AnalyticsFacade;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.lannora.dictroid.dict.DictException;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;

import java.io.Serializable;
import android.database.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The platform creates this provider and calls onCreate first, and onCreate must set uriMatcher,
 * because query, insert, delete and getType all match against it.
 */
public class DictContentProvider extends ContentProvider {

    private static final String TAG = DictContentProvider.class.getSimpleName();

    /**
     * Column order for suggestion cursors: row id, first line, second line and intent data. The
     * rows built in buildSuggestCursor and querySuggest are four-element arrays in this same
     * order.
     */
    private static final String[] suggestProjection;

    static {
        List<String> tempList = new ArrayList<String>();
        tempList.add(BaseColumns._ID);
        tempList.add(SearchManager.SUGGEST_COLUMN_TEXT_1);
        tempList.add(SearchManager.SUGGEST_COLUMN_TEXT_2);
        tempList.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        suggestProjection = tempList.toArray(new String[]{});
    }

    /**
     * Base columns for the search_start cursor of match code 3. Arrays.asList gives a fixed-size
     * list, so queryWordAt copies it into an ArrayList before it appends the starred_id column.
     */
    private static final List wordProjection;

    static {
        List<String> tempList = new ArrayList<>();
        tempList.add("_id");
        tempList.add("key1");
        tempList.add("key2");
        tempList.add("key3");
        tempList.add("value");
        wordProjection = Arrays.asList(tempList.toArray(new String[]{}));
    }

    /**
     * Base columns for the search_start cursor of match code 4. queryWordAt copies this list as
     * well and appends four tag columns after the description.
     */
    private static final List tradWordProjection;

    static {
        List<String> tempList = new ArrayList<>();
        tempList.add("_id");
        tempList.add("trad");
        tempList.add("simp");
        tempList.add("phonetic");
        tempList.add("description");
        tradWordProjection = Arrays.asList(tempList.toArray(new String[]{}));
    }

    /**
     * Assigned in onCreate; if building the matcher throws, it stays null and onCreate reports
     * failure.
     */
    private UriMatcher uriMatcher;

    /**
     * One bound handle per language, reused across queries. Query threads and autoUnbinder on the
     * main thread both touch this map, so every access locks on the map itself. Handles leave it
     * only through autoUnbinder, which releases them all, or through getLangContext when it finds
     * a destroyed one.
     */
    private final Map<Language, AppContext.LangContextHandle> langContexts = new
            HashMap<>();

    /**
     * Posted on the main handler sixty seconds after each query or insert and removed when the
     * next one starts, so it fires only after a full minute with no such request. It releases
     * every cached handle and empties the map; the next request binds again through
     * getLangContext.
     */
    private final Runnable autoUnbinder = new Runnable() {
        @Override
        public void run() {
            // When the debug flag blocks unbinding, the handles stay bound and nothing reposts
            // this runnable until the next query or insert finishes.
            if (isUnbindingPrevented(getContext())) {
                FileLog.warning(TAG, "Preventing provider from auto-unbinding: see debug settings");
            } else {
                FileLog.info(TAG, "Been a while since last query so unbinding...");
                synchronized(langContexts) {
                    for(AppContext.LangContextHandle langContextHandle : langContexts.values()) {
                        FileLog.info(TAG, "unbinding: " + langContextHandle.getLangContextValue()
                                .getLanguage() + " context");
                        langContextHandle.release();
                    }
                    langContexts.clear();
                }
                AppUtils.getMainHandler().removeCallbacks(autoUnbinder);
            }
        }
    };

    /**
     * Authority is the package name plus ".provider", and each star matches exactly one path
     * segment. For example "hanping/<lang>/tag/user/<name>" has five segments and maps to code 8,
     * and insertWord and delete count segments to tell this form from the four-segment
     * "hanping/<lang>/tag/user".
     */
    private UriMatcher buildUriMatcher(Context context) {
        // Build and return a UriMatcher that catches all different types of URIs
        // supported by this provider
        final String authority = context.getPackageName() + ".provider";
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The bare suggestion path and the path followed by the typed text share code 0;
        // queryInternal returns a null cursor for the bare form because it carries no query text.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
        matcher.addURI(authority, "dictroid/*/word/*", 1);
        matcher.addURI(authority, "dictroid/*/dict", 2);
        matcher.addURI(authority, "dictroid/*/search_start", 3);
        matcher.addURI(authority, "hanping/*/search_start", 4);

        // Code 9 returns only tag details for one word, while codes 1, 3 and 4 return the word and
        // its definition.
        matcher.addURI(authority, "hanping/*/word/*", 9);
        matcher.addURI(authority, "hanping/*/tag/core/*", 7);
        matcher.addURI(authority, "hanping/*/tag/user", 8);
        // Both user-tag forms share code 8; delete acts only on the form with a trailing list
        // name.
        matcher.addURI(authority, "hanping/*/tag/user/*", 8);
        matcher.addURI(authority, "hanping/*/dicts", 10);

        return matcher;
    }

    /**
     * Turns a loaded stream into one suggestion row per entry, with the row index as the id. If
     * any entry is not a ListItem, the whole result is dropped and null is returned, even if
     * earlier rows were already added. The finally closes the stream on every path, including the
     * early returns.
     */
    private MatrixCursor buildSuggestCursor(final EntryStream entryStream) {
        if (entryStream == null) {
            return null;
        }
        try {
            final MatrixCursor cursor = new MatrixCursor(suggestProjection);

            final ChinesePrefs prefs = ChinesePrefs.getInstance(getContext());
            final ChinesePrefs.HanziType hanziType = prefs.getHanziType();
            final PhoneticType phoneticType = prefs.getPhoneticType();

            for (int i = 0; i < entryStream.size(); i++) {
                final Entry entry = entryStream.getEntry(i);
                if (!(entry instanceof ListItem)) {
                    return null;
                }
                final ListItem r = (ListItem) entry;
                final Word word = r.getWord();

                // The first text line is the word as WordOps renders it for the preferred hanzi
                // type, followed by a space and the phonetic text when that text is not blank; for
                // a word rendered "X" with phonetic "Y" it reads "X Y", and with blank phonetic
                // just "X".
                String wordPart = WordOps.romanize(word, hanziType);
                final String phoneticStr = PhoneticUtils.toText(word.getPhonetic(),
                        phoneticType);
                if (!TextHelper.isBlank(phoneticStr)) {
                    wordPart += " " + phoneticStr;
                }

                // Intent data is filled only for DictionaryEntry rows: the dictionary URI of the
                // entry with its id appended. Any other entry gets a null in that column.
                Uri uri = null;
                if (entry instanceof DictionaryEntry) {
                    DictionaryEntry dictEntry = (DictionaryEntry) entry;
                    uri = UriBuilder.appendId(DictUtils.getUri(entry), dictEntry.getId());
                }
                cursor.addRow(new Object[]{i, wordPart,
                        r.getMeaningText(false), uri == null ?
                        null : uri.toString(),});
            }
            return cursor;
        } finally {
            entryStream.close();
        }
    }

    /**
     * Collects the distinct names of the core tags applied to the item, comma-separated.
     * Returns null when no tag lookup is available.
     */
    private static String joinTaggingNames(LookupItem entry,
                                           CoreVocab tagLookup) {
        if (tagLookup == null) {
            return null;
        }
        // An empty tag set returns "" rather than null, so callers can tell "no tags" apart from
        // "no lookup available".
        final Set<RangeTag> taggings = tagLookup.findWordsFor(entry);
        if (taggings.isEmpty()) {
            return "";
        }

        // The set keeps each display name once, in the order the taggings are iterated; taggings
        // named A, B and A give "A,B".
        Set<String> names = new HashSet<>();
        StringBuilder builder = new StringBuilder();
        for (RangeTag tag : taggings) {
            String tagName = tag.getDisplayName();
            if (names.add(tagName)) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(tagName);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the debug flag "preventProviderUnbinding", false when unset; setUnbindingPrevented
     * writes the same key.
     */
    public static boolean isUnbindingPrevented(Context context) {
        return AppPreferences.getInstance(context).getBoolean(
                "preventProviderUnbinding", false);
    }

    /**
     * Searches in the language tied to the installed package. Search errors are reported without
     * being rethrown, so the suggestion UI receives null instead of an exception.
     */
    private Cursor querySuggest(final String queryStr) {
        // Blank text yields null, not an empty cursor.
        if (TextHelper.isBlank(queryStr)) {
            return null;
        }
        Context context = getContext();
        Language language = Language.forPackage(context);
        ChineseLanguage chineseLang = ChineseLanguage.getInstance(language);
        SearchQuery query = new SearchQuery(queryStr, true, chineseLang, language);
        EntryStream results;
        try {
            // runSearch returns null when no context can be bound, no stream is created or loading
            // failed without being cancelled; each of these yields null here.
            results = runSearch(query);
        } catch (Exception e) {
            handleQueryError(e, queryStr, false, context);
            return null;
        }
        if (results == null) {
            return null;
        }

        try {
            // With no results, short Latin input gets a hint row: fewer than three characters and
            // no hanzi. For "ni" the row is id 0, the "maybe incomplete" text and "ni...". Any
            // other input gets an empty cursor with the suggestion columns.
            if (results.size() == 0) {
                final MatrixCursor cursor = new MatrixCursor(suggestProjection);
                if (!ChineseText.containsHanzi(queryStr) && queryStr.length() < 3) {
                    cursor.addRow(new Object[]{0, context.getString(R.string
                            .text_maybe_incomplete), queryStr + "...", null});
                }
                return cursor;
            }

            // buildSuggestCursor closes the stream itself, and the finally here closes it again on
            // every path.
            return buildSuggestCursor(results);
        } finally {
            results.close();
        }
    }

    /**
     * Returns null for languages that are not Chinese variants. A cached handle is reused unless
     * its value reports being destroyed; in that case it is removed and released, and a new one is
     * requested with the 10000L argument. A failed request is reported and returns null without
     * caching anything. The returned value is cast to DictionarySource.
     */
    private DictionarySource getLangContext(Language language) {
        if (!language.isChineseVariant()) {
            FileLog.info(TAG, "non-Chinese langCode: " + language);
            return null;
        }
        synchronized (langContexts) {
            AppContext.LangContextHandle langContext = langContexts.get(language);
            if (langContext != null && langContext.getLangContextValue().isDestroyed()) {
                FileLog.info(TAG, "removing langContext that has already been destroyed");
                langContexts.remove(language);
                langContext.release();
                langContext = null;
            }
            if (langContext == null) {
                langContext = AppContext.requestLangContext(language, 10000L,
                        getContext());
                if (langContext == null) {
                    AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.SYSTEM,
                            "providerRequestLangContextNull", language.getLowerName());
                    return null;
                }
            }
            // The handle is put back even when it came from the map, so both the reused and the
            // new path leave it cached under this language.
            langContexts.put(language, langContext);
            return (DictionarySource) langContext.getLangContextValue();
        }
    }

    /**
     * Resolves the language from the URI and accepts it only when its file info is a Dictionary.
     * insert and delete use this and do not bind a context through langContexts.
     */
    private Dictionary getChineseLang(Uri uri) {
        Language language = Language.fromUri(uri);
        if (language == null) {
            FileLog.info(TAG, "could not get lang code from uri: " + uri);
            return null;
        }
        LanguageHandler fileInfo = language.getFileInfo();
        if (!(fileInfo instanceof Dictionary)) {
            FileLog.info(TAG, "not a zh lang: " + uri);
            return null;
        }
        return (Dictionary) fileInfo;
    }

    /**
     * A DictException is unwrapped to its cause, and its dict container is kept so the report can
     * name the dictionary. A message equal to "no langContexts", ignoring case, shows a toast and
     * a log warning instead of an analytics report; every other error is reported with the query
     * text when one is given.
     */
    private static void handleQueryError(Throwable throwable, String queryStr,
                                          boolean rethrow, Context context) {
        DictSession dictContainer = null;
        if (throwable instanceof DictException) {
            DictException exception = (DictException) throwable;
            dictContainer = exception.dictContainer;
            throwable = throwable.getCause();
        }
        String message = throwable == null ? null : throwable.getMessage();
        if (message != null && message.equalsIgnoreCase("no langContexts")) {
            Toaster.showResToast(context, R.string.no_dictionary_selected);
            FileLog.warningWithException(TAG, queryStr, throwable);
        } else {
            AnalyticsFacade.ReportBuilder diagnosticBuilder =
                    AnalyticsFacade.errorBuilder("providerQuery", throwable)
                    .withDefaults();
            if (dictContainer != null) {
                diagnosticBuilder.putString("dict", dictContainer.getInfo().toString());
            }
            if (queryStr != null) {
                diagnosticBuilder.putString("queryStr", queryStr);
            }
            diagnosticBuilder.report();
        }

        // query and insert pass true, so the caller receives the error: RuntimeExceptions as they
        // are, and anything else wrapped in a RuntimeException. querySuggest passes false and
        // returns null.
        if (rethrow) {
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Accepts only two match codes and returns null for all others. The word comes from three keys
     * in the values, and the key names depend on the legacy flag. If the language context has user
     * words, the dictionary match replaces the word and supplies its meaning. The tagging is
     * stored in the user word store, and the result is the URI with the new id appended, or null
     * on any failure.
     */
    private Uri insertWord(Uri uri, ContentValues values) {
        int matchCode = uriMatcher.match(uri);
        if (matchCode != 6 && matchCode != 8) {
            FileLog.info(TAG, "insert uri not supported: " + uri);
            return null;
        }
        Dictionary fileLang = getChineseLang(uri);
        if (fileLang == null) {
            return null;
        }

        boolean legacy = matchCode == 6;

        Language language = fileLang.getLanguage();
        Word word = fileLang.buildEntry(
                values.getAsString(legacy ? "key1" : "trad"),
                values.getAsString(legacy ? "key2" : "simp"),
                values.getAsString(legacy ? "key3" : "phonetic"));
        if (word == null) {
            return null;
        }
        Meaning meaning = null;
        // The context is looked up through AppContext directly rather than through langContexts,
        // so this step adds nothing to the cache that autoUnbinder releases.
        AnkiCollection dictionary = AppContext.getLangContext(language, getContext());
        if(dictionary != null && dictionary.getUserWords() != null) {
            WordEntry search = new WordEntry(word, (DictionarySource) dictionary);
            Entry entry = search.resolveMatch();
            word = (Word) entry.getWordKey();
            meaning = entry.getMeaning();
        }
        // The caller's description is parsed only when no dictionary meaning was found, and a
        // blank description leaves the meaning null.
        if (meaning == null) {
            String meaningText = values.getAsString(legacy ? "value" : "description");
            if (!TextHelper.isBlank(meaningText)) {
                meaning = Meaning.parse(meaningText, null);
            }
        }
        UserWordStore userWords = AppBase.getInstance().getVocabLoader().getOrCreateLang(language,
                true);
        if (userWords == null) {
            return null;
        }

        long id;
        // Five segments means a list name is given. "_starred" stars the word; other hidden names
        // are refused with -1; visible names get a custom tagging. Four segments means the word
        // goes to the automatic custom tag.
        boolean defaultTag = uri.getPathSegments().size() == 5;
        if (defaultTag) {
            String listName = uri.getLastPathSegment();
            if (TagUtils.isHidden(listName)) {
                if ("_starred".equals(listName)) {
                    id = userWords.starItem(word, meaning);
                } else {
                    FileLog.warning(TAG, "Currently only supports inserting starred tag, not: " + listName);
                    id = -1;
                }
            } else {
                id = userWords.addCustomTagging(word, meaning, listName);
            }
        } else {
            id = userWords.addAutoCustomTag(word, meaning);
        }
        // Every refusal and store failure returns a negative id, and all of them map to a null
        // result. For id 42 the result is the request URI followed by "/42".
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The calling package has to be non-null and known to AppUtils. An unknown caller is logged
     * and reported, and insert and delete then do nothing. query does not make this check.
     */
    private boolean isCallerKnown() {
        final String callingPackageName = AppUtils.getCallingPackageName(this);
        if (callingPackageName != null && AppUtils.isKnownAppPackage(callingPackageName)) {
            return true;
        } else {
            FileLog.warning(TAG, "hello: " + callingPackageName);
            AnalyticsFacade.logLegacyParams("providerCallingPackageUnknown",
                    callingPackageName);
            return false;
        }
    }

    /**
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isCallerKnown()) {
            return 0;
        }
        int matchCode = uriMatcher.match(uri);
        if (matchCode != 6 && matchCode != 8) {
            FileLog.info(TAG, "insert uri not supported: " + uri);
            return 0;
        }
        // The selection string is ignored. selectionArgs must hold exactly three keys, passed to
        // buildEntry in the same positions insert uses for traditional, simplified and phonetic.
        if (selectionArgs == null || selectionArgs.length != 3) {
            FileLog.warning(TAG, "ignoring unexpected number of args: " + Arrays.toString
                    (selectionArgs));
            return 0;
        }
        Dictionary fileLang = getChineseLang(uri);
        if (fileLang == null) {
            return 0;
        }

        Language language = fileLang.getLanguage();
        Word keys = fileLang.buildEntry(selectionArgs[0],
                selectionArgs[1], selectionArgs[2]);
        if (keys == null) {
            FileLog.warning(TAG, "Unable to create simpleWord from args: " + Arrays.toString
                    (selectionArgs));
            return 0;
        }

        UserWordStore userWords = AppBase.getInstance().getVocabLoader().getOrCreateLang(language,
                true);
        if (userWords == null) {
            return 0;
        }

        int deletions;
        // Only the five-segment form names a list to remove. A non-negative id from removeTagging
        // counts as one deletion; a negative id and the four-segment form both count as zero.
        if (uri.getPathSegments().size() == 5) {
            String listName = uri.getLastPathSegment();
            long id = userWords.removeTagging(keys, listName);
            if (id < 0) {
                FileLog.warning(TAG, "Unable to find tagging '" + listName + "' for simpleWord: " +
                        keys);
                deletions = 0;
            } else {
                FileLog.debug(TAG, "removed tagging '" + listName + "' for word: (" + id + ") " +
                        keys);
                deletions = 1;
            }
        } else {
            FileLog.warning(TAG, "unexpected number of path segments in uri: " + uri);
            deletions = 0;
        }
        return deletions;
    }

    /**
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Suggestion URIs get the platform suggestion MIME type. Single-row lookups (codes 1, 3, 4
        // and 9) get item types, list URIs (codes 2, 7, 8 and 10) get dir types, and unmatched
        // URIs get null.
        int matchCode = uriMatcher.match(uri);
        final String type;
        switch (matchCode) {
        case 0:
            type = SearchManager.SUGGEST_MIME_TYPE;
            break;
        case 1:
        case 3:
            type = "vnd.android.cursor.item/vnd.lannora.hanping.zh";
            break;
        case 2:
            type = "vnd.android.cursor.dir/vnd.lannora.hanping.zh";
            break;
        case 4:
        case 9:
            type = "vnd.android.cursor.item/vnd.brisavik.zh";
            break;
        case 7:
        case 8:
            type = "vnd.android.cursor.dir/vnd.brisavik.zh";
            break;
        case 10:
            type = "vnd.android.cursor.dir/vnd.brisavik.dict";
            break;
        default:
            type = null;
        }
        return type;
    }

    /**
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // A null URI or null values returns null before the caller check and before the unbind
        // timer is touched.
        if (uri == null || values == null) {
            return null;
        }
        if (!isCallerKnown()) {
            return null;
        }
        Uri ret;
        try {
            // The pending unbind is cancelled for the duration of the insert, and the finally
            // posts it again, so the sixty-second countdown restarts after every insert, whether
            // it succeeds or fails.
            AppUtils.getMainHandler().removeCallbacks(autoUnbinder);
            ret = insertWord(uri, values);
        } catch (Throwable tr) {
            // With rethrow set, handleQueryError reports the error and throws it to the caller;
            // the finally still reposts the unbinder.
            handleQueryError(tr, uri.toString(), true, getContext());
            return null;
        } finally {
            AppUtils.getMainHandler().postDelayed(autoUnbinder, 60 * 1000);
        }
        return ret;
    }

    /**
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // On releases below Android 12 (API level S), creating the provider may also start the
        // app's foreground service.
        FileLog.debug(TAG, "onCreate()...");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            AppForegroundService.startServiceIfTriggered(getContext());
        }
        try {
            // If building the matcher throws, the error is reported and onCreate returns false,
            // leaving uriMatcher null.
            this.uriMatcher = buildUriMatcher(getContext());
        } catch (Exception e) {
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory
                    .PROVIDER, "onCreateError", e);
            return false;
        } finally {
            FileLog.debug(TAG, "...onCreate() finished");
        }
        return true;
    }

    /**
     * Same as the variant taking a cancellation signal, without one.
     */
    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Nothing is released here; bound contexts are released only by autoUnbinder.
     */
    @Override
    public void shutdown() {
    }

    /**
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang
     * .String[])
     */
    @Override
    public int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true when any cached context reports being destroyed; each destroyed one is
     * reported, and all of them are checked before returning. It also returns true when the error
     * is an IllegalStateException mentioning an "already-closed object" or an SQLException
     * mentioning "no such table". Destroyed handles are left in the map; the retried query
     * replaces them when it calls getLangContext.
     */
    private boolean shouldRetryQuery(Throwable tr) {
        boolean shouldRetry = false;
        synchronized (langContexts) {
            boolean reportedLangContextsDestroyed = false;
            for (AppContext.LangContextHandle langContextHandle : langContexts.values()) {
                AnkiCollection langContext = langContextHandle.getLangContextValue();
                if(langContext.isDestroyed()) {
                    AnalyticsFacade.logExceptionWithDetails("queryFailedLangContextDestroyed",
                            tr, langContext.getLanguage().getLowerName());
                    reportedLangContextsDestroyed = true;
                }
            }
            if(reportedLangContextsDestroyed) {
                return true;
            }
        }
        // A null message never triggers a retry, so exceptions without text skip the string
        // checks.
        String message = tr.getMessage();
        // only these query failures are retried
        boolean querySqlFailure = message != null && ((tr instanceof IllegalStateException
                && message.contains("already-closed object")) || (tr instanceof SQLException
                && message.contains("no such table")));
        if(querySqlFailure) {
            shouldRetry = true;
        }
        if(shouldRetry) {
            AnalyticsFacade.logException("queryFailedLangContextNotDestroyed", tr);
        }
        return shouldRetry;
    }

    /**
     * Lower-cases the code with Locale.US. Both "zh" and the edition language's own lower-case
     * name map to the edition language, so "ZH" works as well; any other code, or null, gives
     * null.
     */
    private Language parseLang(String langCodeStr) {
        if (langCodeStr == null) {
            return null;
        }
        AppEdition edition = AppEdition.fromContext(getContext());
        Language editionLang = edition.getLanguage();
        langCodeStr = langCodeStr.toLowerCase(Locale.US);

        if ("zh".equals(langCodeStr)) {
            return editionLang;
        } else if(editionLang.getLowerName().equals(langCodeStr)) {
            return editionLang;
        } else {
            FileLog.warning(TAG, "lang code not supported: " + langCodeStr);
            return null;
        }
    }

    /**
     * Dispatches on the match code. An unmatched URI returns null with a warning, and each branch
     * returns null when its language, context or required parameter is missing.
     */
    private Cursor queryInternal(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder,
            final CancellationSignal cancellationSignal) {
        int matchCode = uriMatcher.match(uri);
        if (matchCode == UriMatcher.NO_MATCH) {
            FileLog.warning(TAG, "no match for uri: " + uri);
            return null;
        }
        Cursor cursor;
        switch (matchCode) {
        case 0:
            // The bare path has one segment and returns null. With typed text, as in
            // "search_suggest_query/ni hao", the last segment is the query. The context is bound
            // here first, and runSearch binds it again through the same cache.
            if (uri.getPathSegments().size() <= 1) {
                cursor = null;
            } else {
                Language language = Language.forPackage(getContext());
                DictionarySource dictContext = getLangContext(language);
                if (dictContext == null) {
                    AnalyticsFacade.logLegacyError("providerEnsureAppContextFailed");
                    cursor = null;
                } else {
                    // The text is lower-cased with Locale.US, so Latin input gives the same
                    // suggestions whatever its case and whatever the device locale.
                    String queryStr = uri.getLastPathSegment().toLowerCase(Locale.US);
                    cursor = querySuggest(queryStr);
                }
            }
            break;
        case 1:
        {
            // For "dictroid/<lang>/word/<keys>", segment 1 is the language code and the last
            // segment holds the word keys.
            String langCodeStr = uri.getPathSegments().get(1);
            Language language = parseLang(langCodeStr);
            if(language == null) {
                FileLog.warning(TAG, "Unable to get langCode for langCodeStr: " + langCodeStr);
                cursor = null;
            } else {
                String keysStr = uri.getLastPathSegment().toLowerCase(Locale.US);
                if(keysStr == null) {
                    FileLog.warning(TAG, "Unable to get keysStr for uri: " + uri);
                    cursor = null;
                } else {
                    DictionarySource dictContext = getLangContext(language);
                    if (dictContext == null) {
                        FileLog.warning(TAG, "lang context null");
                        cursor = null;
                    } else {
                        // The keys are split by TextHelper and looked up as a word. resolveMatch
                        // then replaces it with the dictionary's own word. The single row has id
                        // 1, with traditional, simplified, plain phonetic and meaning text in
                        // key1, key2, key3 and value.
                        Word word = WordOps.lookupWord(TextHelper.splitKeys(keysStr),
                                dictContext.getLang());

                        WordEntry search = new WordEntry(word, dictContext);
                        Entry wordEntry = search.resolveMatch();
                        word = (Word) wordEntry.getWordKey();
                        cursor = new MatrixCursor(new String[]{"_id", "key1", "key2", "key3",
                                "value"});
                        ((MatrixCursor) cursor).addRow(new Object[]{1, word.getTraditional(), word.getSimplified(),
                                PhoneticUtils.toPlainText(word.getPhonetic()),
                                wordEntry.getMeaningText(false)});
                    }
                }
            }
        }
        break;
        case 2:
            // The search text comes from the "search" query parameter, and a blank value returns
            // null. Each result pair holds a WordItem, reduced to its first simple word, and a
            // definition string; row ids start at 1 and rise by one per result.
            Language language = parseLang(uri.getPathSegments().get(1));
            if (language == null) {
                return null;
            } else {
                DictionarySource dictContext = getLangContext(language);
                if (dictContext == null) {
                    return null;
                } else {
                    String queryStr = DictionaryUris.getQueryValue(uri, "search");
                    if (TextHelper.isBlank(queryStr)) {
                        return null;
                    } else {
                        // The cancellation signal goes to the search, so a caller that cancels can
                        // stop a long list search.
                        List<Pair> results = dictContext.searchList(queryStr,
                                cancellationSignal);
                        cursor = new MatrixCursor(new String[]{"_id", "key1", "key2", "key3",
                                "value"});
                        if (results != null) {
                            int resultIndex = 0;
                            for (Pair result : results) {
                                Word word = WordOps.firstSimpleWord((WordItem) result.first);
                                String definition = (String) result.second;
                                resultIndex++;
                                ((MatrixCursor) cursor).addRow(new Object[]{resultIndex, word.getTraditional(),
                                        word.getSimplified(), PhoneticUtils.toPlainText
                                        (word.getPhonetic()), definition,});
                            }
                        }
                    }
                }
            }
            break;
        case 3:
            // Codes 3 and 4 run the same lookup. The flag only chooses the columns: legacy key
            // columns plus starred_id, or traditional columns plus starred, notes and custom and
            // core taggings.
            FileLog.info(TAG, "handling legacy dictroid search start uri: " + uri);
            cursor = queryWordAt(uri, true, cancellationSignal);
            break;
        case 4:
            cursor = queryWordAt(uri, false, cancellationSignal);
            break;
        case 7:
        case 8:
            // Both tag codes go to queryTags, which reads from the URI whether the tag is core or
            // user.
            cursor = queryTags(uri, projection, sortOrder, cancellationSignal);
            break;
        case 9: {
            // Returns one row of tag details for the word in the last segment, limited to the
            // projected columns; a null projection means starred, notes, custom_taggings and
            // core_taggings. No language context is bound here: tags come from the vocab loader,
            // and the language's file info is cast to Dictionary for the lookup.
            String langCodeStr = uri.getPathSegments().get(1);
            Language language2 = parseLang(langCodeStr);
            if (language2 == null) {
                FileLog.warning(TAG, "Unable to get langCode for langCodeStr: " + langCodeStr);
                cursor = null;
            } else {
                String keysStr = uri.getLastPathSegment().toLowerCase(Locale.US);
                if (keysStr == null) {
                    FileLog.warning(TAG, "Unable to get keysStr for uri: " + uri);
                    cursor = null;
                } else {
                    Word word2 = WordOps.lookupWord(TextHelper.splitKeys(keysStr),
                            (Dictionary) language2.getFileInfo());
                    TagManager manager = AppBase.getInstance().getVocabLoader();

                    List<String> selectedColumns = projection == null ? null : Arrays.asList
                            (projection);

                    List<String> columns = new ArrayList<>();
                    List<Object> values = new ArrayList<>();

                    // The user word store is consulted only when the projection is null or names
                    // starred or custom_taggings; without a store, those columns hold null.
                    if (selectedColumns == null || (selectedColumns.contains("custom_taggings")
                            || selectedColumns.contains("starred"))) {
                        UserWordStore userWords = manager.getOrCreateLang(
                                language2, true);
                        Pair taggingInfo =
                                userWords == null ? null :
                                userWords.getTagsAndNotes(word2);

                        Integer starred;
                        String tagNames;
                        if (taggingInfo == null) {
                            starred = null;
                            tagNames = null;
                        } else {
                            // The first half of the tagging info is a map keyed by tag name. The
                            // presence of "_starred" becomes the starred value through
                            // TagUtils.booleanToInt, and "_notes" maps to the notes text. The
                            // second half is joined into comma-separated custom tag names.
                            starred = TagUtils.booleanToInt(((Map)
                                    taggingInfo.first
                            ).containsKey("_starred"));
                            tagNames = TextUtils.join(",", (Iterable) taggingInfo.second);
                        }
                        if (selectedColumns == null || selectedColumns.contains("starred")) {
                            columns.add("starred");
                            values.add(starred);
                        }

                        if (selectedColumns == null || selectedColumns.contains("notes")) {
                            columns.add("notes");
                            values.add(taggingInfo == null ? null
                                    : (String) ((Map) taggingInfo.first).get("_notes"));
                        }
                        if(selectedColumns == null || selectedColumns.contains("custom_taggings")) {
                            columns.add("custom_taggings");
                            values.add(tagNames);
                        }
                    }

                    if(selectedColumns == null || selectedColumns.contains("core_taggings")) {
                        String tagNames = joinTaggingNames(word2,
                                manager.getCoreVocabForLang(language2));
                        columns.add("core_taggings");
                        values.add(tagNames);
                    }

                    // Columns and values were appended in pairs, so they line up. The cursor
                    // always has exactly one row, even when the projection names none of these
                    // columns and the row is empty.
                    MatrixCursor matrixCursor = new MatrixCursor(columns.toArray(new String[columns
                            .size()]));
                    matrixCursor.addRow(values);
                    cursor = matrixCursor;
                }
            }
            break;
        }
        // Lists the edition's plugin dictionary only when it belongs to the requested language and
        // its plugin is installed, as one row with id 1 and the dictionary URI. Otherwise the
        // cursor has the two columns and no rows.
        case 10: {
            String langCodeStr = uri.getPathSegments().get(1);
            final Language language3 = parseLang(langCodeStr);
            if (language3 == null) {
                FileLog.warning(TAG, "Unable to get langCode for langCodeStr: " + langCodeStr);
                cursor = null;
            } else {
                cursor = new MatrixCursor(new String[]{"_id", "uri"});
                final PluginDictionary dictionary = AppBase.getInstance().getEdition();

                final boolean valid;
                if(dictionary.source != language3) {
                    valid = false;
                } else if(!dictionary.isPluginInstalled(StorageManager.getInstance(getContext()))) {
                    valid = false;
                } else {
                    valid = true;
                }
                if(valid) {
                    ((MatrixCursor) cursor).addRow(new Object[] {
                        // just need a unique ID so we'll use row number
                        1, dictionary.getDictUri().toString(), });
                }
            }
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URL id for: " + uri);
        }
        return cursor;
    }

    /**
     * Searches the "text" query parameter; a blank value returns null. When searchPairs finds no
     * word and definition, the result is a cursor with the full column set and no rows. Otherwise
     * the first five values fill the base columns, and the loop fills the tag columns by name.
     */
    private Cursor queryWordAt(final Uri uri, final boolean legacyDictroidUri,
                               final CancellationSignal cancellationSignal) {
        String langCodeStr = uri.getPathSegments().get(1);
        Language language = parseLang(langCodeStr);
        if (language == null) {
            FileLog.warning(TAG, "Unable to get langCode for langCodeStr: " + langCodeStr);
            return null;
        }
        final DictionarySource dictContext = getLangContext(language);
        if (dictContext == null) {
            return null;
        } else {
            final String textStr = DictionaryUris.getQueryValue(uri, "text");
            if (TextHelper.isBlank(textStr)) {
                FileLog.warning(TAG, "Unable to get text for uri: " + uri);
                return null;
            }
            Pair pair = dictContext.searchPairs(textStr, cancellationSignal);

            // The projections are fixed-size lists, so they are copied into an ArrayList before
            // tag columns are appended.
            List<String> columns = new ArrayList<>(legacyDictroidUri ? wordProjection :
                    tradWordProjection);
            if (legacyDictroidUri) {
                columns.add("starred_id");
            } else {
                columns.add("starred");
                columns.add("notes");
                columns.add("custom_taggings");
                columns.add("core_taggings");
            }

            Cursor cursor;
            List<Object> values = new ArrayList<>();
            cursor = new MatrixCursor(columns.toArray(TextHelper.emptyArray));
            if (pair == null) {
                FileLog.warning(TAG, "Unable to get word/definition pair for start of textStr: "
                        + textStr);
            } else {
                Word word = WordOps.firstSimpleWord((WordItem) pair.first);
                String definition = (String) pair.second;
                // Five fixed values match the five base columns, so the loop below starts at the
                // first tag column.
                values.addAll(Arrays.<Serializable>asList(1, word.getTraditional(), word.getSimplified(),
                        PhoneticUtils.toPlainText
                                (word.getPhonetic()), definition));

                UserWordStore userWords = dictContext.getUserWords();
                Pair taggingInfo =
                        userWords == null ? null :
                        userWords.getTagsAndNotes(word);
                // Each pass fills the column at index values.size(), so values grows one column at
                // a time until it matches the column count. Cancellation is checked before each
                // column.
                while (values.size() < columns.size()) {
                    String column = columns.get(values.size());
                    if (cancellationSignal != null) {
                        cancellationSignal.throwIfCanceled();
                    }
                    if (column.equals("starred_id")) {
                        if (userWords == null) {
                            values.add(null);
                        } else {
                            // A negative starred id means the word is not starred and becomes
                            // null; -1 gives null, 7 gives 7.
                            long id = userWords.getStarredId(word);
                            Long starredId = id < 0 ? null : id;
                            values.add(starredId);
                        }
                    } else if (column.equals("starred")) {
                        if (taggingInfo == null) {
                            values.add(null);
                        } else {
                            boolean starred = ((Map) taggingInfo.first).containsKey("_starred");
                            values.add(TagUtils.booleanToInt(starred));
                        }
                    } else if (column.equals("notes")) {
                        if (taggingInfo == null) {
                            values.add(null);
                        } else {
                            String notesText = (String) ((Map) taggingInfo.first).get("_notes");
                            values.add(notesText);
                        }
                    } else if (column.equals("custom_taggings")) {
                        if (taggingInfo == null) {
                            values.add(null);
                        } else {
                            String tagNames = TextUtils.join(",", (Iterable) taggingInfo.second);
                            values.add(tagNames);
                        }
                    } else if (column.equals("core_taggings")) {
                        // Core taggings come from the context's vocab: null when there is no
                        // vocab, "" when the word has no core tags.
                        String tagNames = joinTaggingNames(word, dictContext.getVocab());
                        values.add(tagNames);
                    } else {
                        FileLog.warning(TAG, "Unexpected column: " + column);
                        values.add(null);
                    }
                }
                ((MatrixCursor) cursor).addRow(values);
            }
            return cursor;
        }
    }

    /**
     * The sort order becomes the tag's fragment only when the URI does not already carry one. Core
     * tags are answered by the core vocab loader or by a bound context's vocab; user tags are
     * answered by the language's user word store. A non-null cursor watches the language's
     * user-word URI.
     */
    private Cursor queryTags(Uri uri, String[] projection, String sortBy, CancellationSignal cancellationSignal) {
        Cursor cursor;
        // The user and core tag columns are added when the projection asks for them; a null
        // projection asks for all columns.
        boolean includeUser = projection == null || Arrays.asList(projection).contains("vocab_user_tags");
        boolean includeCore = projection == null || Arrays.asList(projection).contains("vocab_core_tags");
        Tag tagQuery = DictionaryUris.parseTagUri(uri);
        if (tagQuery == null) {
            FileLog.debug(TAG, "Unable to read tagQuery for uri: " + uri);
            return null;
        } else {
            if(sortBy != null && tagQuery.getFragment() == null) {
                tagQuery.setFragment(sortBy);
            }
            switch (tagQuery.getTagType()) {
            case CORE:
                CoreVocab loader = CoreVocab.getInstance
                        (AppBase.getInstance().getCoreVocab(), getContext());
                if (loader == null) {
                    return null;
                }
                EntryItem entry = loader.findTag(tagQuery.getName());
                if (entry == null) {
                    return null;
                }
                BaseUserWords vocabManager;
                BaseUserWords userVocab = null;
                // When the tag entry has no detail, the loader answers by itself and user taggings
                // are not joined. Otherwise a bound language context must supply the vocab, and
                // its user words when user tags are requested.
                if (entry.getDetail() == null) {
                    vocabManager = loader;
                } else {
                    AnkiCollection langContext = getLangContext(tagQuery.getLangCode());
                    if (langContext == null) {
                        FileLog.warning(TAG, "unable to get lang context for tag: " + entry);
                        return null;
                    }
                    vocabManager = langContext.getVocab();
                    if (vocabManager == null) {
                        return null;
                    }
                    if (includeUser) {
                        userVocab = langContext.getUserWords();
                    }
                }
                // Missing user vocab does not stop the query; the cursor is built without user
                // taggings and a warning is logged.
                if (includeUser && userVocab == null) {
                    FileLog.warning(TAG, "unable to include user taggings because user vocab " +
                            "manager unavailable: " + tagQuery);
                }
                cursor = vocabManager.queryTagged(
                        entry,
                        includeCore, userVocab, tagQuery.getFragment(), tagQuery
                                .getLimit(), tagQuery.getOffset(),
                        cancellationSignal);
                break;
            case USER:
                UserWordStore userWords = UserWordStore.getInstance(tagQuery.getLangCode(),
                        getContext());
                BaseUserWords vocab = null;
                // Core vocab is added only when requested and a context can be bound. It is
                // attached to the context's database, so the context's user words are queried.
                if (includeCore) {
                    AnkiCollection langContext = getLangContext(tagQuery.getLangCode());
                    if (langContext != null && langContext.getUserWords() != null) {
                        vocab = langContext.getVocab();
                        userWords = langContext.getUserWords();
                    }
                }
                if (userWords == null) {
                    return null;
                }
                WordTag tag = userWords.getSource(tagQuery.getName());
                if (tag == null) {
                    return null;
                }
                cursor = userWords.queryTagged(tag, includeUser, vocab, tagQuery
                                .getFragment(), tagQuery.getLimit(), tagQuery.getOffset(),
                        cancellationSignal);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported tagType: " + tagQuery
                        .getTagType());
            }
            // The cursor is tied to the language's user-word content URI, so observers re-query
            // when that URI is notified of a change.
            if (cursor != null) {
                Uri watchUri = UserWordStore.getContentUri(getContext(), tagQuery.getLangCode());
                cursor.setNotificationUri(getContext().getContentResolver(), watchUri);
            }
        }
        return cursor;
    }

    /**
     * Runs the query, cancelling the stream once it has taken longer than two seconds.
     */
    private EntryStream runSearch(BaseQuery query) {
        // Builds a stream from the bound context and loads it with a listener that cancels loading
        // once two seconds have passed. A load that fails without cancellation, or throws, closes
        // the stream and returns null. A cancelled load returns the stream with whatever it holds,
        // and the caller must close it.
        if (query == null) {
            throw new NullPointerException("query null");
        }

        DictionarySource dictContext = getLangContext(query.getLangCode());
        if (dictContext == null) {
            FileLog.warning(TAG, "lang context null");
            return null;
        }
        final EntryStream stream = dictContext.createStream(query);
        if (stream == null) {
            return null;
        }
        long finishBy = System.currentTimeMillis() + 2000L;
        EntryStream.StreamListener listener = new EntryStream.StreamListener() {
            private boolean triggered = false;

            @Override
            public boolean canContinue() {
                // The first check past the deadline asks the stream to cancel and still returns
                // true; any later check returns false. With a deadline at 2000 ms, a check at 2001
                // ms cancels and continues, and the next check stops the load.
                if (System.currentTimeMillis() > finishBy) {
                    if (triggered) {
                        FileLog.info(TAG, "Already triggered finishPrematurely() but still " +
                                "running");
                        return false;
                    } else {
                        triggered = true;
                        stream.cancelLoad();
                    }
                }
                return true;
            }

            @Override
            public void onCancelled() {
            }
        };

        try {
            // load returns false both on failure and after cancellation, so isLoadCancelled tells
            // a timed-out search, which is kept, from a failed one, which is dropped.
            if (!stream.load(listener)) {
                if (!stream.isLoadCancelled()) {
                    stream.close();
                    return null;
                }
            }
        } catch (Exception e) {
            FileLog.errorWithException(TAG, "stream run exception: " + e.getMessage(), e);
            stream.close();
            return null;
        }
        return stream;
    }

    /**
     * Writes the debug flag that autoUnbinder checks through isUnbindingPrevented.
     */
    public static void setUnbindingPrevented(boolean prevent, Context context) {
        AppPreferences.getInstance(context).edit().putBoolean(
                "preventProviderUnbinding", prevent).apply();
    }

    /**
     * Parameters come only from the URI path and query string, so a selection or selection
     * arguments are rejected. A failed query is retried once when shouldRetryQuery allows it;
     * otherwise the original error is reported and thrown to the caller. The unbinder is always
     * reposted for sixty seconds later.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder, final
                        CancellationSignal cancellationSignal) {
        if (uri == null) {
            return null;
        }
        // These checks run before the try, so the IllegalArgumentException reaches the caller
        // directly, without reporting and without touching the unbind timer.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        final long startTime = SystemClock.uptimeMillis();

        Cursor cursor;
        try {
            AppUtils.getMainHandler().removeCallbacks(autoUnbinder);
            cursor = queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                    cancellationSignal);
            return cursor;
        } catch (Throwable tr) {
            // The retry uses the same arguments. A successful retry is reported along with the
            // original exception, so recovered failures still appear in analytics.
            if (shouldRetryQuery(tr)) {
                try {
                    cursor = queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                            cancellationSignal);
                    AnalyticsFacade.logException("queryFailedButRetrySuccess", tr);
                    return cursor;
                } catch (Throwable t) {
                    FileLog.warningWithException(TAG, "query() retry failed", t);
                }
            }
            // After a failed retry or no retry, the original error is the one reported and thrown;
            // the retry's error is only logged.
            handleQueryError(tr, uri.toString(), true, getContext());
            return null;
        } finally {
            AppUtils.getMainHandler().postDelayed(autoUnbinder, 60 * 1000);
            UserPreferences prefs = UserPreferences.getInstance(getContext());
            if (prefs.isDebugSettingsEnabled()) {
                long procTime = SystemClock.uptimeMillis() - startTime;
                // Timing is logged only with debug settings enabled and only at ten milliseconds
                // or more; 9 ms is not logged, 12 ms is.
                if (procTime >= 10) {
                    FileLog.debug(TAG, "query took: " + procTime + "ms");
                }
            }
        }
    }
}
