package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannora.dictroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The hanzi panel of the search screen: the radicals of the bundled add-on and the characters under them. */
@RunWith(RobolectricTestRunner.class)
public class HanziPanelTest {
    private SearchActivity activity;

    @Before
    public void openPanel() {
        AppRun.installBundledAddOns();
        activity = AppRun.startSearchScreen().get();
        activity.findViewById(R.id.hanziButton).performClick();
        assertEquals(R.id.hanziDetailsView, flipperChild(R.id.main_flipper));
    }

    @Test
    public void aCharacterPickedUnderARadicalGoesIntoTheQuery() {
        RecyclerView radicals = grid(R.id.gridView1);
        // the radicals under their stroke counts, 一 first
        assertEquals("1", text(radicals, 0));
        radicals.getChildAt(1).performClick();
        assertEquals(R.id.gridView2, flipperChild(R.id.viewanim));
        assertEquals("+0", text(grid(R.id.gridView2), 0));

        // back returns to the radicals; the radical opens its characters again
        activity.onBackPressed();
        assertEquals(R.id.gridView1, flipperChild(R.id.viewanim));
        radicals.getChildAt(1).performClick();
        grid(R.id.gridView2).getChildAt(1).performClick();
        assertEquals("一", ((EditText) activity.findViewById(R.id.searchQuery)).getText().toString());
        assertEquals(R.id.gridView1, flipperChild(R.id.viewanim));

        // back on the radicals closes the panel and searches the query
        activity.onBackPressed();
        assertEquals(R.id.resultsListFlipper, flipperChild(R.id.main_flipper));
    }

    @Test
    public void aRadicalWithoutCharactersStaysOnTheRadicals() {
        // 丶, the sixth radical of one stroke, has no character in the add-on
        grid(R.id.gridView1).getChildAt(6).performClick();
        assertEquals(activity.getString(R.string.search_lookup_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.gridView1, flipperChild(R.id.viewanim));
    }

    private int flipperChild(int id) {
        return ((ExtendedViewAnimator) activity.findViewById(id)).getDisplayedChildId();
    }

    private RecyclerView grid(int id) {
        RecyclerView grid = activity.findViewById(id);
        AppRun.waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    private static String text(RecyclerView grid, int i) {
        View view = grid.getChildAt(i);
        return ((TextView) view).getText().toString();
    }
}
