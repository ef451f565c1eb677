/*
 * Lists stroke-order plugin licenses as rows, each with a status message, an action label and a
 * click handler. ItemLoader walks all LicenseInfo add-ons, skips unavailable ones, and sorts
 * installed rows into items and the rest into headers. buildItem settles on one ItemState from
 * billing availability, license ownership, installed versus latest manifest versions and the
 * installed-manifest pair; both the label and the click action follow from that state.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.core.AppBase;
import app.plugin.AddOn;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;
import app.stroke.LicenseInfo;
import billing.iab.BillingHelperBase;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.word.zh.stroke.ZhStrokePlugin;

import java.util.Collection;
import java.util.List;

public class PluginsFragment extends BaseListFragment {

	@Override
	protected BaseItemLoader createSettings(FragmentActivity context) {
		return new ItemLoader(context);
	}

	/**
	 * Create ListItem for stroke order plugin license
	 */
	@Nullable
	@SuppressWarnings("JavaDoc")
	private static ListItem buildItem(
			final LicenseInfo license, final Context context) {
		// Row view with a circle icon that shows the license abbreviation, colored from the
		// Mandarin language flags.
		ListItem item = new ListItem(license.getProductId()) {
			@Override
			View createView(ViewGroup parent, FragmentActivity activity) {
				LayoutInflater inflater = activity.getLayoutInflater();
				final View view = inflater.inflate(R.layout.list_item_circle_3row, parent,
						false);
				TextOnCircleView icon = view.findViewById(android.R.id.icon);
				icon.setCircleColor(Language.CMN.getFlags());
				icon.setText(license.getAbbrev());
				return view;
			}
		};

		item.title = license.getTitle(context);
		item.subtitle = license.getSummary(context);

		ZhStrokePlugin plugin = license.getPlugin();
		// With no plugin, or a paid license whose billing is unavailable, the row only offers a
		// retry that starts the purchase flow again, and the state logic below is skipped.
		if (plugin == null || (license.isPaidAddOn() && !license.isBillingAvailable(context))) {
			item.message = context.getString(R.string.premium_status_unavailable);
			item.actionLabel = context.getString(R.string.retry);
			item.clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Activity activity = AppUtils.requireActivity(v.getContext());
					BillingHelperBase iabHelper = AppContext.getDictManager();
					license.purchase(iabHelper, activity);
				}
			};
			return item;
		}

		// Free licenses always count as available; paid ones need the app base to report the
		// plugin available.
		final boolean licenseAvailable = !license.isPaidAddOn()
				|| AppBase.getInstance().isPluginAvailable(license);
		final StorageManager storageManager = StorageManager.getInstance(context);
		PluginSource source = plugin.getSource(storageManager);
		ItemState state = ItemState.DETAILS;
		// Installed and licensed: an update is offered when the latest version code is higher. For
		// example, installed 3 and latest 5 gives UPDATE with the installed version name as the
		// message.
		if (source != null && licenseAvailable) {
			//the plugin has been installed and is licensed
			item.installed = true;
			PluginManifest latestManifest = plugin.getLatestManifest(context);
			if (latestManifest != null) {
				PluginManifest installedManifest = source.getManifest();
				if (latestManifest.getVersionCode() > installedManifest.getVersionCode()) {
					item.message = installedManifest.getVersionName();
					state = ItemState.UPDATE;
				}
			}
		}

		// A non-null pair from getInstalledManifest overrides every earlier state with RESTART.
		Pair installedManifest = plugin.getInstalledManifest(storageManager);
		if (installedManifest != null) {
			state = ItemState.RESTART;
		} else if (license.isPaidAddOn()) {
			if (item.installed) {
				if (!licenseAvailable) {
					item.message = context.getString(R.string.premium_status_license_not_found);
					state = ItemState.LICENSE_NOT_FOUND;
				}
			} else if (licenseAvailable) {
				//not installed, but has license
				item.message = context.getString(R.string.msg_about_to_install);
				state = ItemState.INSTALL;
			}
		}
		// Fallback message. item.installed is set only where source is non-null, so the manifest
		// read here always has a source.
		if (item.message == null) {
			if (item.installed) {
				item.message = source.getManifest().getVersionName();
			} else {
				item.message = context.getString(license.isPaidAddOn() ?
						R.string.premium_status_no_lic : R.string.premium_status_not_installed);
			}
		}

		// DETAILS labels: learn more without a license, no label when installed and licensed,
		// purchase otherwise.
		switch (state) {
			case DETAILS:
				if (!licenseAvailable) {
					item.actionLabel = context.getString(R.string.learn_more);
				} else if (item.installed) {
					item.actionLabel = null;
				} else {
					item.actionLabel = context.getString(R.string.purchase);
				}
				break;
			case INSTALL:
				item.actionLabel = context.getString(R.string.purchase);
				break;
			case UPDATE:
				item.actionLabel = context.getString(R.string.update);
				break;
			case RESTART:
				item.actionLabel = context.getString(R.string.restart_now);
				break;
			case LICENSE_NOT_FOUND:
				item.actionLabel = context.getString(R.string.retry);
				break;
		}

		// Copied to a final local so the click listener captures the state decided above.
		final ItemState finalState = state;
		item.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Activity activity = AppUtils.getActivity(v.getContext());
				switch (finalState) {
					case DETAILS:
						// A DETAILS click with no details message id only logs; otherwise it
						// starts the purchase flow.
						if (license.getDetailsMsgId(context) == 0) {
							FileLog.warning(AddOnsActivity.TAG, "No msgResId for plugin: " +
									plugin);
							break;
						}
						BillingHelperBase iabHelper = AppContext.getDictManager();
						license.purchase(iabHelper, activity);
						break;
					case INSTALL:
						InstallService.installPlugin(plugin, false, activity);
						break;
					case UPDATE:
						InstallService.installPlugin(plugin, true, activity);
						break;
					case RESTART:
						AppUtils.restartAppTo(SearchActivity.class, activity);
						break;
					case LICENSE_NOT_FOUND:
						// The retry runnable fetches the helper again and skips the purchase when
						// none is available.
						RatePrompter.showWithRetry(new Runnable() {
							@Override
							public void run() {
								BillingHelperBase iabHelper = AppContext.getDictManager();
								if (iabHelper != null) {
									license.purchase(iabHelper, activity);
								}
							}
						}, activity);
				}
			}
		};

		return item;
	}

	/**
	 * One state per row; the order of checks in buildItem decides which state wins.
	 */
	private enum ItemState {
		DETAILS, INSTALL, UPDATE, RESTART, LICENSE_NOT_FOUND
	}

	private class ItemLoader extends BaseItemLoader {

		ItemLoader(FragmentActivity activity) {
			super(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void fillLists(List items, List headers) {
			// Each available license gets a row, with installed rows going to items and the rest
			// to headers; null rows are skipped.
			Collection<LicenseInfo> allPlugins = AddOn.listByType(LicenseInfo.class);
			for (LicenseInfo license : allPlugins) {
				if (!license.isAvailable()) {
					continue;
				}
				ListItem item = buildItem(license, listContext);
				if (item == null) {
					continue;
				} else if (item.installed) {
					items.add(item);
				} else {
					headers.add(item);
				}
			}
		}

	}
}
