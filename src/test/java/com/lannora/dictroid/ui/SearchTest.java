/*
 * Starts the app from the launcher through AppHost and types queries into the search box, reading
 * the results list back as text with AppHost.texts after host.settle. The queries cover hanzi,
 * pinyin with tone marks, pinyin with spaces, English and a wildcard, and an empty query brings
 * back the quick tabs. Two further tests cover the minimize button deleting the character before
 * the cursor and the camera button offering the camera edition through the Play Store.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppEdition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
		// The same headword is found from hanzi, from toned pinyin and from spaced pinyin.
		assertFirstRow("你好", search(activity, "你好"));
		assertFirstRow("你好", search(activity, "nǐhǎo"));
		assertFirstRow("你好", search(activity, "ni hao"));
		// reads as pinyin too, which finds nothing, so the search goes on in English
		assertFirstRow("老师", search(activity, "teacher"));
		// The leading * matches any start, and 朋友 comes first among the words ending in 友.
		assertFirstRow("朋友", search(activity, "*友"));

		// An empty query leaves the results and flips back to the quick tabs.
		search(activity, "");
		assertEquals(R.id.quicks, ((ExtendedViewAnimator) activity.findViewById(R.id.main_flipper))
				.getDisplayedChildId());
	}

	@Test
	public void backspaceKeyDeletesTheCharacterBeforeTheCursor() throws Exception {
		final SearchActivity activity = (SearchActivity) host.startFromLauncher();
		EditText box = activity.findViewById(R.id.searchQuery);
		box.setText("abc");
		// Cursor between b and c, so the click deletes b and leaves "ac".
		box.setSelection(2);
		activity.findViewById(R.id.queryMinimizeButton).performClick();
		assertEquals("ac", box.getText().toString());
		// On "ac", index 2 is the end, so the click deletes c and leaves "a".
		box.setSelection(2);
		activity.findViewById(R.id.queryMinimizeButton).performClick();
		assertEquals("a", box.getText().toString());
	}

	@Test
	public void cameraButtonOffersTheCameraEdition() throws Exception {
		final SearchActivity activity = (SearchActivity) host.startFromLauncher();
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending"; // the Play Store, where the edition is bought
		// Registers the store package so the device appears to have it installed.
		shadowOf(activity.getPackageManager()).installPackage(store);
		activity.findViewById(R.id.cameraButton).performClick();
		host.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.options)));
		// Accepting the dialog; the looper is idled so the start is recorded before it is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent offer = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The started intent's data names the camera edition's package.
		assertTrue(String.valueOf(offer), offer.getDataString().contains(AppEdition.HANPING_CHINESE_CAMERA.packageName));
	}

	private List<String> search(SearchActivity activity, String query) throws Exception {
		((EditText) activity.findViewById(R.id.searchQuery)).setText(query);
		// Lets the search triggered by setText finish before the rows are read.
		host.settle();
		return AppHost.texts(activity.findViewById(R.id.resultsList));
	}

	private static void assertFirstRow(String headword, List<String> rows) {
		// startsWith, because a row's text can hold more than the headword.
		assertTrue(rows.toString(), !rows.isEmpty() && rows.get(0).startsWith(headword));
	}
}
