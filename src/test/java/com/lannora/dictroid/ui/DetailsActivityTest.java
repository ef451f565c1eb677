/*
 * Tests DetailsActivity end to end under Robolectric. openDetailsFromSearch runs
 * FirstTimeInstallService, waits until AppBase reports no pending options, and builds
 * SearchActivity from a search intent. It then taps the first result and builds DetailsActivity
 * from the intent that the search screen started for that result. The tests drive the screen's
 * menu items, buttons, ViewPager and dialogs, then check the entry's texts, the TagManager
 * tracker, and the intents or activities that result. Robolectric does not launch the activities
 * that the code under test starts, so each one is built by hand from its recorded intent. Small
 * recursive helpers flatten a view tree's texts and find the first view of a type, and idle runs
 * the main looper between steps.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.viewpager.widget.ViewPager;

import app.core.AppBase;
import app.core.ChinesePrefs;
import app.lookup.LookupItem;
import app.tags.TagManager;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.UriBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The word details screen as the search screen opens it: after first run has installed the bundled
 * add-ons, a search for 老師 lists the CC-CEDICT entry, and a tap on it starts DetailsActivity
 * with the intent that SearchActivity's ActivityLauncher builds.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /**
     * The Robolectric application, used to build intents, read strings and reach system services
     * and the package manager's shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchResultShowsTheEntryWithItsExamplesWithoutTranslations() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");

        // Every TextView of the window joined one per line, so each assertion below is a substring
        // check over the whole screen.
        String texts = texts(details.getWindow().getDecorView());
        assertTrue(texts, texts.contains("老师 lǎo shī"));
        assertTrue(texts, texts.contains("• teacher"));
        // the HSK level of the core vocab add-on and the example sentences of the examples add-on
        assertTrue(texts, texts.contains("HSK 1"));
        assertTrue(texts, texts.contains("他是我的老师。"));
        // the lite edition hides the translations
        assertFalse(texts, texts.contains("He is my teacher."));
        assertTrue(texts, texts.contains("<translation available in Pro version>"));

        // related words: the search menu item offers searches built from the headword
        menu(details).performIdentifierAction(11, 0);
        // latestDialog idles first, so the dialog that the search item opened is the latest one
        // when its texts are read.
        String related = texts(latestDialog().getWindow().getDecorView());
        assertTrue(related, related.contains("老师*"));
    }

    @Test
    public void nextMovesThroughTheResultsAndBackReturnsToTheEntryTapped() throws Exception {
        DetailsActivity details = openDetailsFromSearch("xue*");
        TextView position = details.findViewById(R.id.headerText);
        // The header shows the position and the count with two spaces around "of". The query xue*
        // yields three results, and the one tapped is the first.
        assertEquals("1  of  3", position.getText().toString());
        // On the first result the previous button is disabled, since there is nothing before it.
        assertFalse(details.findViewById(R.id.previousButton).isEnabled());

        details.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("2  of  3", position.getText().toString());
        assertTrue(texts(details.getWindow().getDecorView()).contains("• student"));

        // Back after a move with next returns to the entry that was tapped instead of finishing
        // the activity.
        details.onBackPressed();
        idle();
        assertEquals("1  of  3", position.getText().toString());
        assertTrue(texts(details.getWindow().getDecorView()).contains("• to learn"));
        assertFalse(details.isFinishing());
    }

    @Test
    public void swipingToTheNextAndPreviousPageMovesThroughTheResults() throws Exception {
        DetailsActivity details = openDetailsFromSearch("xue*");
        TextView position = details.findViewById(R.id.headerText);
        // The pager is the first ViewPager found in the window's view tree.
        ViewPager pager = find(details.getWindow().getDecorView(), ViewPager.class);

        // A direction of -1 drags the content leftward, which brings in the next result, so the
        // header moves to 2 and previous becomes enabled.
        swipe(pager, -1);
        assertEquals("2  of  3", position.getText().toString());
        assertTrue(shownPage(pager), shownPage(pager).contains("• student"));
        assertTrue(details.findViewById(R.id.previousButton).isEnabled());

        swipe(pager, 1);
        assertEquals("1  of  3", position.getText().toString());
        assertTrue(shownPage(pager), shownPage(pager).contains("学习 xué xí"));
        assertFalse(details.findViewById(R.id.previousButton).isEnabled());
    }

    /** A fake drag of most of a page: -1 onto the next (right) page, 1 onto the previous one. */
    private static void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        // The drag is the direction times 80% of the width. On a 1080-pixel-wide pager, -1 drags
        // by -864 pixels, far enough that the pager settles on the neighbouring page when the drag
        // ends instead of springing back.
        pager.fakeDragBy(direction * pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        // Idling lets the page change reach the activity, so the header and buttons are updated
        // before they are read.
        idle();
    }

    /** The texts of the page in view: the pager's child at its scroll position. */
    private static String shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A ViewPager lays each page out at its own left offset and scrolls to the current
            // one, so the child whose left equals scrollX is the page in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return texts(pager.getChildAt(i));
            }
        }
        // Empty when no child lines up with the scroll position, so the caller's contains check
        // then fails with an empty message.
        return "";
    }

    @Test
    public void starNoteAndTagsAreStoredForTheWord() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");
        // The tracker is the store that the star, notes and tags actions write to, so their
        // results are read back from it.
        TagManager tracker = AppContext.getInstance(context).getTracker();
        // The visible entry's word key is the key under which the star, the note and the tags are
        // stored.
        LookupItem word = details.getVisibleEntry().getWordKey();

        // The star is an action view that toggles, so a first click stars the word and a second
        // click unstars it.
        View star = menu(details).findItem(8).getActionView();
        star.performClick();
        idle();
        assertTrue(tracker.isStarred(word));
        menu(details).findItem(8).getActionView().performClick();
        idle();
        assertFalse(tracker.isStarred(word));

        // Item 4 opens the notes dialog. The note is typed with spaces at both ends, and the
        // stored note is expected trimmed.
        menu(details).performIdentifierAction(4, 0);
        AlertDialog notes = latestDialog();
        editText(notes.getWindow().getDecorView()).setText(" to ask about ");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("to ask about", tracker.getOrCreateLang(Language.CMN, false).readNotes(word));

        // Item 5 opens the tag list. Its neutral button opens a second dialog for a new tag's
        // name, so latestDialog is read again to reach that one.
        menu(details).performIdentifierAction(5, 0);
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog newTag = latestDialog();
        editText(newTag.getWindow().getDecorView()).setText("school");
        newTag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[school]", tracker.getTagsFor(word).toString());
        assertTrue(texts(details.getWindow().getDecorView()).contains("school"));

        // unchecking the tag removes it, and the change is reported to the search screen
        DetailsActivity.dataChanged = false;
        // The flag is static, so it is reset first; otherwise a change made earlier in the test
        // could satisfy the final assertion.
        menu(details).performIdentifierAction(5, 0);
        AlertDialog tags = latestDialog();
        // The first row of the tag list is the only tag, school. Clicking it unchecks the tag
        // before the positive button applies the change.
        tags.getListView().performItemClick(null, 0, 0);
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tracker.getTagsFor(word).isEmpty());
        assertTrue(DetailsActivity.dataChanged);
    }

    @Test
    public void longPressOnAudioSpeaksTheHeadwordThroughTheTtsEngine() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // the device's TTS engine: its voice data check activity and its Chinese voice
        ResolveInfo engine = new ResolveInfo();
        // Only the activity info matters for resolving this entry. It names the engine package
        // from the app's ttsEnginePackage resource and a voice data check activity in it.
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = context.getString(R.string.ttsEnginePackage);
        engine.activityInfo.name = "CheckVoiceData";
        // Registered for ACTION_CHECK_TTS_DATA, so the package manager resolves the voice data
        // check to this engine.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
        // The shadow reports Locale.CHINA as available, so selecting the Chinese language
        // succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);

        menu(details).findItem(9).getActionView().performLongClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test itself calls the init listener that the shadow kept, passing SUCCESS, to finish
        // the engine's setup. Only after that is the headword expected to be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();

        // The headword is spoken in its simplified form, with the Chinese locale selected on the
        // engine.
        assertEquals("老师", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.CHINA, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void linksOpenInTheInAppBrowserOnceTheTermsAreAccepted() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");
        installBrowser();

        // Item 12 first shows a terms dialog, and accepting it lets the links screen start from
        // the details screen.
        menu(details).findItem(12).getActionView().performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        WebViewActivity web = openMdbgLink(details);
        WebView webView = web.findViewById(R.id.idWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded address is expected on the MDBG site and to hold the headword in
        // percent-encoded form.
        assertTrue(url, url.startsWith("https://www.mdbg.net/") && url.contains("%E8%80%81%E5%B8%88"));
        assertTrue(texts(web.getWindow().getDecorView()).contains("MDBG Dictionary"));
    }

    @Test
    public void linksOfATraditionalPreferenceCarryTheTraditionalForm() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");
        installBrowser();
        // The earlier hanzi type is kept and put back in finally, so a failing assertion does not
        // leave the traditional setting in place for the rest of the run.
        ChinesePrefs prefs = ChinesePrefs.getInstance(context);
        ChinesePrefs.HanziType before = prefs.getHanziType();
        prefs.setHanziType(ChinesePrefs.HanziType.TRAD);
        try {
            menu(details).findItem(12).getActionView().performClick();
            // the terms are asked for until they are accepted once
            AlertDialog terms = latestDialog();
            if (terms != null) {
                terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            WebViewActivity web = openMdbgLink(details);
            String url = shadowOf((WebView) web.findViewById(R.id.idWebView)).getLastLoadedUrl();
            // 老師, not 老师
            assertTrue(url, url.contains("%E8%80%81%E5%B8%AB"));
        } finally {
            prefs.setHanziType(before);
        }
    }

    /** A browser without Custom Tabs. */
    private void installBrowser() {
        // A made-up activity gets a VIEW filter for https links with the DEFAULT and BROWSABLE
        // categories, so https view intents resolve to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Picks MDBG in the links dialog that the details screen started, and opens its page in the app. */
    private WebViewActivity openMdbgLink(DetailsActivity details) {
        // The details screen starts the links dialog as an activity. Its recorded intent is popped
        // and used to build that activity by hand.
        Intent linksIntent = shadowOf(details).getNextStartedActivity();
        Activity links = Robolectric.buildActivity(ExternalLinksDialogActivity.class, linksIntent).setup().get();
        ListView list = listView(latestDialog().getWindow().getDecorView());
        // Walks the adapter's rows until one reads MDBG Dictionary. The loop has no bound, so the
        // dialog must offer that row.
        int mdbg = 0;
        while (!"MDBG Dictionary".equals(String.valueOf(list.getAdapter().getItem(mdbg)))) {
            mdbg++;
        }
        // The item id passed with the click is the row's position.
        list.performItemClick(null, mdbg, mdbg);

        // The links screen is expected to start WebViewActivity, the in-app page, and not hand the
        // address to the registered browser.
        Intent page = shadowOf(links).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
    }

    @Test
    public void selectCustomTagsIntentTagsTheWordThroughTheManifest() throws Exception {
        DetailsActivity details = openDetailsFromSearch("老師");
        // The visible entry's key is cast to Word, the type that selectCustomTagsIntent is called
        // with.
        app.dict.words.Word word = (app.dict.words.Word) details.getVisibleEntry().getWordKey();
        Intent select = search.TagUtils.selectCustomTagsIntent(word, true, context.getPackageName());
        // Resolving through the package manager checks the manifest: RedirectActivity must be the
        // activity that declares a filter matching this intent.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(select, 0);
        assertEquals(RedirectActivity.class.getName(), resolved.activityInfo.name);

        // RedirectActivity finishes right away and passes the request on as a start of
        // CustomTagSelectorActivity.
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, select).setup().get();
        assertTrue(redirect.isFinishing());
        Intent selector = shadowOf(redirect).getNextStartedActivity();
        assertEquals(CustomTagSelectorActivity.class.getName(), selector.getComponent().getClassName());
        Activity tagSelector = Robolectric.buildActivity(CustomTagSelectorActivity.class, selector).setup().get();
        // The selector shows the tag dialog as soon as it is set up. As on the details screen, its
        // neutral button opens the dialog for a new tag's name.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog newTag = latestDialog();
        editText(newTag.getWindow().getDecorView()).setText("work");
        newTag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[work]", AppContext.getInstance(context).getTracker().getTagsFor(word).toString());
        // the tag dialog closed, and with it the activity
        assertTrue(tagSelector.isFinishing());
    }

    /** First run, then a search from the search screen and a tap on its first result. */
    private DetailsActivity openDetailsFromSearch(String query) throws Exception {
        // First run is repeated in every test because Robolectric gives each test a fresh
        // application.
        Intent install = new Intent(context, FirstTimeInstallService.class);
        Robolectric.buildService(FirstTimeInstallService.class, install).create().startCommand(0, 1);
        Map<Object, Object> pending = new HashMap<>();
        // applyOptions fills the map on each call. The map is cleared before each call, so only
        // the latest call counts, and an empty map ends the wait.
        waitFor(() -> {
            pending.clear();
            AppBase.getInstance().applyOptions(pending);
            return pending.isEmpty();
        });
        // waitFor gives up without failing, so the result is checked here, with whatever is still
        // pending as the message.
        assertTrue(pending.toString(), pending.isEmpty());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                UriBuilder.createSearchIntent(query, null, context)).setup().get();
        // The adapter counts a footer row as well, so a count above one means at least one result
        // has arrived.
        waitFor(() -> {
            ListView results = search.findViewById(R.id.resultsList);
            // the results and the footer row
            return results != null && results.getAdapter() != null && results.getAdapter().getCount() > 1;
        });
        ListView results = search.findViewById(R.id.resultsList);
        results.performItemClick(null, results.getHeaderViewsCount(), 0);
        // The search screen opens details with a start for a result, so the intent is taken from
        // the recorded starts for result.
        Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The entry is filled in after setup, so the screen is waited on until it has a visible
        // entry.
        waitFor(() -> details.getVisibleEntry() != null);
        assertNotNull(details.getVisibleEntry());
        idle();
        return details;
    }

    private static android.view.Menu menu(DetailsActivity details) {
        return ((ActionMenuView) details.findViewById(R.id.actionMenuView)).getMenu();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog posted by the last click show up. The result is null when no
        // dialog has been shown, which the traditional-links test checks for.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 turns of idling plus a 20 ms sleep, so about 20 s of sleeping in all.
        // Unlike AppRun.waitFor, it returns without failing when the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first over the tree. Any TextView subclass, such as a Button or an EditText, counts
     * too, and a view's own text comes before its children's.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static EditText editText(View view) {
        return find(view, EditText.class);
    }

    private static ListView listView(View view) {
        return find(view, ListView.class);
    }

    /**
     * Depth-first: returns the view itself if it matches, otherwise the first match among its
     * children in order, otherwise null. It is public because other tests in the package use it.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
