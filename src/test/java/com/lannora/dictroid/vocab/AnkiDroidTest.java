/*
 * Drives the AnkiDroid integration through the app's own screens, with AnkiDroid faked as an
 * installed package, a registered flashcard provider and an editor activity. Each test starts from
 * a first run with one starred word that carries a note. It then opens the Anki settings from the
 * search screen's drawer, grants the database permission, and checks what each tool writes by
 * reading the provider back. The helpers must run in the order the UI needs: install, launch
 * search, open settings, grant, then tap rows or pick dialog items. Each step calls settle() so
 * that background work has finished before anything is asserted.
 */
package com.lannora.dictroid.vocab;

import static com.lannora.dictroid.vocab.VocabApp.app;
import static com.lannora.dictroid.vocab.VocabApp.dialog;
import static com.lannora.dictroid.vocab.VocabApp.pick;
import static com.lannora.dictroid.vocab.VocabApp.press;
import static com.lannora.dictroid.vocab.VocabApp.settle;
import static com.lannora.dictroid.vocab.VocabApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.mandarin.MandarinLanguage;
import app.notetype.FlashcardContract;
import app.tags.UserWordStore;

import com.google.android.material.navigation.NavigationView;
import com.ichi2.anki.provider.FlashcardProvider;
import com.lannora.dictroid.R;
import com.lannora.dictroid.anki.AnkiDroidPreferenceActivity;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * AnkiDroid is another app: where it is installed, its package and the stand-in of its flashcard
 * provider are registered, and the app gets the permission to use its database when it asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AnkiDroidTest {

	/**
	 * The permission the settings screen must request; openAnkiSettingsAndGrant compares it with
	 * the first name in the system prompt's request.
	 */
	private static final String PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

	@Before
	public void firstRunAndAStarredWord() {
		// Must run before any store access so the app's first-run setup exists, as if in a fresh
		// process.
		VocabApp.installBundledAddOns();
		UserWordStore store = UserWordStore.getInstance(Language.CMN, app());
		// The star makes the "1 starred/tagged items" count in the setup dialog, and the single
		// card counted by the export toasts.
		store.starItem(MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1"), null);
		// The note is set on a fresh entry for the same word, so it attaches to the starred item;
		// starredWordsAreExportedToADeckFromTheirList later finds it as a note field.
		store.setItemNotes(MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1"), null, "at school");
	}

	private static void installAnkiDroid() {
		PackageInfo anki = new PackageInfo();
		anki.packageName = "com.ichi2.anki";
		anki.setLongVersionCode(21_700_300L);
		anki.requestedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		anki.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
		anki.applicationInfo = new ApplicationInfo();
		anki.applicationInfo.packageName = anki.packageName;
		// Registers the package so that the app's installed-package checks find AnkiDroid;
		// withoutAnkiDroidTheSettingsAskToInstallIt skips this and gets the install prompt
		// instead.
		shadowOf(app().getPackageManager()).installPackage(anki);
		// Content resolver queries on the contract's authority now reach this provider, which is
		// what cardsInDeck and the notes query read back.
		Robolectric.setupContentProvider(FlashcardProvider.class, FlashcardContract.contentUri.getAuthority());
		// its card editor, which takes the flashcards of other apps
		ComponentName editor = new ComponentName(anki.packageName, "com.ichi2.anki.CardEditor");
		// The editor activity with its CREATE_FLASHCARD filter lets resolveActivity in
		// detailsMenuCreatesAFlashcardInAnkiDroid resolve the flashcard intent to the AnkiDroid
		// package.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(editor);
		IntentFilter filter = new IntentFilter("org.openintents.action.CREATE_FLASHCARD");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(editor, filter);
	}

	/** The drawer's AnkiDroid item, as the user picks it; returns the screen it opens. */
	private static Activity openAnkiSettings(SearchActivity search) throws InterruptedException {
		DrawerLayout drawer = search.findViewById(R.id.drawer_layout);
		NavigationView menu = search.findViewById(R.id.main_menu);
		drawer.openDrawer(menu, false);
		// Lets the drawer's open finish before the menu action fires, and the close finish before
		// the started intent is read.
		settle();
		menu.getMenu().performIdentifierAction(R.id.open_anki_settings, 0);
		drawer.closeDrawer(menu, false);
		settle();
		// Robolectric only records started activities, so the intent is taken from the queue and
		// the settings screen is built from it by hand.
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(AnkiDroidPreferenceActivity.class.getName(), started.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(AnkiDroidPreferenceActivity.class, started).setup().get();
		settle();
		return settings;
	}

	/**
	 * The Anki settings past their setup: its dialog asks for AnkiDroid's permission, which the
	 * system's prompt grants; the dialog that follows tells of the setup done.
	 */
	private static Activity openAnkiSettingsAndGrant(SearchActivity search) throws InterruptedException {
		Activity settings = openAnkiSettings(search);
		// The first dialog of a fresh settings screen explains the permission; its positive button
		// sends the request.
		assertTrue(dialogTexts().contains("Allow this app to add cards to AnkiDroid."));
		press(DialogInterface.BUTTON_POSITIVE);
		// The permission request appears as an activity started for result, and its request code
		// is needed to deliver the answer.
		ShadowActivity.IntentForResult prompt = shadowOf(settings).getNextStartedActivityForResult();
		String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(PERMISSION, asked[0]);
		// The permission is granted before the callback runs, so that any check the fragment makes
		// inside onRequestPermissionsResult already sees it as held.
		shadowOf(app()).grantPermissions(PERMISSION);
		// Robolectric shows no real prompt, so the result is passed to the settings fragment
		// directly.
		settings.getFragmentManager().findFragmentById(R.id.mainLayout).onRequestPermissionsResult(
				prompt.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		settle();
		return settings;
	}

	private static List<String> dialogTexts() {
		// dialog() returns null when no dialog is showing, so this fails at once if the expected
		// dialog never appeared.
		return texts(dialog().getWindow().getDecorView());
	}

	/** Taps the row of the settings screen with that title; returns the rows' titles. */
	private static List<String> tap(Activity settings, String title) throws InterruptedException {
		ListView list = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.mainLayout))
				.getListView();
		List<String> titles = new ArrayList<>();
		// Every row is read, even after a match, so the titles the caller checks are complete. A
		// missing title clicks nothing and does not fail here.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
			if (titles.get(i).equals(title)) {
				// getChildAt(i) matches adapter position i only while the list is not scrolled,
				// which holds for these short screens.
				list.performItemClick(list.getChildAt(i), i, i);
				settle();
			}
		}
		return titles;
	}

	/** The first card type of the dialog that asks for one. */
	private static void pickFirstCardType() throws InterruptedException {
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Q: Hanzi"));
		// A null view with position 0 is enough for the list's item click listener to take the
		// first card type.
		dialog().getListView().performItemClick(null, 0, 0);
		settle();
	}

	/** The cards of the deck that the app made, as the stand-in of AnkiDroid keeps them. */
	private static int cardsInDeck(String name) {
		try (Cursor decks = app().getContentResolver().query(FlashcardContract.DecksContract.decksUri,
				FlashcardContract.DecksContract.deckProjection, "deck_name = ?", new String[]{name}, null)) {
			assertTrue(name, decks.moveToFirst());
			// Column 2 of deckProjection holds the count this helper returns.
			return decks.getInt(2);
		}
	}

	@Test
	public void drawerOpensTheAnkiSettingsWhoseToolsActOnTheCards() throws InterruptedException {
		installAnkiDroid();
		SearchActivity search = VocabApp.launchSearch();
		Activity settings = openAnkiSettingsAndGrant(search);
		// Appears only after the permission grant. Its positive button starts the export, which
		// asks for a card type.
		assertTrue(dialogTexts().toString(), dialogTexts().contains(
				"AnkiDroid has been successfully set up. Would you like to export your 1 starred/tagged items now?"));
		press(DialogInterface.BUTTON_POSITIVE);
		pickFirstCardType();
		assertEquals("1 cards added", ShadowToast.getTextOfLatestToast());

		// The update tool runs on the single note just exported, whose content still matches the
		// starred word.
		List<String> rows = tap(settings, "Update cards…");
		assertTrue(rows.toString(), rows.containsAll(List.of("Add starred words to AnkiDroid", "AnkiDroid deck", "Tools",
				"Export words to AnkiDroid", "Update cards…", "Delete empty cards…", "Reset card templates and styles")));
		// the notes are as the starred words give them
		assertEquals("No cards need updating", ShadowToast.getTextOfLatestToast());
		tap(settings, "Delete empty cards…");
		// The dialog lists the empty cards it found; picking its first row deletes them, which
		// leaves the deck with no cards.
		assertTrue(dialogTexts().toString(), dialogTexts().contains("1 cards"));
		dialog().getListView().performItemClick(null, 0, 0);
		settle();
		assertEquals("1 cards deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, cardsInDeck("Hanping Chinese"));
		tap(settings, "Reset card templates and styles");
		assertEquals("Successfully reset card templates and styles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deckSettingStaysOffWhileStarredWordsAreNotAdded() throws InterruptedException {
		installAnkiDroid();
		SearchActivity search = VocabApp.launchSearch();
		Activity settings = openAnkiSettingsAndGrant(search);
		// Declines the offer to export now, so no starred words are added before the row is
		// tapped.
		press(DialogInterface.BUTTON_NEGATIVE);
		tap(settings, "Add starred words to AnkiDroid");
		// The screen is finished and opened again so the deck row's enabled state is read from a
		// newly built screen.
		settings.finish();
		settle();

		// the screen opened again
		ListView list = ((PreferenceFragment) openAnkiSettings(search).getFragmentManager()
				.findFragmentById(R.id.mainLayout)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference row = (Preference) list.getAdapter().getItem(i);
			if ("AnkiDroid deck".equals(String.valueOf(row.getTitle()))) {
				assertFalse(row.isEnabled());
				// Returns as soon as the deck row is found; reaching fail means no row had that
				// title.
				return;
			}
		}
		fail("no deck setting");
	}

	@Test
	public void starredWordsAreExportedToADeckFromTheirList() throws InterruptedException {
		installAnkiDroid();
		SearchActivity search = VocabApp.launchSearch();
		Activity settings = openAnkiSettingsAndGrant(search);
		press(DialogInterface.BUTTON_NEGATIVE);
		settings.finish();
		settle();

		// A long click on the starred group opens its list dialog, which includes the export item.
		search.findViewById(R.id.learned_tag_group).performLongClick();
		settle();
		pick("Export to AnkiDroid");
		pickFirstCardType();
		assertEquals("1 cards added", ShadowToast.getTextOfLatestToast());
		assertEquals(1, cardsInDeck("Hanping Chinese"));
		try (Cursor notes = app().getContentResolver().query(FlashcardContract.NotesContract.notesV2Uri,
				new String[]{"flds", "tags"}, null, null, null)) {
			assertTrue(notes.moveToFirst());
			// the fields Traditional, Simplified, Pinyin, Meaning, Notes..., the hanzi coloured by tone
			assertTrue(notes.getString(0), notes.getString(0).startsWith("<span class=cmn_tone3>老</span>"
					+ "<span class=cmn_tone1>師</span>\u001f<span class=cmn_tone3>老</span><span class=cmn_tone1>师</span>"
					+ "\u001flao3 shi1\u001fteacher"));
			assertTrue(notes.getString(0), notes.getString(0).contains("\u001fat school\u001f"));
			assertEquals("_starred", notes.getString(1));
		}
	}

	@Test
	public void detailsMenuCreatesAFlashcardInAnkiDroid() throws InterruptedException {
		installAnkiDroid();
		SearchActivity search = VocabApp.launchSearch();
		search.findViewById(R.id.learned_tag_group).performClick();
		settle();
		ListView results = search.findViewById(R.id.resultsList);
		// Position headerViewsCount is the first word row after the list headers, here the one
		// starred word.
		results.performItemClick(null, results.getHeaderViewsCount(), 0);
		Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		settle();

		((ActionMenuView) details.findViewById(R.id.actionMenuView)).getMenu().performIdentifierAction(1, 0);
		Intent flashcard = shadowOf(app()).getNextStartedActivity();
		assertEquals("org.openintents.action.CREATE_FLASHCARD", flashcard.getAction());
		assertEquals("com.ichi2.anki", app().getPackageManager().resolveActivity(flashcard, 0).activityInfo.packageName);
		assertTrue(flashcard.getStringExtra("SOURCE_TEXT"), flashcard.getStringExtra("SOURCE_TEXT").startsWith("老师 lǎo shī"));
		assertTrue(flashcard.getStringExtra("TARGET_TEXT"), flashcard.getStringExtra("TARGET_TEXT").startsWith("• teacher"));
	}

	@Test
	public void withoutAnkiDroidTheSettingsAskToInstallIt() throws InterruptedException {
		SearchActivity search = VocabApp.launchSearch();
		openAnkiSettings(search);
		assertTrue(dialogTexts().toString(), dialogTexts().contains("AnkiDroid is not installed. Install it to make cards."));
	}
}
