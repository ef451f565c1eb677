package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;


import com.lannora.dictroid.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The word tree of the details screen's menu: the word's entries, opened as a new details screen;
 * decomposition is offered for one character only.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTreeTest {

    private final AppHost host = new AppHost();

    @Test
    public void treeOfAWordOpensItsEntriesAndDecompositionIsOff() throws Exception {
        Activity details = CharacterMenuTest.openDetails(host, "中文");
        Menu menu = CharacterMenuTest.menu(details);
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
}
