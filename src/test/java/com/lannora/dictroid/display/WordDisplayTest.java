/*
 * Drives the dictionary through AppHost the way a user would. It types queries into the search
 * box, reads the first result row and its colour spans, and opens the details screen. Chinese
 * settings are changed by walking the settings screens and picking from the choice dialog. Every
 * helper finishes what it opened and settles, so the same SearchActivity is back on top for the
 * next step. Checks can therefore alternate freely between changing settings and searching. The
 * second test measures drawn pixels instead of reading text.
 */
package com.lannora.dictroid.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ChinesePrefs;
import app.core.ToneColors;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.FirstRunForTests;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.DetailsActivityTest;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.ui.SettingsActivity;
import com.lannora.dictroid.word.zh.view.SimpleZhWordLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * How words show in the result rows and on the details screen: in the script, phonetic and tone
 * colouring chosen in the Chinese settings (simplified with tone-marked pinyin by default).
 */
@RunWith(RobolectricTestRunner.class)
public class WordDisplayTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds this test's task stack; each helper below launches, finishes and settles through it.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void rowsAndDetailsFollowTheChineseSettings() throws Exception {
		// Runs before the host opens the app, so the launcher start already finds what it
		// installs.
		FirstRunForTests.install(app);
		final SearchActivity search = (SearchActivity) host.startFromLauncher();
		assertEquals("中国 zhōng guó China", firstRow(search, "zhong guo"));
		// by default the tone colours go to the characters
		final ToneColors colors = ChinesePrefs.getInstance(app).getColorScheme();
		// Span ranges are offsets into "中国 zhōng guó China": the tone 1 colour covers 0-1 (中) and
		// the tone 2 colour covers 1-2 (国).
		assertEquals("[" + colors.getColor(1) + "@0-1, " + colors.getColor(2) + "@1-2]", colours(rowText(search)));
		assertDetailsShow("中国 zhōng guó", search);
		// a text of several words: its own row first, then the words
		assertEquals("你好老师 nǐ hǎo lǎo shī", firstRow(search, "你好老師"));

		// Entries are picked by position in the Chinese settings list, and the label must equal
		// the dialog item exactly.
		chooseInChineseSettings(0, "traditional");
		chooseInChineseSettings(1, "Zhuyin (ㄓㄨㄥ ㄨㄣˊ)");
		assertEquals("中國 ㄓㄨㄥ ㄍㄨㄛˊ China", firstRow(search, "中国"));
		assertDetailsShow("中國 ㄓㄨㄥ ㄍㄨㄛˊ", search);

		// both scripts: the other one in brackets, its characters that are the same as dashes
		chooseInChineseSettings(0, "simplified [traditional]");
		chooseInChineseSettings(1, "Pinyin (zhōng wén)");
		// the tone colours go to the pinyin (its label names the phonetic), which then shows no marks
		chooseInChineseSettings(2, "Pinyin");
		assertEquals("中国 [-國] zhong guo China", firstRow(search, "zhong guo"));
		// The prefix "中国 [-國] " is 8 chars, so "zhong" spans 8-13, a space sits at 13 and "guo"
		// spans 14-17.
		assertEquals("[" + colors.getColor(1) + "@8-13, " + colors.getColor(2) + "@14-17]",
				colours(rowText(search)));
		// Unlike the row, the details heading puts no space before the bracket and keeps the tone
		// marks.
		assertDetailsShow("中国[-國] zhōng guó", search);

		chooseInChineseSettings(0, "traditional [simplified]");
		assertEquals("中國 [-国] zhong guo China", firstRow(search, "中国"));
		assertDetailsShow("中國[-国] zhōng guó", search);
	}

	/** The details heading draws the chosen script: 国 (simplified) has fewer strokes, so less ink, than 國. */
	@Test
	public void detailsHeadingDrawsTheChosenScript() throws Exception {
		FirstRunForTests.install(app);
		final SearchActivity search = (SearchActivity) host.startFromLauncher();
		chooseInChineseSettings(0, "simplified");
		final int[] simplified = headingInk(search);
		chooseInChineseSettings(0, "traditional");
		final int[] traditional = headingInk(search);
		// Heading child 1 must draw fewer opaque pixels for the simplified form than for the
		// traditional one.
		assertTrue(simplified[1] + " < " + traditional[1], simplified[1] < traditional[1]);

		// both scripts: the other one follows in brackets
		chooseInChineseSettings(0, "simplified [traditional]");
		final int[] simplifiedFirst = headingInk(search);
		chooseInChineseSettings(0, "traditional [simplified]");
		final int[] traditionalFirst = headingInk(search);
		// Adding the bracketed script leaves child 1's ink unchanged in either order.
		assertEquals(simplified[1], simplifiedFirst[1]);
		assertEquals(traditional[1], traditionalFirst[1]);
		// Child 4 must draw more with simplified first than with traditional first.
		assertTrue(simplifiedFirst[4] + " > " + traditionalFirst[4], simplifiedFirst[4] > traditionalFirst[4]);
	}

	/** For 中国 on the details screen: the opaque pixels each view of the heading draws. */
	private int[] headingInk(SearchActivity search) throws Exception {
		firstRow(search, "zhong guo");
		final ListView results = search.findViewById(R.id.resultsList);
		// The row position is offset by the header count, because header views take the first
		// positions of the list.
		results.performItemClick(results.getChildAt(results.getHeaderViewsCount()),
				results.getHeaderViewsCount(), 0);
		host.settle();
		final DetailsActivity details = (DetailsActivity) host.top();
		final SimpleZhWordLayout heading = DetailsActivityTest.find(details.getWindow().getDecorView(),
				SimpleZhWordLayout.class);
		final int[] ink = new int[heading.getChildCount()];
		for (int i = 0; i < ink.length; i++) {
			final View view = heading.getChildAt(i);
			// Both sides are clamped to 1, since createBitmap rejects a zero width or height, as
			// an unlaid view would have.
			final Bitmap drawn = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
					Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(drawn));
			for (int y = 0; y < drawn.getHeight(); y++) {
				for (int x = 0; x < drawn.getWidth(); x++) {
					// Only pixels more than half opaque count, so faint anti-aliased edges add
					// little.
					if (Color.alpha(drawn.getPixel(x, y)) > 128) {
						ink[i]++;
					}
				}
			}
		}
		// Finishing and settling pops the details screen, and AppHost resumes the search screen
		// underneath it.
		details.finish();
		host.settle();
		return ink;
	}

	/** The tone colours of the text, each with the range it covers. */
	private static String colours(CharSequence text) {
		// The cast assumes the row text carries spans; a plain String here fails with
		// ClassCastException.
		final Spanned spanned = (Spanned) text;
		final List<String> colours = new ArrayList<>();
		for (ForegroundColorSpan span : spanned.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			colours.add(span.getForegroundColor() + "@" + spanned.getSpanStart(span) + "-" + spanned.getSpanEnd(span));
		}
		return colours.toString();
	}

	private static CharSequence rowText(SearchActivity search) {
		final ListView results = search.findViewById(R.id.resultsList);
		// Reads the text view of the first non-header row, the same row that firstRow reports.
		return ((TextView) results.getChildAt(results.getHeaderViewsCount()).findViewById(R.id.text)).getText();
	}

	private String firstRow(SearchActivity search, String query) throws Exception {
		((EditText) search.findViewById(R.id.searchQuery)).setText(query);
		// Setting the text starts the search; settle waits until the results are shown.
		host.settle();
		final List<String> rows = AppHost.texts(search.findViewById(R.id.resultsList));
		// Keeps only the first line of the first visible text, for example "中国 zhōng guó China".
		return rows.get(0).split("\n")[0];
	}

	private void assertDetailsShow(String headword, SearchActivity search) throws Exception {
		final List<String> texts = openFirstRow(search);
		// The headword must equal one whole visible text, not merely appear inside one.
		assertTrue(texts.toString(), texts.contains(headword));
	}

	private List<String> openFirstRow(SearchActivity search) throws Exception {
		final ListView results = search.findViewById(R.id.resultsList);
		results.performItemClick(results.getChildAt(results.getHeaderViewsCount()),
				results.getHeaderViewsCount(), 0);
		host.settle();
		final DetailsActivity details = (DetailsActivity) host.top();
		final List<String> texts = AppHost.texts(details.findViewById(android.R.id.content));
		details.finish();
		host.settle();
		return texts;
	}

	/** Opens the Chinese settings from the settings screen and picks the choice of an entry. */
	private void chooseInChineseSettings(int position, String label) throws Exception {
		// Settings open on top of the search screen in the host's single task.
		host.launch(new Intent(app, SettingsActivity.class));
		host.settle();
		// Clicking entry 0 of the settings list opens the Chinese settings, which are read below
		// from fragment_container.
		screen(R.id.optionsFrame).onItemClick(null, null, 0, 0);
		host.settle();
		final PreferenceScreen chinese = screen(com.lannora.lib.common.R.id.fragment_container);
		chinese.onItemClick(null, null, position, position);
		// Idling lets the choice dialog show, so getLatestDialog returns it.
		ShadowLooper.idleMainLooper();
		final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		// Linear search for the label; String.valueOf also copes with a null item.
		while (i < choices.getCount() && !label.equals(String.valueOf(choices.getItemAtPosition(i)))) {
			i++;
		}
		assertTrue(label, i < choices.getCount());
		// A freshly made item view is passed, since the list holds no laid-out children under the
		// test.
		choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		// Two finishes close the Chinese settings and then the settings screen, each settled so
		// search is back on top.
		host.top().finish();
		host.settle();
		host.top().finish();
		host.settle();
	}

	private PreferenceScreen screen(int containerId) {
		ShadowLooper.idleMainLooper();
		// Uses the framework FragmentManager, because PreferenceFragment belongs to
		// android.preference.
		return ((PreferenceFragment) host.top().getFragmentManager().findFragmentById(containerId))
				.getPreferenceScreen();
	}
}
