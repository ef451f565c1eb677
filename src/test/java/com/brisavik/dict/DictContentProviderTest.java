/*
 * Drives the dictionary's content provider through the application's ContentResolver on the
 * declared authority. Each query result is checked by flattening its cursor into one string with
 * rows, so column order and the printing of nulls and empty values are part of every expectation.
 * Each test first calls TestApp.firstRun, so the bundled add-ons are installed in a fresh process
 * state before any query. The write tests reach the provider object itself through provider(), so
 * they can set the calling package on its shadow: the other edition may insert and delete user
 * tags, and an unknown package gets null.
 */
package com.brisavik.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.ui.DetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Other apps reach the dictionary through the provider's declared authority: search suggestions,
 * word lookups, core and user word lists, and (for the other editions only) starring and tagging.
 */
@RunWith(RobolectricTestRunner.class)
public class DictContentProviderTest {
    /**
     * Every URI in these tests is this prefix plus a path; provider() acquires the same authority
     * without the scheme.
     */
    private static final String BASE = "content://com.lannora.hanping.app.lite.provider/";
    /**
     * The teacher word's keys as one path segment: traditional, simplified and numbered pinyin
     * joined by the percent-encoded %1F separator.
     */
    private static final String TEACHER = "老師%1F老师%1Flao3 shi1";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void installAddOns() {
        // Drops the app's singletons and waits until first-run install has no pending options, so
        // dictionaries and core vocab exist before any query.
        TestApp.firstRun();
    }

    @Test
    public void otherAppsLookUpWordsThroughTheAuthority() {
        // A suggestion row is id 0, the word with tone-marked pinyin, its meanings joined by a
        // bullet, and a path of its entry.
        assertEquals("[[0, 你好 nǐ hǎo, hello • hi, /cmn/dict/cccedict/24]]",
                rows(query("search_suggest_query/你好")));
        // Queried again because rows() closes the cursor it reads; the system search UI shows the
        // text of column SUGGEST_COLUMN_TEXT_1, which must sit at index 1.
        Cursor suggestions = query("search_suggest_query/你好");
        assertEquals(SearchManager.SUGGEST_COLUMN_TEXT_1, suggestions.getColumnName(1));

        // the word at the start of the text, with the user's and the core lists' marks
        assertEquals("[[1, 老師, 老师, lao3 shi1, teacher • CL: 个 (gè),位 (wèi), 0, null, , HSK 1]]",
                rows(query("hanping/cmn/search_start?text=老師好")));
        // the older API splits text it cannot find whole into its words
        assertEquals("[[1, 你好老師, 你好老师, ni3 hao3 lao3 shi1, null], [2, 你好, 你好, ni3 hao3, hello • hi], "
                + "[3, 老師, 老师, lao3 shi1, teacher • CL: 个 (gè),位 (wèi)]]",
                rows(query("dictroid/zh/dict?search=你好老師")));
        // The bundled add-ons install exactly one dictionary for this language.
        assertEquals("[[1, /cmn/dict/cccedict]]", rows(query("hanping/cmn/dicts")));
        // every word of level 1 of the bundled core vocab (src/main/addons/core_vocab.txt)
        assertEquals(59, query("hanping/cmn/tag/core/hsk::1").getCount());
    }

    @Test
    public void shortPinyinTypedInTheSearchBoxGetsAHintToTypeMore() {
        final Cursor suggestions = query("search_suggest_query/ni");
        assertNotNull(suggestions);
        // Two letters of pinyin get one hint row that echoes the text with an ellipsis instead of
        // word suggestions.
        assertEquals("[[0, Text may be incomplete, ni..., null]]", rows(suggestions));
    }

    @Test
    public void theSearchableSuggestsWordsWhoseIntentsOpenTheirDetails() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // the searchable configuration, as Android reads it from the app's activities
        SearchableInfo searchable = null;
        // Reads the activities with their meta-data and builds SearchableInfo from the one that
        // declares android.app.searchable; if several did, the last one would win.
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA).activities) {
            if (activity.metaData != null && activity.metaData.containsKey("android.app.searchable")) {
                searchable = SearchableInfo.getActivityMetaData(app, activity, 0);
            }
        }
        assertNotNull(searchable);
        // the query that SearchManager builds: content://<authority>/search_suggest_query/你
        final Cursor suggestions = app.getSystemService(SearchManager.class).getSuggestions(searchable, "你");
        // moveToFirst is false on an empty cursor, so at least one suggestion must come back for
        // 你.
        assertTrue(suggestions.moveToFirst());
        assertEquals("你 nǐ", suggestions.getString(
                suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        // the intent of the suggestion picked, as the search UI builds it
        final Intent intent = new Intent(searchable.getSuggestIntentAction())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse(suggestions.getString(suggestions.getColumnIndexOrThrow(
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
                .putExtra(SearchManager.USER_QUERY, "你")
                .setComponent(searchable.getSearchActivity());
        // The searchable's search activity must be DetailsActivity, or this cast fails.
        final DetailsActivity details = (DetailsActivity) TestApp.start(intent).get();
        // Runs the main looper until the details screen's texts hold both the heading and the
        // meaning, since the word loads off the main thread.
        TestApp.waitFor(() -> AppHost.texts(details.getWindow().getDecorView()).containsAll(
                Arrays.asList("你 nǐ", "• you (informal, as opposed to courteous 您 (nín))")));
    }

    @Test
    public void anotherEditionStarsAndTagsWordsThatTheUserListsThenShow() {
        final ContentProvider provider = provider();
        // Sets the calling package on the provider's shadow, so the insert and delete calls below
        // are made as the other edition.
        shadowOf(provider).setCallingPackage("com.lannora.hanping.app.popup");
        // the lookup binds the language, so the dictionary's own meaning is stored
        query("hanping/cmn/search_start?text=老師");
        final ContentValues word = new ContentValues();
        word.put("trad", "老師");
        word.put("simp", "老师");
        word.put("phonetic", "lao3 shi1");
        // Starring and the custom list class are both user tags, and each accepted insert returns
        // a non-null URI.
        assertNotNull(provider.insert(Uri.parse(BASE + "hanping/cmn/tag/user/_starred"), word));
        assertNotNull(provider.insert(Uri.parse(BASE + "hanping/cmn/tag/user/class"), word));

        // After tagging, the word row shows the list name class next to the core level. After the
        // delete below, the same column is empty.
        assertEquals("[[1, null, class, HSK 1]]", rows(query("hanping/cmn/word/" + TEACHER)));
        // a user list with the core lists of its words
        final Cursor list = query("hanping/cmn/tag/user/class");
        assertEquals("[[老師, teacher • CL: 个 (gè),位 (wèi), hsk::1]]",
                rows(list, "vocab_trad", "vocab_description", "vocab_core_tags"));

        // Delete names the word by traditional, simplified and phonetic in selectionArgs; the
        // count of 1 is the one tagging removed.
        assertEquals(1, provider.delete(Uri.parse(BASE + "hanping/cmn/tag/user/class"), null,
                new String[] {"老師", "老师", "lao3 shi1"}));
        assertEquals("[[1, null, , HSK 1]]", rows(query("hanping/cmn/word/" + TEACHER)));
        // The list holds no words once its only word is untagged.
        assertEquals(0, query("hanping/cmn/tag/user/class").getCount());
    }

    @Test
    public void aDeleteWithoutSelectionArgsDeletesNothing() {
        final ContentProvider provider = provider();
        shadowOf(provider).setCallingPackage("com.lannora.hanping.app.popup");
        // With null selectionArgs no word is named, so the delete removes nothing and returns 0
        // rather than throwing.
        assertEquals(0, provider.delete(Uri.parse(BASE + "hanping/cmn/tag/user/class"), null, null));
    }

    @Test
    public void unknownCallersAndQueriesAreRefused() {
        final ContentProvider provider = provider();
        // An unrecognised calling package: the insert is refused with null, and the starred column
        // still reads 0.
        shadowOf(provider).setCallingPackage("com.example.other");
        final ContentValues word = new ContentValues();
        word.put("trad", "老師");
        word.put("simp", "老师");
        word.put("phonetic", "lao3 shi1");
        assertNull(provider.insert(Uri.parse(BASE + "hanping/cmn/tag/user/_starred"), word));
        assertEquals("[[0]]", rows(query("hanping/cmn/word/" + TEACHER), "starred"));

        // only the edition's language is served, and no selection is taken
        assertNull(query("hanping/yue/search_start?text=老師"));
        try {
            // Any selection string makes the query throw IllegalArgumentException; reaching fail
            // means the selection was taken.
            resolver.query(Uri.parse(BASE + "hanping/cmn/dicts"), null, "1=1", null, null);
            fail("selection taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    private ContentProvider provider() {
        // getLocalContentProvider gives the in-process provider object, whose shadow takes the
        // calling package and which takes insert and delete directly.
        return resolver.acquireContentProviderClient("com.lannora.hanping.app.lite.provider")
                .getLocalContentProvider();
    }

    private Cursor query(String path) {
        // Null projection, selection, arguments and sort order, so the provider returns its own
        // columns in its own order.
        return resolver.query(Uri.parse(BASE + path), null, null, null, null);
    }

    /**
     * Flattens the cursor with List.toString. It takes all columns by index when none are named,
     * and otherwise only the named ones in that order; getColumnIndexOrThrow fails on an unknown
     * name. For example, one row with the values 0 and x gives [[0, x]], and a null cell prints as
     * null.
     */
    private static String rows(Cursor cursor, String... columns) {
        final List<List<String>> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            final List<String> row = new ArrayList<>();
            if (columns.length == 0) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
            } else {
                for (String column : columns) {
                    row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
            }
            rows.add(row);
        }
        // The cursor is closed here, so each cursor passed in can be read only once.
        cursor.close();
        return rows.toString();
    }
}
