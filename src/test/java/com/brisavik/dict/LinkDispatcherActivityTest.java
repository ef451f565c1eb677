/*
 * Starts the link dispatcher with intents built as another app sends them, then reads from the
 * application's shadow which activity or service it started next. An intent without a component is
 * resolved through the manifest by TestApp.start, so the action alone picks the dispatcher. Each
 * test expects the dispatcher to finish after one start. A link without keys starts nothing.
 */
package com.brisavik.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannora.dictroid.framework.AudioService;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.ExternalLinksDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Other apps link to a word with the DETAILS, LINKS and PLAY actions and the word's keys in the
 * extras; the dispatcher opens the app's screen for it and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDispatcherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAddOns() {
        TestApp.firstRun();
    }

    private static Intent link(String action) {
        // The three extras carry the traditional, simplified and numbered pinyin keys of the word.
        return new Intent(action)
                .putExtra("com.brisavik.intent.extra.TRADITIONAL", "你好")
                .putExtra("com.brisavik.intent.extra.SIMPLIFIED", "你好")
                .putExtra("com.brisavik.intent.extra.PINYIN", "ni3 hao3");
    }

    @Test
    public void aLinkOpensTheWordsDetails() throws Exception {
        final Activity dispatcher = TestApp.start(link("com.brisavik.intent.action.DETAILS")).get();
        // The dispatcher has finished as soon as it has handed the link on; it shows no screen of
        // its own.
        assertTrue(dispatcher.isFinishing());
        final Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The keys are percent-encoded UTF-8 joined by %1F, with the space in the pinyin as %20.
        assertEquals("dictroid:/cmn/dict?word=%E4%BD%A0%E5%A5%BD%1F%E4%BD%A0%E5%A5%BD%1Fni3%20hao3",
                details.getData().toString());
    }

    @Test
    public void linksAndPlayActionsOpenTheLinksAndTheAudio() throws Exception {
        // getNextStartedActivity only records the started intent, so the links dialog activity is
        // started by hand on the next lines.
        TestApp.start(link("com.brisavik.cmn.intent.action.LINKS"));
        final Intent links = shadowOf(app).getNextStartedActivity();
        assertEquals(ExternalLinksDialogActivity.class.getName(), links.getComponent().getClassName());
        TestApp.start(links);
        // The dialog's list is found by walking its decor view with listIn.
        final ListView choices = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Baidu Baike", choices.getAdapter().getItem(1).toString());
        // a browser is installed: the link opens in its tab
        final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers an activity with an http and https VIEW filter, so the web link of the chosen
        // item resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Clicks position 1 with a null view; only the position and id reach the list's listener.
        choices.performItemClick(null, 1, 1);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        // Only the prefix is checked because more query parameters follow the &; on failure, the
        // message shows the full URI.
        assertTrue(opened.getData().toString(),
                opened.getData().toString().startsWith("https://baike.baidu.com/search?word=你好&"));

        TestApp.start(link("com.brisavik.intent.action.PLAY"));
        // PLAY starts AudioService rather than an activity, and copies the link's three keys into
        // its extras.
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals("你好 你好 ni3 hao3", play.getStringExtra("EXTRA_TRAD") + " "
                + play.getStringExtra("EXTRA_SIMP") + " " + play.getStringExtra("EXTRA_PHONETIC"));
        // No screen is opened for PLAY.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Depth-first search that returns the first ListView at or below the view, or null if there is
     * none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aLinkWithoutKeysOpensNothing() throws Exception {
        // A DETAILS action without extras: the dispatcher still finishes, but neither an activity
        // nor a service is started.
        final Activity dispatcher = TestApp.start(new Intent("com.brisavik.intent.action.DETAILS")).get();
        assertTrue(dispatcher.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
