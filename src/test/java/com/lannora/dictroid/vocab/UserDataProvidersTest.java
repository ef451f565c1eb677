package com.lannora.dictroid.vocab;

import static com.lannora.dictroid.vocab.VocabApp.app;
import static com.lannora.dictroid.vocab.VocabApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.core.AppBase;
import app.dict.words.Word;
import app.lookup.WordUris;
import app.mandarin.MandarinLanguage;
import app.starred.DictHelper;
import app.starred.StarProvider;
import app.tags.TagManager;

import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.FileBackup;
import com.lannora.dictroid.util.UserDataProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The providers through which the widget and the other editions reach the user's data: stars go
 * through the dictionary provider (known callers only), and another edition reads this one's user
 * data archive from the user data provider.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataProvidersTest {

	private final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");

	@Before
	public void firstRun() throws InterruptedException {
		VocabApp.installBundledAddOns();
		VocabApp.launchSearch();
	}

	/** Android tells the provider which package calls it. */
	private static void calledBy(String callingPackage) {
		Uri dictProvider = Uri.parse("content://" + StarProvider.authorityFor(app().getPackageName()));
		shadowOf(ShadowContentResolver.getProvider(dictProvider)).setCallingPackage(callingPackage);
	}

	private void widgetAction(String action) throws InterruptedException {
		app().sendBroadcast(new Intent(action, WordUris.toUri(teacher)).setClass(app(), StackWidgetProvider.class));
		settle();
	}

	@Test
	public void widgetStarsAndUnstarsThroughTheDictionaryProvider() throws InterruptedException {
		calledBy(app().getPackageName());
		TagManager lists = AppBase.getInstance().getVocabLoader();
		DictHelper dict = DictHelper.create(app());

		widgetAction("ACTION_STAR");
		assertEquals("Starred: 老师", ShadowToast.getTextOfLatestToast());
		assertTrue(lists.isStarred(teacher));
		assertEquals(Boolean.TRUE, dict.isStarred(teacher));

		widgetAction("ACTION_UNSTAR");
		assertEquals("Unstarred: 老师", ShadowToast.getTextOfLatestToast());
		assertFalse(lists.isStarred(teacher));
		assertEquals(Boolean.FALSE, dict.isStarred(teacher));
	}

	@Test
	public void unknownAppCannotStar() throws InterruptedException {
		calledBy("com.example.other");
		widgetAction("ACTION_STAR");
		assertEquals("Could not star the word", ShadowToast.getTextOfLatestToast());
		assertFalse(AppBase.getInstance().getVocabLoader().isStarred(teacher));
	}

	/**
	 * As UserDataProvider.restoreBackup reads it, but only once the provider's writer thread is
	 * done: Robolectric's pipe is a file, whose reader would stop at what is written so far.
	 */
	@Test
	public void otherEditionReadsTheUserDataArchive() throws Exception {
		calledBy(app().getPackageName());
		assertTrue(DictHelper.create(app()).starWord(teacher) > 0);

		File copy = new File(app().getCacheDir(), "archive.zip");
		try (InputStream in = app().getContentResolver().openInputStream(
				UserDataProvider.archiveUri(AppEdition.fromContext(app())))) {
			settle();
			Files.copy(in, copy.toPath());
		}
		assertEquals(1, FileBackup.fromFile(copy, app()).getVocabCount());
		try {
			app().getContentResolver().query(UserDataProvider.buildUri("prefs/lang/cmn", AppEdition.fromContext(app())),
					null, "key=?", new String[]{"x"}, null);
			fail("selection taken");
		} catch (IllegalArgumentException expected) {
			// the provider takes no selection
		}
	}
}
