package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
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

/**
 * The word tree of the details screen's menu: the word's entries, opened as a new details screen;
 * decomposition is offered for one character only.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTreeTest {

    private final AppHost host = new AppHost();

    @Test
    public void treeOfAWordOpensItsEntriesAndDecompositionIsOff() throws Exception {
        Activity details = openDetails("中文");
        Menu menu = menu(details);
        // decomposition is for one character only
        assertFalse(menu.findItem(2).isEnabled());

        menu.performIdentifierAction(3, 0);
        host.settle();
        assertTrue(host.top() instanceof DetailsActivity && host.top() != details);
        // the word's own tree: its entries in the dictionary and the core vocab, with its examples
        List<String> texts = AppHost.texts(host.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("中文 zhōng wén") && texts.contains("• Chinese language")
                && texts.contains("HSK 3"));
    }

    private Activity openDetails(String query) throws Exception {
        host.startFromLauncher();
        host.launch(UriBuilder.createSearchIntent(query, null, RuntimeEnvironment.getApplication()));
        host.settle();
        ListView results = host.top().findViewById(R.id.resultsList);
        results.performItemClick(null, results.getHeaderViewsCount(), 0);
        host.settle();
        assertEquals(DetailsActivity.class, host.top().getClass());
        return host.top();
    }

    private static Menu menu(Activity details) {
        return ((ActionMenuView) details.findViewById(R.id.actionMenuView)).getMenu();
    }
}
