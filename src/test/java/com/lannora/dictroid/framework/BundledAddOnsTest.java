/*
 * Runs first run in a Robolectric environment and checks what it installed, end to end. Before the
 * install, applyOptions puts five pending entries into an empty map; after FirstTimeInstallService
 * handles its intent, the same call leaves the map empty. A Mandarin loader is then created and
 * set up, and the search helper runs one English, one pinyin and one Chinese query through it,
 * collecting the traditional form of each match. Last, the vocab tags and the example database are
 * queried for one hand-built word.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;

import app.core.AppBase;
import app.core.ChineseLanguage;
import app.dict.entry.Entry;
import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.mandarin.PinyinLanguage;
import app.search.LangContext;
import app.search.SearchLang;
import app.search.WildcardMode;
import app.stream.EntryAppendable;

import com.lannora.dictroid.util.Language;

import english.EnglishLanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First run installs the five bundled add-ons from the assets, and their readers open what they
 * installed: the dictionary answers English, pinyin and hanzi, the core vocab tags a word, and the
 * encoded example rows decode.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledAddOnsTest {

    @Test
    public void firstRunInstallsBundledAddOnsThatTheirReadersOpen() {
        final Context context = RuntimeEnvironment.getApplication();
        final Map<Object, Object> pending = new LinkedHashMap<>();
        // The map starts empty, so its size afterwards counts exactly what applyOptions reported
        // as pending; five matches the five bundled add-ons.
        AppBase.getInstance().applyOptions(pending);
        assertEquals(5, pending.size());

        final Intent intent = new Intent(context, FirstTimeInstallService.class);
        // onHandleIntent is called directly on the test thread, so the whole install has finished
        // before the next line runs.
        Robolectric.buildService(FirstTimeInstallService.class, intent).create().get().onHandleIntent(intent);
        // Clearing first keeps the second count from including the five entries already gathered.
        pending.clear();
        AppBase.getInstance().applyOptions(pending);
        // The map's text is the failure message, so any add-on still pending is named if the check
        // fails.
        assertTrue(pending.toString(), pending.isEmpty());

        // as AppContext loads a language
        final LangContext lang = (LangContext) AppBase.getInstance().createLoader(Language.CMN, AppContext.getInstance(context));
        // The loader is set up before any search runs against it.
        lang.setUp();
        assertEquals("[老師]", search(lang, EnglishLanguage.getInstance(), "teacher"));
        assertEquals("[你好]", search(lang, PinyinLanguage.getInstance(), "nihao"));
        // The query is in simplified characters but the expected hit is the traditional form,
        // because the helper collects getTraditional of each match.
        assertEquals("[中國]", search(lang, ChineseLanguage.getInstance(Language.CMN), "中国"));

        // createEntry takes traditional, simplified and numbered-tone pinyin; this one word feeds
        // both the vocab and the example lookups.
        final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");
        assertEquals("[HSK 1]", lang.getVocab().findWordsFor(teacher).toString());
        final List<Object> examples = new ArrayList<>();
        // The loader itself is passed as the dictionary source, and exactly one example row is
        // expected for this word.
        AppBase.getInstance().getExampleDb().addExamples(teacher, examples, (app.core.DictionarySource) lang);
        assertEquals(1, examples.size());
    }

    /**
     * Runs one query without wildcards and returns the traditional form of each matched word, in
     * append order, as a list string such as [老師].
     */
    private static String search(LangContext lang, SearchLang searchLang, String query) {
        final List<String> found = new ArrayList<>();
        lang.matchSpelling(searchLang.createQuery(query), WildcardMode.NONE, true, new EntryAppendable() {
            @Override
            public CancellationSignal getCancellationSignal() {
                // No cancellation signal is given, so nothing cancels the search.
                return null;
            }

            @Override
            public boolean appendAll(Collection<Entry> entries) {
                // Batches go through append one entry at a time, so the null check applies to them
                // too, and true is always returned so no result is refused.
                entries.forEach(this::append);
                return true;
            }

            @Override
            public boolean append(Entry entry) {
                if (entry != null) {
                    // The entry's word is cast to Word to read its traditional form.
                    found.add(((Word) entry.getWord()).getTraditional());
                }
                return true;
            }
        });
        return found.toString();
    }
}
