/*
 * Keeps one process-wide, size-bounded map of recent search queries to search URI strings and
 * persists it to a preferences file. getInstance builds the single instance. On creation it loads
 * the saved items, or, if no count was ever saved, it seeds defaults from the dictionary settings.
 * addQuery, removeQuery and clearHistory change the map and go through notifyChanged, which marks
 * the map dirty and informs listeners. save writes the whole map back only while it is dirty, as
 * "encoded key|value" strings under zero-padded index keys.
 */
package com.lannora.dictroid.framework;

import search.SearchQuery;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.ContextPrefs;
import com.lannora.dictroid.util.DataSetNotifier;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.core.ChineseLanguage;
import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.Dictionary;
import app.search.SearchLang;

public class SearchHistory extends DataSetNotifier {

    private static final String TAG = "t";

    /** Number of searches to save */
    private static final int SIZE = 200;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SearchHistory instance = null;

    private final ContextPrefs prefs;

    private final Context context;

    private final ChineseLanguage languageConfig;

    /**
     * Maps each normalized query to its search URI and is bounded by SIZE through the AppUtils
     * helper. Its iteration order decides both the slot order save writes and the order getHistory
     * returns.
     */
    private final LinkedHashMap<String, String> entries = AppUtils.createLruCache(SIZE);

    /**
     * Set whenever the map differs from what was last written; save returns early while this is
     * false and clears it after writing.
     */
    private boolean dirty = false;

    private SearchHistory(final Context context) {
        super();
        this.prefs = ContextPrefs.getInstance("history_preferences", context);
        this.context = context;
        languageConfig = AppBase.getInstance().getDictionaryInfo();
        // A missing searchCount (-1) means the history was never saved, so defaults are seeded.
        // Any saved count loads instead, including 0 after clearHistory, so a cleared history is
        // not reseeded.
        int count = prefs.getInt("searchCount", -1);
        if (count >= 0) {
            loadEntries();
        } else {
            if (entries.isEmpty())
                populateDefaults();
            // populateDefaults has already saved and cleared the flag; setting it again makes the
            // next save rewrite the seeded entries.
            dirty = true;
        }
    }

    /** Returns true if item was parsed correctly. */
    private boolean parseItem(final String item) {
        if (TextHelper.isBlank(item)) // ignore empty values
            return false;
        // Splits at the first '|', so the value may itself contain '|'. The key part is
        // URI-decoded, mirroring the Uri.encode in save.
        int sepIndex = item.indexOf('|');
        final String key, value;
        if (sepIndex < 0) {
            FileLog.error(TAG, "Malformed item: " + item);
            // A malformed item marks the history dirty, so the next save rewrites the stored list
            // without it.
            dirty = true;
            return false;
        } else {
            final String keyTemp = item.substring(0, sepIndex);
            if (TextHelper.isBlank(keyTemp)) {
                return false;
            }
            key = Uri.decode(keyTemp);
            final String valueTemp = item.substring(sepIndex + 1);
            // Values saved with the "zh" code get the current dictionary's code: the first "/zh/"
            // segment and a trailing "lang=zh" are replaced. For example, if getLangCode returned
            // "xx", ".../zh/word?lang=zh" would become ".../xx/word?lang=xx".
            if (valueTemp.contains("/zh/") || valueTemp.contains("=zh")) {
                String newTarget = languageConfig.getLangCode();
                value = valueTemp.replaceFirst("(?<=[/])zh(?=[/])", newTarget)
                        .replaceFirst("(?<=lang[=])zh$", newTarget);
            } else {
                value = valueTemp;
            }
        }
        entries.put(key, value);
        return true;
    }

    private void loadEntries() {
        // Scans every slot from 0 to SIZE-1 rather than stopping at searchCount and skips blank
        // slots. Items enter the map in slot order, the same order save wrote them.
        for (int index = 0; index < SIZE; index++) {
            String key = keyForIndex(index);
            String item = prefs.getString(key, null);
            if (TextHelper.isBlank(item))
                continue;
            parseItem(item);
        }
    }

    private void putDefinition(String headword, SearchLang language) {
        // Replaces the URI if the headword is already present.
        entries.put(
                headword,
                UriBuilder.buildSearchUri(headword, language, context).toString());
    }

    /** Returns the lower-cased key under which the query is stored, or null if it is blank. */
    private static String normalizeQuery(SearchQuery searchQuery) {
        if (searchQuery == null)
            return null;
        String query = searchQuery.getText();
        if (query.trim().length() == 0)
            return null;
        // Locale.US keeps keys independent of the device locale, and only leading whitespace is
        // removed. For example, "  Ni Hao " becomes "ni hao ".
        return TextHelper.stripLeadingWhitespace(query.toLowerCase(Locale.US));
    }

    public static SearchHistory getInstance(final Context context) {
        // Only the first call's context is used, after passing through getApplicationContextSafe;
        // later context arguments are ignored.
        if (instance == null) {
            synchronized (SearchHistory.class) {
                if (instance == null)
                    instance = new SearchHistory(
                            AppUtils.getApplicationContextSafe(context));
            }
        }
        return instance;
    }

    private static String keyForIndex(int index) {
        if (index < 0 || index >= SIZE) {
            throw new IllegalArgumentException("invalid index: " + index);
        }
        // Pads the index to three digits, e.g. 7 becomes "search007" and 42 becomes "search042";
        // indexes outside 0..SIZE-1 throw above.
        String s = "search";
        if (index < 100) {
            s += '0';
            if (index < 10) {
                s += '0';
            }
        }
        s += index;
        return s;
    }

    private String lastQuery() {
        // Copies all keys just to read the final one in map order; an empty history gives null.
        LinkedList<String> entryKeys = new LinkedList<String>(entries.keySet());
        if (entryKeys.isEmpty())
            return null;
        return entryKeys.getLast();
    }

    @Override
    public void notifyChanged() {
        // Every mutation routes through here, so listeners are told and save knows there is
        // something to write.
        dirty = true;
        super.notifyChanged();
    }

    public void addQuery(final SearchQuery searchQuery) {
        // A null query throws, while a blank one is ignored below.
        if (searchQuery == null)
            throw new NullPointerException("query null");
        String searchQueryStr = normalizeQuery(searchQuery);
        if (searchQueryStr == null)
            return;
        // Only a repeat of the most recent entry is skipped. The URI is built from the original
        // text, not from the lower-cased key.
        if (!searchQueryStr.equals(lastQuery())) {
            String value = UriBuilder.buildSearchUri(searchQuery.getText(),
                    searchQuery.getLang(), context).toString();
            entries.put(searchQueryStr, value);
            notifyChanged();
        }
    }

    public void add(final SearchQuery searchQuery) {
        addQuery(searchQuery);
    }

    public void save() {
        if (!dirty)
            return;
        // Rewrites the file from scratch: clear drops stale slots, entries fill consecutive slots,
        // and searchCount records how many were written.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        int count = 0;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextHelper.isBlank(value)) {
                value = "";
            }
            char sep = '|';
            if (key.indexOf(sep) >= 0) {
                // A key such as "a|b" is saved as "ab".
                key = key.replace(String.valueOf(sep), "");
            }
            if (TextHelper.isBlank(key)) {
                // skip blank entries
                FileLog.debug(TAG, "Ignoring blank key at position: "
                        + count);
                continue;
            }
            // The slot comes from count, not the map position, so skipped blank keys leave no
            // gaps.
            String prefKey = keyForIndex(count);
            String prefValue = Uri.encode(key) + sep;
            if (!TextHelper.isBlank(value)) {
                prefValue += value;
            }
            if (TextHelper.isBlank(prefValue)) {
                // skip blank entries
                continue;
            }
            editor.putString(prefKey, prefValue);
            count++;
        }
        editor.putInt("searchCount", count);
        try {
            // An OutOfMemoryError here is reported with the entry count and swallowed; the backup
            // timestamp and the dirty reset still follow.
            editor.apply();
        } catch (OutOfMemoryError oome) {
            AnalyticsFacade.logLegacyErrorWithParams(
                    "historyPrefsCommitOOME", "numItems: " + entries.size());
        }
        BackupSource.markUserDataTime(context);
        dirty = false;
    }

    public void populateDefaults() {
        // Seeds the history with the app name, when it contains hanzi, and with the headwords of
        // the current dictionary mapping, then notifies and saves at once.
        Locale dictLocale;

        {
            ChinesePrefs prefs = ChinesePrefs.getInstance(context);
            Dictionary chineseDict = prefs.getDictionary();
            Map<String, SearchLang> headwordMap = chineseDict.createMapping(
                    prefs.getPrimaryOption(), prefs.getSecondaryOption());
            dictLocale = prefs.getLocale();

            AppEdition edition = AppEdition.fromContext(context);
            int appNameRes = R.string.dictroid_title_discontinued;
            // Null and the two listed editions keep the default title resource; any other edition
            // uses its own full-name resource.
            if (edition == null
                    || edition == AppEdition.HANPING_CHINESE_DICT_LITE
                    || edition == AppEdition.HANPING_CHINESE_DICT_PRO) {
            } else {
                appNameRes = edition.fullNameResId;
            }

            String appName = Toaster.getStringInLocale(appNameRes,
                    dictLocale, context);
            // The name is resolved in the dictionary's locale and added as a search in the current
            // dictionary language only when it contains Chinese characters.
            if (ChineseText.containsHanzi(appName)) {
                putDefinition(appName, languageConfig);
            } else {
                FileLog.warning(TAG, "App name does not exist in hanzi locale: "
                        + dictLocale);
            }
            List<String> keyList = new ArrayList<String>(headwordMap.keySet());
            // Headwords are inserted in reverse of the mapping's key order. getHistory reverses
            // them again, so they show in the mapping's order, followed by the app name that was
            // inserted before them.
            for (int i = keyList.size() - 1; i >= 0; i--) {
                String headword = keyList.get(i);
                putDefinition(headword, headwordMap.get(headword));
            }
            notifyChanged();
            save();
        }
    }

    public List getHistory() {
        // Returns a new list, so callers can change it without touching the history. The list uses
        // raw types and reverses the map's iteration order.
        ArrayList entryKeys = new ArrayList(entries.keySet());
        Collections.reverse(entryKeys);
        return (List) entryKeys;
    }

    public void removeQuery(String query) {
        // Expects the normalized key as getHistory returns it. It notifies even when the key was
        // absent but does not save.
        if (query == null)
            return;
        entries.remove(query);
        notifyChanged();
    }

    public void clearHistory() {
        if (entries.isEmpty())
            return;
        entries.clear();
        notifyChanged();
        // Saves at once, writing searchCount 0, so the constructor will not seed defaults on the
        // next start.
        save();
    }
}
