/*
 * Drives the search screen's tags tab under Robolectric using three Mandarin words. Each test
 * first writes stars or tags straight into the Mandarin UserWordStore and then launches the search
 * screen. It works the screen through clicks, long clicks, back presses and dialog buttons,
 * calling settle() after each one before it reads the title, the result rows or the list rows. The
 * rename and delete test then checks the store itself, which shows that the dialogs change the
 * stored tags and not just what is on screen.
 */
package com.lannora.dictroid.vocab;

import static com.lannora.dictroid.vocab.VocabApp.app;
import static com.lannora.dictroid.vocab.VocabApp.dialog;
import static com.lannora.dictroid.vocab.VocabApp.items;
import static com.lannora.dictroid.vocab.VocabApp.pick;
import static com.lannora.dictroid.vocab.VocabApp.press;
import static com.lannora.dictroid.vocab.VocabApp.results;
import static com.lannora.dictroid.vocab.VocabApp.settle;
import static com.lannora.dictroid.vocab.VocabApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's word lists as the search screen's tags tab shows them: the starred list, the user's
 * own tags (grouped by "group::name") and the HSK lists of the bundled core vocab add-on.
 */
@RunWith(RobolectricTestRunner.class)
public class VocabListsTest {

	/**
	 * Each entry is built from the traditional form, the simplified form and pinyin with tone
	 * digits. A result row shows the simplified form with tone marks, so "lao3 shi1" reads "lǎo
	 * shī", as the first test checks.
	 */
	private final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");
	private final Word hello = MandarinLanguage.getInstance().createEntry("你好", "你好", "ni3 hao3");
	private final Word student = MandarinLanguage.getInstance().createEntry("學生", "学生", "xue2 sheng5");

	/**
	 * Runs before every test, so the HSK chooser in the first test always has the bundled lists to
	 * offer.
	 */
	@Before
	public void firstRun() throws InterruptedException {
		VocabApp.installBundledAddOns();
	}

	/**
	 * Reads the header that names whichever list is open: "Starred", an HSK level, or the full
	 * own-tag name including its group.
	 */
	private static String title(SearchActivity search) {
		return ((TextView) search.findViewById(R.id.titleText)).getText().toString();
	}

	@Test
	public void starredAndHskListsOpenFromTheTagsTab() throws InterruptedException {
		// Teacher is the only starred word, so the Starred list must hold exactly one row.
		UserWordStore.getInstance(Language.CMN, app()).starItem(teacher, null);
		SearchActivity search = VocabApp.launchSearch();

		search.findViewById(R.id.learned_tag_group).performClick();
		settle();
		assertEquals("Starred", title(search));
		List<String> rows = results(search);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("老师 lǎo shī teacher"));

		// Going back returns to the tags tab. There, the first row of the core tag list opens a
		// chooser of HSK levels rather than a list of words.
		search.onBackPressed();
		settle();
		RecyclerView coreTags = search.findViewById(R.id.core_tag_list);
		coreTags.getChildAt(0).performClick();
		settle();
		assertEquals(Arrays.asList("HSK 1", "HSK 2", "HSK 3", "HSK 4", "HSK 5"), items());
		pick("HSK 2");
		assertEquals("HSK 2", title(search));
		rows = results(search);
		// Eight rows is the size of the bundled HSK 2 list, and its first row is the word for the
		// courteous "you".
		assertEquals(rows.toString(), 8, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("您 nín you (courteous"));
	}

	@Test
	public void ownTagsAreListedWithGroupsOfTheirOwn() throws InterruptedException {
		UserWordStore store = UserWordStore.getInstance(Language.CMN, app());
		// The tags give two top-level rows. "greetings" stands alone, while "school::people" and
		// "school::lesson 1" share the group "school", shown as one row ending in an ellipsis.
		store.setItemTags(hello, null, Collections.singleton("greetings"));
		store.setItemTags(teacher, null, Collections.singleton("school::people"));
		store.setItemTags(student, null, new HashSet<>(Arrays.asList("school::people", "school::lesson 1")));
		SearchActivity search = VocabApp.launchSearch();

		RecyclerView userTags = search.findViewById(R.id.tag_list);
		assertEquals(Arrays.asList("greetings", "school…"), texts(userTags));
		userTags.getChildAt(1).performClick();
		settle();
		// Opening the group lists the tag names without the "school::" prefix, and "lesson 1"
		// comes before "people".
		assertEquals(Arrays.asList("lesson 1", "people"), items());
		pick("people");
		assertEquals("school::people", title(search));
		List<String> rows = results(search);
		// Two rows, because both teacher and student carry school::people.
		assertEquals(rows.toString(), 2, rows.size());

		search.onBackPressed();
		settle();
		userTags = search.findViewById(R.id.tag_list);
		userTags.getChildAt(0).performClick();
		settle();
		assertEquals("greetings", title(search));
		rows = results(search);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("你好 nǐ hǎo hello"));
		// The header is captured while the greetings list is open and clicked only after going
		// back. It then lists 3 words: hello, teacher and student, which are every word with an
		// own tag.
		View tagged = search.findViewById(R.id.user_tag_header);
		search.onBackPressed();
		settle();
		tagged.performClick();
		settle();
		assertEquals(3, results(search).size());
	}

	@Test
	public void ownTagIsRenamedAndDeletedFromItsMenu() throws InterruptedException {
		UserWordStore store = UserWordStore.getInstance(Language.CMN, app());
		store.setItemTags(hello, null, Collections.singleton("greetings"));
		store.setItemTags(teacher, null, Collections.singleton("school"));
		SearchActivity search = VocabApp.launchSearch();

		RecyclerView userTags = search.findViewById(R.id.tag_list);
		// A long click on the first row, greetings, opens its menu. The menu's first text is the
		// tag name followed by its word count, here 1 for hello.
		userTags.getChildAt(0).performLongClick();
		settle();
		assertEquals("greetings (1)", texts(dialog().getWindow().getDecorView()).get(0));
		pick("Rename");
		ArrayList<View> name = new ArrayList<>();
		// The rename field is found by the old name it is prefilled with.
		dialog().getWindow().getDecorView().findViewsWithText(name, "greetings", View.FIND_VIEWS_WITH_TEXT);
		((EditText) name.get(0)).setText("hellos");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singleton("hellos"), store.getCustomTags(hello));

		userTags = search.findViewById(R.id.tag_list);
		// After the rename, the rows read "hellos" and then "school", so index 1 is school.
		userTags.getChildAt(1).performLongClick();
		settle();
		pick("Delete");
		// Delete asks for confirmation. Once confirmed, teacher has no tags left and only "hellos"
		// is still listed.
		press(DialogInterface.BUTTON_POSITIVE); // confirmed
		assertEquals(Collections.emptySet(), store.getCustomTags(teacher));
		assertEquals(Collections.singletonList("hellos"), texts(search.findViewById(R.id.tag_list)));
	}
}
