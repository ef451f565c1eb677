/*
 * Hosts a four-tab store screen that lists plugins and add-ons and keeps every tab in step with
 * purchase and install state. A ViewPager fed by TabsAdapter creates the tab fragments, and each
 * BaseListFragment that attaches is remembered by weak reference so refreshFragments can ask the
 * live ones to reload their items. Two sources trigger that reload: the billing helper's inventory
 * listener, which also installs newly owned add-ons, and a local broadcast receiver for install
 * events. onCreate registers both, the helper through ensureIabHelper, and onDestroy unregisters
 * them. setPendingPlugin marks one add-on so the next inventory change can install just that one.
 */
package com.lannora.dictroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.lannora.billing.google.BillingDialogs;
import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.core.AppBase;
import app.plugin.AddOn;
import app.plugin.Plugin;
import billing.iab.BillingHelperBase;
import billing.iab.MessageSource;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddOnsActivity extends AppCompatActivity {

	@NonNull
	static final String TAG = AddOnsActivity.class.getSimpleName();

	/**
	 * Fetched lazily by ensureIabHelper and cleared in onDestroy; inventoryListener is registered
	 * on it while it is non-null.
	 */
	@Nullable
	private BillingHelperBase iabHelper = null;

	/**
	 * Add-on that onChanged prefers when several SKUs are owned; cleared at the end of each
	 * onChanged call, including the early return without a helper, but not by onQueryFailure.
	 */
	@Nullable
	private AddOn pendingPlugin = null;

	/**
	 * Receives inventory results from the billing helper; attached in ensureIabHelper and detached
	 * in onDestroy.
	 */
	@NonNull
	private final BillingHelperBase.InventoryListener inventoryListener = new BillingHelperBase.InventoryListener() {

		@Override
		public void onChanged(@NonNull List addedSkus, @NonNull List removedSkus) {
			// Without a helper there is no owned-SKU list to act on, so the pending selection is
			// dropped and no fragment is refreshed.
			if (iabHelper == null) {
				FileLog.warning(TAG, "iabHelper null");
				pendingPlugin = null;
				return;
			}
			AppEdition edition = AppEdition.fromContext(AddOnsActivity.this);
			// Editions without licensing only get a notice and install nothing, but they still
			// reach the refresh below.
			if (edition == null || !edition.usesLicensing()) {
				Toaster.showResToast(AddOnsActivity.this,
						R.string.msg_not_licensable);
			} else {
				Collection<String> skus = iabHelper.getOwnedSkus();
				if (skus == null) {
					FileLog.warning(TAG, "unexpected null when getting skus");
				}
				// A null SKU collection counts as zero owned, so the owned > 0 branch below never
				// dereferences a null collection.
				final int owned = skus == null ? 0 : skus.size();
				Toaster.showResToast(AddOnsActivity.this,
						R.string.fmt_skus_owned, owned);
				if (owned > 0) {
					// With several owned SKUs and the pending add-on among them, the loop is
					// narrowed to that one SKU. For example, owning three SKUs after clicking one
					// installs only the clicked one, while owning exactly one SKU, or having
					// nothing pending, walks every owned SKU.
					if (skus.size() > 1 && pendingPlugin != null &&
							skus.contains(pendingPlugin.getProductId())) {
						FileLog.debug(TAG, "Only installing the add-on that " +
								"was recently clicked: " + pendingPlugin);
						skus = Collections.singleton(pendingPlugin.getProductId());
					}
					for (String sku : skus) {
						AddOn addon = AddOn.forProductName(sku);
						// SKUs that map to no known add-on are skipped.
						if (addon == null) {
							continue;
						}
						if (addon.isPluginInstalled(StorageManager.getInstance(getApplicationContext()))) {
							FileLog.debug(TAG, "newly purchased add-on already installed: " + sku);
						} else {
							// The false argument is the same value PluginsFragment passes for a
							// fresh install rather than an update.
							InstallService.installPluginRef(addon, false, AddOnsActivity.this);
						}
					}
				}
			}
			// Reached for both licensable and unlicensable editions, so every tab shows the new
			// purchase state before the pending add-on is cleared.
			refreshFragments();
			pendingPlugin = null;
		}

		/**
		 * Called when updating our SKU info fails
		 */
		@Override
		public boolean onQueryFailure(MessageSource source) {
			// Returns false without any user feedback when no helper is attached; otherwise
			// feedback is shown, the tabs are refreshed and true is returned.
			if (iabHelper == null) {
				FileLog.warning(TAG, "iabHelper null");
				return false;
			}
			int availableStatus =
					GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AddOnsActivity.this);
			// When Play services are unavailable a billing warning dialog replaces the toast;
			// otherwise the toast text comes from the source, or from a generic inventory-check
			// failure string when the source is null.
			if (availableStatus != ConnectionResult.SUCCESS) {
				FileLog.info(TAG, "gps availability: " + availableStatus);
				BillingDialogs.showChinaPurchaseWarning(AddOnsActivity.this);
			} else {
				final CharSequence msg = source == null
						?
						getString(R.string.msg_inventory_check_failed)
						:
						source.getMessage();
				Toaster.showToast(AddOnsActivity.this, msg);
			}
			refreshFragments();
			return true;
		}
	};

	@NonNull
	private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes only for intents that carry data; the filter registered in onCreate
			// matches on a data scheme.
			if (intent == null) {
				return;
			}
			FileLog.info(TAG, "received broadcast intent: " + intent.getAction());
			if (intent.getData() == null) {
				FileLog.warning(TAG, "Intent data not set: " + intent);
				return;
			}
			refreshFragments();
		}
	};

	/**
	 * Weak references keep this list from holding destroyed fragments alive; entries are only ever
	 * added here, and getLiveFragments filters out the dead ones.
	 */
	@NonNull
	private List<WeakReference<BaseListFragment>> fragments = new ArrayList<>();

	/**
	 * Returns true when a helper is or becomes available, registering inventoryListener once at
	 * that point. It returns false while finishing or when the app context has no helper, leaving
	 * iabHelper null so a later call, such as the refresh action, can try again.
	 */
	private boolean ensureIabHelper() {
		if (iabHelper != null) {
			return true;
		}
		if (isFinishing()) {
			return false;
		}
		iabHelper = AppContext.getDictManager();
		if (iabHelper == null) {
			return false;
		}
		iabHelper.addObserver(inventoryListener);
		return true;
	}

	/**
	 * Positive-button action of the fallback dialog built in onCreate: InstallService opens the
	 * download URL for the given plugin.
	 */
	private void installFromUrl(URL url, Plugin plugin,
								DialogInterface dialog, int which) {
		InstallService.openUrl(url, plugin, this);
	}

	/**
	 * Callback passed to the Google accessibility check that onCreate runs for the local edition.
	 */
	private void showVpnNote() {
		String msg = "Note: Google servers appear to be inaccessible. Therefore, you might " +
				"need a VPN to make in-app purchases";
		Toaster.showToast(this, msg);
	}

	/**
	 * @return the list of live fragments that we are managing
	 */
	@NonNull
	public List<BaseListFragment> getLiveFragments() {
		List<BaseListFragment> liveFragments = new ArrayList<>();
		for (WeakReference<BaseListFragment> fragRef : fragments) {
			BaseListFragment liveFrag = fragRef.get();
			// Skips references whose fragment was collected or is no longer added, so refreshItems
			// only reaches attached fragments.
			if (liveFrag != null && liveFrag.isAdded()) {
				liveFragments.add(liveFrag);
			}
		}
		return liveFragments;
	}

	/**
	 * Read by onChanged to narrow installation to this add-on when several SKUs are owned.
	 */
	void setPendingPlugin(@Nullable final AddOn pendingPlugin) {
		this.pendingPlugin = pendingPlugin;
	}

	/**
	 * refresh all fragments, either because the IAB purchase status has changed
	 * or installation status has
	 */
	void refreshFragments() {
		List<BaseListFragment> liveFragments = getLiveFragments();
		for (BaseListFragment liveFragment : liveFragments) {
			liveFragment.refreshItems(this);
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Every attached list fragment is tracked here, which is how refreshFragments finds the
		// tabs the pager created.
		if (fragment instanceof BaseListFragment) {
			fragments.add(new WeakReference<>((BaseListFragment) fragment));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every activity result is delegated to the app-wide handler together with this activity.
		AppBase.getInstance().handleActivityResult(requestCode, resultCode, intent, this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addon_list_activity);
		setTitle(R.string.storeTitle);
		Intent intent = getIntent();
		if (intent != null) {
			// A download-URL extra opens a fallback dialog offering another app. Its title is the
			// plugin name when the plugin URI extra resolves to a plugin, otherwise the generic
			// URL string.
			final URL url = (URL) intent.getSerializableExtra("com.brisavik.intent.extra.DOWNLOAD_URL");
			if (url != null) {
				final Plugin plugin = Plugin.forUri((Uri)
						intent.getParcelableExtra("com.brisavik.intent.extra.PLUGIN_URI"));
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(plugin == null ?
						getString(R.string.url) :
						plugin.getName(this));
				alertBuilder.setMessage("If download not working properly, try " +
						"downloading through another app (e.g. Chrome)");
				alertBuilder.setPositiveButton("Try other app",
						(dialog, which) -> installFromUrl(url, plugin, dialog, which));
				alertBuilder.setNeutralButton(android.R.string.cancel, null);
				alertBuilder.show();
			}
		}
		if (AppUtils.isLocalEdition(this)) {
			AppUtils.checkGoogleAccessible(this::showVpnNote);
		}
		// The adapter gets the application context, which it uses only for page titles.
		pagerAdapter = new TabsAdapter(getSupportFragmentManager(),
				AppUtils.getApplicationContextSafe(this));

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		final PagerSlidingTabStrip tabStrip = findViewById(R.id.tabs);
		// TabsAdapter.getCount always returns 4, so the tab strip branch runs; the else branch
		// would hide the strip and give the action bar its elevation.
		if (pagerAdapter.getCount() > 1) {
			tabStrip.setViewPager(pager);
			getSupportActionBar().setElevation(0);
			UiViewUtils.setStandardElevation(tabStrip);
		} else {
			UiViewUtils.setActionBarElevation(getSupportActionBar());
			tabStrip.setVisibility(View.GONE);
		}

		// Install broadcasts are app-local and matched by action and data scheme; the same
		// receiver is unregistered in onDestroy.
		LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("com.brisavik.ACTION_INSTALLED");
		filter.addDataScheme("hanping");
		bcastMgr.registerReceiver(installReceiver, filter);
        // Attached last, so inventory callbacks that refresh fragments arrive after the pager and
        // receiver are set up.
        ensureIabHelper();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The only added action, always shown in the bar; its id is handled in
		// onOptionsItemSelected.
		MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, R.string.action_refresh);
		menuItem.setIcon(R.drawable.ic_action_refresh);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
    public void onDestroy() {
        // The listener is removed before the reference is cleared, so the shared helper stops
        // calling back into this destroyed activity.
        if (iabHelper != null) {
            iabHelper.removeObserver(inventoryListener);
            iabHelper = null;
        }
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(this);
        bcastMgr.unregisterReceiver(installReceiver);
        super.onDestroy();
    }

	private static final int MENU_ITEM_REFRESH = 1;

	@SuppressWarnings("unused")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
			case MENU_ITEM_REFRESH:
				// With a helper, the inventory is queried again and the results arrive through
				// inventoryListener. Without one, the tabs are refreshed directly and the
				// not-licensable notice is shown.
				final boolean res = ensureIabHelper();
				if (res) {
					iabHelper.refreshInventory();
				} else {
					FileLog.debug(TAG, "IAB refreshed redundantly because could not get IABHelper");
					refreshFragments();
					Toaster.showResToast(this, R.string.msg_not_licensable);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are forwarded to InstallService.
		InstallService.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Fixed four-page adapter; getPageTitle and getItem must keep the same position order:
	 * plugins, add-ons, more, premium.
	 */
	private static class TabsAdapter extends FragmentPagerAdapter {

		@NonNull
		private final Context context;

		public TabsAdapter(@NonNull final FragmentManager fm, @NonNull final Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			switch (position) {
				case 0:
					return context.getText(R.string.plugins_page_title);
				case 1:
					return context.getText(R.string.addons_page_title);
				case 2:
					return context.getText(R.string.more_page_title);
				case 3:
					return context.getText(R.string.premium_page_title);
				default:
					// Positions outside 0 to 3 throw, matching the range that getCount allows.
					throw new ArrayIndexOutOfBoundsException(position);
			}
		}

		@Override
		public Fragment getItem(final int position) {
			if (position == 0) {
				return new PluginListFragment();
			} else if (position == 1) {
				return new AddOnsListController();
			} else if (position == 2) {
				return new PluginsFragment();
			} else if (position == 3) {
				return new PremiumFragment();
			} else {
				throw new IllegalArgumentException("index: " + position);
			}
		}
	}

	/**
	 * Assigned in onCreate before the pager uses it.
	 */
	private TabsAdapter pagerAdapter;

	/**
	 * Premium tab: its item counts as installable only when an AppContext exists and moving to SD
	 * storage is not available.
	 */
	public static class PremiumFragment extends BaseAddOnFragment {

		@Override
		public boolean isInstallable() {
			AppContext ctx = AppContext.getInstance(AppBase.getInstance());
			return ctx != null && !ctx.isSdMoveAvailable();
		}
	}
}
