package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Typing in the search box of the search screen, after first run, lists the entries of the
 * installed dictionary (the sample CC-CEDICT).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final AppHost host = new AppHost();

	@Test
	public void typedQueriesListTheirEntries() throws Exception {
		final SearchActivity activity = (SearchActivity) host.startFromLauncher();
		assertFirstRow("你好", search(activity, "你好"));
		assertFirstRow("你好", search(activity, "nǐhǎo"));
		assertFirstRow("你好", search(activity, "ni hao"));
		// reads as pinyin too, which finds nothing, so the search goes on in English
		assertFirstRow("老师", search(activity, "teacher"));
		assertFirstRow("朋友", search(activity, "*友"));

		search(activity, "");
		assertEquals(R.id.quicks, ((ExtendedViewAnimator) activity.findViewById(R.id.main_flipper))
				.getDisplayedChildId());
	}

	private List<String> search(SearchActivity activity, String query) throws Exception {
		((EditText) activity.findViewById(R.id.searchQuery)).setText(query);
		host.settle();
		return AppHost.texts(activity.findViewById(R.id.resultsList));
	}

	private static void assertFirstRow(String headword, List<String> rows) {
		assertTrue(rows.toString(), !rows.isEmpty() && rows.get(0).startsWith(headword));
	}
}
