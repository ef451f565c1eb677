/*
 * Exercises the history list of the quick tabs. Each search types into the box, waits until the
 * results list's first item is an Entry, then clears the box so the main flipper returns to the
 * quicks view, where the history rows are read. Setup waits for the history ListView to lay out
 * child rows before any test runs. The clear view in the last row drives both clearing and
 * restoring the history; clickFooter scrolls to that row first, because only rows currently laid
 * out are children of the ListView.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.lannora.dictroid.R;

import app.dict.entry.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The quick tabs of the search screen: the search history and the tags. */
@RunWith(RobolectricTestRunner.class)
public class QuickTabsTest {
    private SearchActivity activity;
    private ListView history;

    @Before
    public void startSearchScreen() {
        AppRun.installBundledAddOns();
        activity = AppRun.startSearchScreen().get();
        // Looked up inside the quicks view, so android.R.id.list resolves to the history list.
        history = activity.findViewById(R.id.quicks).findViewById(android.R.id.list);
        AppRun.waitFor(() -> history.getChildCount() > 0);
    }

    @Test
    public void aSearchGoesToTheTopOfTheHistoryWhereItRunsAgain() {
        search("老師");
        AppRun.waitFor(() -> "老師".equals(row(0)));

        // Clicks position 0, the newest search; the id argument 0 is unused here.
        history.performItemClick(history.getChildAt(0), 0, 0);
        AppRun.waitFor(() -> mainChild() == R.id.resultsListFlipper);
        assertEquals("老師", query().getText().toString());
    }

    @Test
    public void clearingTheHistoryIsConfirmedAndThenOffersTheStarterSearches() {
        clickFooter();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After clearing, a count of 1 means only the footer row remains.
        AppRun.waitFor(() -> history.getCount() == 1);

        // with nothing to clear, the footer brings back the starter searches
        clickFooter();
        // With an empty history the same footer restores the starter searches, so there are rows
        // beyond the footer and "hello" comes first.
        AppRun.waitFor(() -> history.getCount() > 1 && "hello".equals(row(0)));
    }

    @Test
    public void aSearchMadeWhileTheTagsAreShownIsInTheHistoryWhenItIsShownAgain() {
        TabLayout tabs = activity.findViewById(R.id.pager_tabs);
        // Tab 1 holds the tags; the search below must not switch the tab back.
        tabs.getTabAt(1).select();
        search("老師");
        assertEquals(1, tabs.getSelectedTabPosition());

        tabs.getTabAt(0).select();
        AppRun.waitFor(() -> "老師".equals(row(0)));
    }

    private EditText query() {
        return activity.findViewById(R.id.searchQuery);
    }

    private int mainChild() {
        return ((ExtendedViewAnimator) activity.findViewById(R.id.main_flipper)).getDisplayedChildId();
    }

    /** Types the query, waits for its entries, then clears the box, which goes back to the quick tabs. */
    private void search(String text) {
        query().setText(text);
        ListView results = activity.findViewById(R.id.resultsList);
        // The wait ends only when the first item is an Entry, not merely when the adapter has
        // rows.
        AppRun.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0
                && results.getAdapter().getItem(0) instanceof Entry);
        // Clearing the box flips the screen back to the quicks view, which is awaited before the
        // caller reads the history.
        activity.findViewById(R.id.queryClearButton).performClick();
        AppRun.waitFor(() -> mainChild() == R.id.quicks);
    }

    private String row(int i) {
        TextView text = history.getChildAt(i).findViewById(R.id.text);
        // Rows without R.id.text, such as the footer, give null, so equality checks fail instead
        // of throwing.
        return text == null ? null : text.getText().toString();
    }

    private void clickFooter() {
        // Selecting the last index scrolls the footer into view; the footer may not be laid out
        // yet, so its clear view is awaited before the click.
        history.setSelection(history.getCount() - 1);
        AppRun.waitFor(() -> history.getChildAt(history.getChildCount() - 1).findViewById(R.id.clear) != null);
        history.getChildAt(history.getChildCount() - 1).findViewById(R.id.clear).performClick();
    }
}
