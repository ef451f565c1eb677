/*
 * Starts RedirectActivity with each kind of foreign intent and checks the intent it passes on.
 * startedFrom asserts that the manifest resolved the intent to RedirectActivity and that it
 * finished at once. It returns the next started activity, or null when none was started. Each test
 * starts from TestApp.firstRun. The last test also reads a word's tags back from UserWordStore to
 * check what the chooser saved.
 */
package com.brisavik.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.dict.entry.Meaning;
import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.ui.CustomTagSelectorActivity;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.RedirectActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The ways other apps hand text and the app's own URIs to RedirectActivity (besides SEND): the
 * text-selection action, flashcard requests, VIEW of dictroid: URIs and the tag chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAddOns() {
        TestApp.firstRun();
    }

    private Intent startedFrom(Intent intent) throws Exception {
        final Activity redirect = TestApp.start(intent).get();
        // The intent carries no component, so this checks that the manifest routes it to
        // RedirectActivity.
        assertEquals(RedirectActivity.class, redirect.getClass());
        assertTrue(redirect.isFinishing());
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // only what this start added.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void selectedHanziOpensTheirDetails() throws Exception {
        // Selected text arrives as EXTRA_PROCESS_TEXT with type text/plain; the quotes, comma,
        // Latin word and exclamation mark are not searched.
        final Intent details = startedFrom(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "“老師”, hello 好!"));
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // the text between the hanzi is marked by one ellipsis
        assertEquals("老師…好", details.getData().getQueryParameter("search"));
    }

    @Test
    public void textsWithoutHanziOrWithAListAreNotLookedUp() throws Exception {
        // Text without hanzi starts no activity, and the only result is a toast.
        assertNull(startedFrom(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "hello")));
        assertEquals("No hanzi", ShadowToast.getTextOfLatestToast());

        // a vocabulary list is offered for import
        final Intent vocab = startedFrom(new Intent("org.openintents.indiclash.CREATE_FLASHCARD")
                .putExtra("SOURCE_TEXT", "你好\n老師\n學習\n中國\n"));
        // Four lines make a list, so the search screen gets the import action instead of a search.
        assertEquals("com.brisavik.action.DISPLAY_IMPORT_VOCAB_DIALOG", vocab.getAction());
        assertEquals(SearchActivity.class.getName(), vocab.getComponent().getClassName());

        final Intent flashcard = startedFrom(new Intent("org.openintents.indiclash.CREATE_FLASHCARD")
                .putExtra("SOURCE_TEXT", "老師"));
        assertEquals(SearchActivity.class.getName(), flashcard.getComponent().getClassName());
        // A single word from the same flashcard action is searched like typed text, in the search
        // query parameter.
        assertEquals("老師", flashcard.getData().getQueryParameter("search"));
    }

    @Test
    public void theAppsUrisOpenDetailsOrSearch() throws Exception {
        final Uri word = Uri.parse("dictroid:/cmn/word/老師%1F老师%1Flao3 shi1");
        // A word URI is passed on unchanged as the data of DetailsActivity.
        final Intent details = startedFrom(new Intent(Intent.ACTION_VIEW, word));
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(word, details.getData());

        final Uri search = Uri.parse("hanping:/cmn/app?search=nihao");
        // A URI of the other scheme with a search parameter goes to SearchActivity, again with its
        // data unchanged.
        final Intent searchIntent = startedFrom(new Intent(Intent.ACTION_VIEW, search));
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals(search, searchIntent.getData());

        // A path that is neither a word nor a search starts nothing.
        assertNull(startedFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("dictroid:/cmn/audio"))));
    }

    @Test
    public void anotherAppTagsAWordWithTheUsersLists() throws Exception {
        // the user has made a list in the app, whose language is loaded
        final UserWordStore lists = AppContext.requestLangContext(Language.CMN, 10000L, app)
                .getLangContextValue().getUserWords();
        final Word hello = MandarinLanguage.getInstance().createEntry("你好", "你好", "ni3 hao3");
        // Tagging another word creates the list class, so the chooser has exactly one name to
        // offer.
        lists.addCustomTagging(hello, Meaning.parse("hello", null), "class");

        final Intent chooser = startedFrom(new Intent("com.brisavik.intent.action.SELECT_CUSTOM_TAGS",
                Uri.parse("dictroid:/cmn/word/老師%1F老师%1Flao3 shi1")));
        // The action with a word URI is passed on to the tag chooser, which the test must start
        // itself.
        assertEquals(CustomTagSelectorActivity.class.getName(), chooser.getComponent().getClassName());
        TestApp.start(chooser);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView names = dialog.getListView();
        assertEquals("class", names.getAdapter().getItem(0));
        // Taps the first name and confirms; idling the main looper lets the work posted by the
        // confirm run before the tags are read.
        names.performItemClick(names.getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");
        // second of the returned pair holds the word's tags, so 老師 now has class from the chooser.
        assertEquals("[class]", lists.getTagsAndNotes(teacher).second.toString());
    }
}
