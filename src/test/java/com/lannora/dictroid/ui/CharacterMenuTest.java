/*
 * Runs the details screen's character menu items under Robolectric through an AppHost. openDetails
 * starts the app from the launcher, searches and taps the first result, and menu reads the Menu
 * out of the screen's ActionMenuView. The test fires two items by id and checks what each one
 * produces. It calls host.settle() after every step so that the activity or dialog that was
 * started is on top before it is inspected.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;
import com.lannora.dictroid.util.UriBuilder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The character items of the details screen's menu: decomposition (the character's Wenlin page,
 * built in the app from its bundled template, calling no address) and the entry's info.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterMenuTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh AppHost and its own
     * activity stack.
     */
    private final AppHost host = new AppHost();

    @Test
    public void decompositionAndInfoOfACharacter() throws Exception {
        Activity details = openDetails(host, "中");
        Menu menu = menu(details);

        // The action of item 2 is expected to start WenlinCDLActivity, and settling lets that
        // start complete before host.top() is read.
        menu.performIdentifierAction(2, 0);
        host.settle();
        assertTrue(host.top() instanceof WenlinCDLActivity);
        WebView page = DetailsActivityTest.find(host.top().getWindow().getDecorView(), WebView.class);
        // The page is loaded with loadDataWithBaseURL, so its HTML is read back from the WebView's
        // shadow and not from a network fetch.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"char\">中</div>"));
        // the page is all in the template: it names no address
        assertFalse(html, html.contains("http"));
        // Finishing the page and settling brings the details screen back on top, so the next menu
        // action is handled there.
        host.top().finish();
        host.settle();

        // Item 7 opens a dialog and not an activity, so its texts are read from the latest
        // dialog's view tree.
        menu.performIdentifierAction(7, 0);
        host.settle();
        List<String> info = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.contains("CC-CEDICT")));
    }

    /** Searches from the launcher and opens the first result's details. */
    static Activity openDetails(AppHost host, String query) throws Exception {
        host.startFromLauncher();
        host.launch(UriBuilder.createSearchIntent(query, null, RuntimeEnvironment.getApplication()));
        host.settle();
        ListView results = host.top().findViewById(R.id.resultsList);
        // Position getHeaderViewsCount() is the first result row, counting past any header rows
        // the list has.
        results.performItemClick(null, results.getHeaderViewsCount(), 0);
        host.settle();
        assertEquals(DetailsActivity.class, host.top().getClass());
        return host.top();
    }

    static Menu menu(Activity details) {
        return ((ActionMenuView) details.findViewById(R.id.actionMenuView)).getMenu();
    }
}
