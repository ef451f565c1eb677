/*
 * Checks the user-data backup through the backup screen and through a direct restore. The setup
 * stars one word before the search screen first starts, so the backup that the app writes during
 * its first set-up holds that word. One test taps rows on the backup screen and checks the toasts
 * that refuse restore and import in this edition. The other opens the backup file, checks its
 * layout, unstars the word, and restores it through the confirmation screen. It then reads the
 * database file directly to see that the star is back.
 */
package com.lannora.dictroid.vocab;

import static com.lannora.dictroid.vocab.VocabApp.app;
import static com.lannora.dictroid.vocab.VocabApp.dialog;
import static com.lannora.dictroid.vocab.VocabApp.press;
import static com.lannora.dictroid.vocab.VocabApp.settle;
import static com.lannora.dictroid.vocab.VocabApp.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.lannora.dictroid.ui.BackupRestoreActivity;
import com.lannora.dictroid.ui.RequestConfirmationActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The user data backup: the app writes it when it first sets up its data, as an archive whose
 * manifest is plain and whose data is encrypted; the backup screen keeps its restore and import
 * behind the pro check (refused in this lite edition), while a backup file handed to the app is
 * restored after confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * A fresh entry for the same word is equal enough for the store to star it and later unstar
	 * it.
	 */
	private final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");

	@Before
	public void starAndStart() throws InterruptedException {
		VocabApp.installBundledAddOns();
		// The star is in place before launchSearch, so the backup written on start counts one
		// word.
		UserWordStore.getInstance(Language.CMN, app()).starItem(teacher, null);
		VocabApp.launchSearch();
	}

	/** Clicks the row after the one that shows the text (its header when the row is the next). */
	private static void click(ListView list, String text, int after) throws InterruptedException {
		// Only the rows currently laid out are searched; a text further down the list throws the
		// error below.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				// "after" picks a following row: 1 for the row under a section header, 0 for the
				// row itself.
				list.performItemClick(list.getChildAt(i + after), i + after, i + after);
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void liteEditionRefusesRestoreAndImportOnTheBackupScreen() throws InterruptedException {
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		settle();
		assertEquals("Backup and restore (no file access)", screen.getTitle().toString());
		ListView rows = screen.findViewById(android.R.id.list);

		click(rows, "Local", 1); // the local backup: tap to restore
		assertEquals("Available with the Pro edition", ShadowToast.getTextOfLatestToast());
		click(rows, "Import backup", 0);
		assertEquals("Available with the Pro edition", ShadowToast.getTextOfLatestToast());
		// Refused actions start no activity, so no file picker was opened.
		assertNull(shadowOf(app()).getNextStartedActivity());
		click(rows, "User data", 1); // the user data: tap to back up
		assertEquals("Backup location not yet set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encryptedBackupRestoresTheStarredWords() throws Exception {
		BackupSource backup = BackupSource.getLocalBackup(true, app());
		assertEquals(1, backup.getVocabCount());
		File file = FileUtils.uriToFile(backup.getUri());
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(file)) {
			zip.stream().forEach(e -> entries.add(e.getName()));
			// The first two bytes of the data entry are compared with "PK", which starts a plain
			// zip; any other bytes show it is not stored as a plain zip.
			byte[] head = new byte[2];
			try (InputStream data = zip.getInputStream(zip.getEntry("data"))) {
				data.read(head);
			}
			assertFalse("data is not a plain zip", Arrays.equals("PK".getBytes(), head));
			// The entry is opened again because the first stream has already been read, and it is
			// decrypted with the manifest's archive URL before it is unzipped.
			try (ZipInputStream inner = new ZipInputStream(
					backup.getManifest().getArchiveUrl().decrypt(zip.getInputStream(zip.getEntry("data"))))) {
				List<String> inside = new ArrayList<>();
				for (ZipEntry e; (e = inner.getNextEntry()) != null; ) {
					inside.add(e.getName());
				}
				assertTrue(inside.toString(), inside.contains("databases/cmn_starred.db"));
			}
		}
		// The outer archive must hold exactly these two entries, in this order.
		assertEquals(Arrays.asList("manifest.xml", "data"), entries);

		// Unstarring first, and checking that the database shows none, means the later star can
		// only have come from the restore.
		UserWordStore.getInstance(Language.CMN, app()).unstarItem(teacher);
		assertArrayEquals(new String[0], starred());
		Intent restore = RequestConfirmationActivity.createRestoreUserDataIntent(backup.getUri(), app());
		Robolectric.buildActivity(RequestConfirmationActivity.class, restore).setup();
		settle();
		assertTrue(texts(dialog().getWindow().getDecorView()).toString(),
				texts(dialog().getWindow().getDecorView()).get(1).endsWith("Starred words: 1\n\nRestore from this backup?"));
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		// A confirmed restore ends by starting the search screen.
		assertEquals(SearchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(new String[]{"老師"}, starred());
	}

	/** The starred words in the user's database file, as a restarted app reads it. */
	private static String[] starred() {
		// The database file is read directly and read-only, so the check does not go through the
		// app's in-memory state.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("cmn_starred.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		     Cursor cursor = db.rawQuery("SELECT key1 FROM list L JOIN tagging I ON L._id = I.starred_id "
				     + "JOIN tags T ON T._id = I.tag_id WHERE T.tag = '_starred'", null)) {
			String[] words = new String[cursor.getCount()];
			// The array is sized from the cursor's row count, and each row fills the next slot.
			for (int i = 0; cursor.moveToNext(); i++) {
				words[i] = cursor.getString(0);
			}
			return words;
		}
	}
}
