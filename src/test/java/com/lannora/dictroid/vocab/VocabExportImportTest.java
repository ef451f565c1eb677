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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;

import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.RedirectActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tags tab shares the user's lists as a list file and imports list files back: the own
 * format keeps stars, tags and notes; a file of no known format is refused with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class VocabExportImportTest {

	private final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");
	private final Word hello = MandarinLanguage.getInstance().createEntry("你好", "你好", "ni3 hao3");

	@Before
	public void firstRun() throws InterruptedException {
		VocabApp.installBundledAddOns();
	}

	private static void tagsMenu(SearchActivity search, int itemId) throws InterruptedException {
		ActionMenuView menu = search.findViewById(R.id.action_menu_view);
		assertTrue(menu.getMenu().findItem(itemId).isEnabled());
		menu.getMenu().performIdentifierAction(itemId, 0);
		settle();
	}

	@Test
	public void sharedListFileImportsBackIntoTheLists() throws Exception {
		UserWordStore store = UserWordStore.getInstance(Language.CMN, app());
		store.starItem(teacher, null);
		store.setItemTags(hello, null, Collections.singleton("greetings"));
		SearchActivity search = VocabApp.launchSearch();

		// share: the export terms come first, then the file goes to the share chooser
		tagsMenu(search, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", shared.getScheme());
		String listFile;
		try (InputStream in = app().getContentResolver().openInputStream(shared)) {
			listFile = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(listFile, listFile.startsWith("// hanping export\n"));
		assertTrue(listFile, listFile.contains("\n老师\t老師\tlao3 shi1\tteacher"));
		assertTrue(listFile, listFile.contains("\n你好\t你好\tni3 hao3\thello"));

		store.unstarItem(teacher);
		store.deleteCustomTag("greetings");
		assertFalse(store.isStarred(teacher));

		// import: the file picked in the device's file picker is read into a preview, then imported
		ComponentName files = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
		IntentFilter getContent = new IntentFilter(Intent.ACTION_GET_CONTENT);
		getContent.addCategory(Intent.CATEGORY_DEFAULT);
		getContent.addDataType("*/*");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(files);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(files, getContent);
		tagsMenu(search, 2);
		Intent picker = shadowOf(app()).getNextStartedActivity();
		shadowOf(search).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared));
		settle();
		List<String> preview = texts(search.findViewById(R.id.resultsList));
		assertEquals("2 items found", preview.get(0));
		assertTrue(preview.toString(), preview.contains("Stars (1)"));
		search.findViewById(R.id.importButton).performClick();
		settle();
		press(DialogInterface.BUTTON_NEGATIVE); // one tag on some of the words: no grouping tag
		settle();
		assertEquals(2, results(search).size());
		assertTrue(store.isStarred(teacher));
		assertEquals(Collections.singleton("greetings"), store.getCustomTags(hello));
	}

	/** A list's menu offers the file of another app (here Inkstone) only once that app is installed. */
	@Test
	public void inkstoneFileIsSharedOnceInkstoneIsInstalled() throws Exception {
		UserWordStore.getInstance(Language.CMN, app()).starItem(teacher, null);
		SearchActivity search = VocabApp.launchSearch();
		search.findViewById(R.id.learned_tag_group).performLongClick();
		settle();
		assertFalse(items().toString(), items().contains("Share for Inkstone"));
		dialog().dismiss();

		PackageInfo inkstone = new PackageInfo();
		inkstone.packageName = "com.inkstone.app";
		inkstone.applicationInfo = new ApplicationInfo();
		inkstone.applicationInfo.packageName = inkstone.packageName;
		shadowOf(app().getPackageManager()).installPackage(inkstone);
		search.findViewById(R.id.learned_tag_group).performLongClick();
		settle();
		pick("Share for Inkstone");
		press(DialogInterface.BUTTON_POSITIVE); // the export terms, at the first export
		Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String file;
		try (InputStream in = app().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(file, file.startsWith("// hanping export for inkstone\n"));
		assertTrue(file, file.contains("\n老师\t老師\tlao3 shi1\t/teacher/"));
	}

	/** Words shared by their hanzi alone, in either script, import with the dictionary's pinyin and meaning. */
	@Test
	public void sharedHanziListImportsWithTheDictionaryEntries() throws Exception {
		AppHost host = new AppHost();
		host.startFromLauncher();
		// the search, as picked in the share sheet
		host.launch(new Intent(Intent.ACTION_SEND).setClass(app(), RedirectActivity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "老師\n學生\nhello there\n再见\n谢谢\n"));
		host.settle();
		SearchActivity search = (SearchActivity) host.top();
		assertEquals("4 items found", results(search).get(0));
		search.findViewById(R.id.importButton).performClick();
		settle();
		// the list of the imported words, "hello there" left out
		List<String> rows = results(search);
		assertEquals(rows.toString(), 4, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("老师 lǎo shī teacher"));
		assertTrue(rows.get(1), rows.get(1).startsWith("学生 xué sheng student"));
		assertTrue(rows.get(2), rows.get(2).startsWith("再见 zài jiàn goodbye"));
		assertTrue(rows.get(3), rows.get(3).startsWith("谢谢 xiè xie to thank"));
	}

	/** Opens the search screen's import of a list file, as the app's redirect hands over a text file opened from another app. */
	private static SearchActivity openImport(String name, String text) throws Exception {
		File file = new File(app().getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent("com.brisavik.action.DISPLAY_IMPORT_VOCAB_DIALOG", Uri.fromFile(file), app(),
				SearchActivity.class);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		settle();
		return search;
	}

	@Test
	public void fileOfNoKnownFormatIsRefused() throws Exception {
		SearchActivity search = openImport("notes.txt", "the quick brown fox\njumps over the lazy dog\n");
		List<String> preview = texts(search.findViewById(R.id.resultsList));
		assertTrue(preview.toString(), preview.get(0).startsWith("Unknown vocab format"));
		assertEquals(View.GONE, search.findViewById(R.id.importButton).getVisibility());
	}

	/** A list whose pinyin is capitalised keeps the tone marks of its upper-case vowels. */
	@Test
	public void capitalisedPinyinImportsWithItsTones() throws Exception {
		SearchActivity search = openImport("caps.txt", "爱\tÀi\tlove\n安\tĀn\tpeace\n二\tÈr\ttwo\n儿\tÉr\tson\n"
				+ "耳\tĚr\tear\n饿\tÈ\thungry\n阿\tĀ\tprefix\n奥\tÀo\tprofound\n暗\tÀn\tdark\n欧\tŌu\tEurope\n");
		search.findViewById(R.id.importButton).performClick();
		settle();
		assertTrue(results(search).toString(), results(search).get(0).startsWith("爱 ài love"));
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Starred words keep their star when the imported tags go under a grouping tag. */
	@Test
	public void starsSurviveImportUnderAGroupingTag() throws Exception {
		SearchActivity search = openImport("list.txt", "// hanping export\n老师\t老師\tlao3 shi1\tteacher\t\t_starred\n"
				+ "你好\t你好\tni3 hao3\thello\t\tgreetings\n");
		search.findViewById(R.id.importButton).performClick();
		settle();
		press(DialogInterface.BUTTON_POSITIVE); // group the tags
		editText(dialog().getWindow().getDecorView()).setText("lesson");
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(UserWordStore.getInstance(Language.CMN, app()).isStarred(teacher));
	}
}
