/*
 * Drives the main navigation drawer. The constructor inflates the menu and removes the upgrade and
 * VPN items when they do not apply. onNavigationItemSelected maps each menu id to an activity
 * launch, a dialog or a service start. createLaunchIntent builds intents for bundled editions that
 * carry the current search query or the visible entry's word.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.anki.AnkiDroidPreferenceActivity;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.brisavik.soundboard.SoundboardActivity;

import anki.hanping.AnkiIntegration;
import app.core.ChinesePrefs;
import app.dict.entry.Entry;
import app.lookup.LookupItem;
import app.dict.words.Word;
import app.dict.words.WordOps;

public class MainMenuController extends NavigationDrawerController {

	/**
	 * True only for the lite edition, when a store is available and the pro edition is not
	 * installed.
	 */
	private static boolean canUpgradeToPro(Context context) {
		if (AppEdition.fromContext(context) != AppEdition.HANPING_CHINESE_DICT_LITE)
			return false;
		if (!AppStoreLauncher.getInstance(context).isStoreAvailable(true))
			return false;
		return !AppEdition.HANPING_CHINESE_DICT_PRO.isInstalled(context.getPackageManager());
	}

	/**
	 * Passed when settings are opened, so the result returns to the hosting activity under this
	 * code.
	 */
	private final int requestCode;

	public MainMenuController(int requestCode, boolean drawerEnabled, AppCompatActivity activity) {
		super(R.id.drawer_layout, R.id.main_menu, drawerEnabled, activity);
		navigationView.inflateMenu(R.menu.main_menu);
		// Remove any items that don't apply
		if (!canUpgradeToPro(activity)) {
			navigationView.getMenu().removeItem(R.id.choose_dict);
		}
		if (!AppUtils.isVpnOfferAvailable(activity)) {
			navigationView.getMenu().removeItem(R.id.get_vpn);
		}
		this.requestCode = requestCode;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handled ids return true. Unknown ids return false so the caller can deal with them.
		switch (item.getItemId()) {
		case R.id.open_settings:
			AppUtils.startActivityForIntentId(new Intent(activity, SettingsActivity.class), requestCode, activity);
			return true;
		case R.id.choose_dict:
			DialogHelper.showDictionarySettingsDialog(activity);
			return true;
		case R.id.open_backup_settings:
			AppUtils.startActivityClass(BackupRestoreActivity.class, activity);
			return true;
		case R.id.open_anki_settings:
			// Without a supported Anki install, a toast appears instead of the Anki settings
			// screen.
			if (AnkiIntegration.getSupportedInstance(activity) == null) {
				Toaster.showResToast(activity, R.string.error_anki_not_installed);
			} else {
				AppUtils.startActivityClass(AnkiDroidPreferenceActivity.class, activity);
			}
			return true;
		case R.id.open_add_ons:
			AppUtils.startActivityClass(AddOnsActivity.class, activity);
			return true;
		case R.id.show_soundboard:
			AppUtils.startActivityClass(SoundboardActivity.class, activity);
			return true;
		case R.id.get_vpn:
			AppUtils.showExpressVpnDialog(activity);
			return true;
		case R.id.about:
			AppUtils.startActivityClass(AboutActivity.class, activity);
			return true;
		case android.R.id.home:
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		case R.id.activate_chain_clipboard:
			// The clipboard preferences are set up before the foreground service is started with
			// its manual-start action.
			AppForegroundService.initClipboardPrefs(activity);
			Intent intent = new Intent(activity, AppForegroundService.class);
			intent.setAction("com.brisavik.intent.action.START_SERVICE_MANUALLY");
			ContextCompat.startForegroundService(activity, intent);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected Intent createLaunchIntent(AppEdition edition) {
		if (!edition.isBundled()) {
			return super.createLaunchIntent(edition);
		}
		if (activity instanceof SearchActivity) {
			String query = ((SearchActivity) activity).getQueryText();
			if (!TextHelper.isBlank(query)) {
				Uri uri = edition.getLanguage().getLinkBuilder().buildSearchUri(query, false, null);
				return UriBuilder.createSearchIntentFromSource(uri, edition.packageName, activity);
			}
		} else if (activity instanceof DetailsActivity) {
			Entry entry = ((DetailsActivity)activity).getVisibleEntry();
			if (entry != null) {
				LookupItem lookupItem = entry.getWordKey();
				if (lookupItem instanceof Word) {
					Word word = (Word) lookupItem;
					// The word is romanized using the hanzi type chosen in the Chinese
					// preferences.
					String query = WordOps.romanize(word, ChinesePrefs.getInstance(activity).getHanziType());
					if (!TextHelper.isBlank(query)) {
						return edition.getLanguage().getLinkBuilder().buildSearchIntent(query, edition.packageName, activity);
					}
				}
			}
		}
		return super.createLaunchIntent(edition);
	}

}
