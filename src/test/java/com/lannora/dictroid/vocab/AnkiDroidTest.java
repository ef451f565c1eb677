package com.lannora.dictroid.vocab;

import static com.lannora.dictroid.vocab.VocabApp.app;
import static com.lannora.dictroid.vocab.VocabApp.items;
import static com.lannora.dictroid.vocab.VocabApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.google.android.material.navigation.NavigationView;
import com.lannora.dictroid.R;
import com.lannora.dictroid.anki.AnkiDroidPreferenceActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * AnkiDroid is another app: here it is installed, with the permission to use its database. The
 * integration stays behind its edition gate (AnkiIntegration.getInstance), which gives this
 * edition none: its screen closes, the menu says AnkiDroid is not available and the list menus
 * offer no export to it, so nothing reaches AnkiDroid's provider (no stand-in plays it).
 */
@RunWith(RobolectricTestRunner.class)
public class AnkiDroidTest {

	private static void installAnkiDroid() {
		PackageInfo anki = new PackageInfo();
		anki.packageName = "com.ichi2.anki";
		anki.setLongVersionCode(21_700_300L);
		anki.requestedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		anki.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
		anki.applicationInfo = new ApplicationInfo();
		anki.applicationInfo.packageName = anki.packageName;
		shadowOf(app().getPackageManager()).installPackage(anki);
		shadowOf(app()).grantPermissions("com.ichi2.anki.permission.READ_WRITE_DATABASE");
	}

	@Test
	public void ankiDroidIsNotOfferedInThisEdition() throws InterruptedException {
		VocabApp.installBundledAddOns();
		installAnkiDroid();
		UserWordStore.getInstance(Language.CMN, app())
				.starItem(MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1"), null);
		SearchActivity search = VocabApp.launchSearch();

		// the drawer's AnkiDroid item runs once the drawer has closed
		DrawerLayout drawer = search.findViewById(R.id.drawer_layout);
		NavigationView menu = search.findViewById(R.id.main_menu);
		drawer.openDrawer(menu, false);
		settle();
		menu.getMenu().performIdentifierAction(R.id.open_anki_settings, 0);
		drawer.closeDrawer(menu, false);
		settle();
		assertEquals("AnkiDroid is not available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		assertTrue(Robolectric.buildActivity(AnkiDroidPreferenceActivity.class).setup().get().isFinishing());

		search.findViewById(R.id.learned_tag_group).performLongClick();
		settle();
		assertFalse(items().toString(), items().contains("Export to AnkiDroid"));
		assertTrue(items().toString(), items().contains("Share as list file"));
	}
}
