/*
 * Builds the add-on list entries for Chinese audio sources. The loader asks AddOn for every
 * ZhAudioSource, skips the ones that are not available, turns each one into a ListItem through
 * createPluginItem, and sorts the items into installed and not-installed lists. createPluginItem
 * picks a PluginStatus from the license state, the plugin's current source, its latest manifest
 * and any installed manifest, and sets the message, action label and listeners from that status. A
 * tap later runs handlePluginAction with the captured status. A long tap on a directory-based
 * plugin opens a menu to uninstall it or to delete single manifest versions.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import billing.iab.BillingHelperBase;
import app.plugin.LicenseManager;
import app.plugin.AddOn;
import app.plugin.LocalPluginSource;
import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;
import tts.ZhAudioSource;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddOnsListController extends BaseListFragment {

	/**
	 * The action a list item offers. It is chosen once when the item is built and is frozen into
	 * the item's click listener, so a changed state only shows after the list is rebuilt.
	 */
	private static enum PluginStatus {
		DETAILS,
		INSTALL, UPDATE, RESTART, LICENSE_NOT_FOUND;
	}

	/**
	 * Decides the status in three passes: first from the plugin source and any newer manifest,
	 * then an installed manifest overrides with RESTART or the license rules adjust it, and last
	 * the label is set. Example: a licensed plugin in a directory with version code 3, whose
	 * latest manifest has code 5, gets UPDATE and the "update" label.
	 */
	private static ListItem createPluginItem(final ZhAudioSource zhSource, final Context context) {
		// The item is keyed by the source key, and its view is a circle icon coloured from the
		// language flags and labelled with the source's icon text.
		ListItem item = new ListItem(zhSource.getKey()) {
			@Override
			View createView(ViewGroup parent, FragmentActivity activity) {
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.addon_list_item, parent, false);
				TextOnCircleView icon = (TextOnCircleView) view.findViewById(android.R.id.icon);
				icon.setCircleColor(zhSource.lang.getFlags());
				icon.setText(zhSource.getIconText());
				return view;
			}
		};
		item.title = zhSource.getTitle(context);
		item.subtitle = zhSource.getSubtitle(context);
		ZhAudioPlugin plugin = zhSource.getPlugin();
		// With no plugin, or a license that is required but cannot be bought, the item returns
		// early. It shows the unavailable message and an empty label, and a tap shows the upgrade
		// toast. installed stays false, so the item goes to the not-installed list.
		if (plugin == null || (zhSource.requiresLicense() && !zhSource.isPurchasable(context))) {
			item.message = context.getString(R.string.premium_status_unavailable);
			item.actionLabel = "";
			item.clickListener = v -> {
				showMessage(context, v);
			};
			return item;
		}
		PluginStatus status;
		// True when no license is required or when LicenseManager reports one.
		boolean pluginAvailable = !zhSource.requiresLicense() || LicenseManager.getInstance().isLicensed(zhSource);
		StorageManager manager = StorageManager.getInstance(context);
		PluginSource pluginSource = plugin.getSource(manager);
		if (pluginSource != null) {
			// Only directory sources get the long-tap menu, because its uninstall entry deletes
			// that directory.
			if (pluginSource instanceof PluginDirectory) {
				PluginDirectory pluginDir = (PluginDirectory) pluginSource;
				item.longClickListener = v -> showActionMenu(item, context, pluginDir, plugin, manager, v);
			}
			// A local source without a license counts as not installed, so installed stays false
			// even though files exist.
			if ((pluginSource instanceof LocalPluginSource) && !pluginAvailable) {
				status = PluginStatus.DETAILS;
			} else {
				item.installed = true;
				PluginManifest latest = plugin.getLatestManifest(context);
				// UPDATE only when the latest version code is strictly greater than the current
				// one; an equal code or a null latest manifest leaves DETAILS.
				if (latest != null && (latest.getVersionCode() > pluginSource.getManifest().getVersionCode())) {
					status = PluginStatus.UPDATE;
				} else {
					status = PluginStatus.DETAILS;
				}
			}
		} else {
			status = PluginStatus.DETAILS;
		}

		// A non-null installed manifest replaces any status picked above with RESTART and skips
		// the license checks below.
		if (plugin.getInstalledManifest(manager) != null) {
			status = PluginStatus.RESTART;
		} else if (zhSource.requiresLicense()) {
			// Installed but unlicensed gives LICENSE_NOT_FOUND, offered as a retry. Not installed
			// but licensed gives INSTALL. Other combinations keep the earlier status.
			if (item.installed) {
				if (!pluginAvailable) {
					item.message = context.getString(R.string.msg_license_not_found);
					status = PluginStatus.LICENSE_NOT_FOUND;
				}
			} else if (pluginAvailable) {
				item.message = context.getString(R.string.desc_plugin_available);
				status = PluginStatus.INSTALL;
			}
		}

		// Fallback message. installed is only set where pluginSource is non-null, so reading its
		// manifest's version name is reached only with a source present.
		if (item.message == null) {
			if (item.installed) {
				item.message = pluginSource.getManifest().getVersionName();
			} else {
				int messageResId = zhSource.requiresLicense() ? R.string.desc_plugin_not_installed_needs_license : R.string.plugin_not_installed;
				item.message = context.getString(messageResId);
			}
		}

		switch (status) {
		case DETAILS:
			// For DETAILS: licensed and installed gives no action label, licensed but not
			// installed gives "details", and unlicensed gives "get".
			if (pluginAvailable) {
				if (item.installed) {
					item.actionLabel = null;
				} else {
					item.actionLabel = context.getString(R.string.details);
				}
			} else {
				item.actionLabel = context.getString(R.string.action_get);
			}
			break;
		case INSTALL:
			item.actionLabel = context.getString(R.string.details);
			break;
		case UPDATE:
			item.actionLabel = context.getString(R.string.update);
			break;
		case RESTART:
			item.actionLabel = context.getString(R.string.action_restart);
			break;
		case LICENSE_NOT_FOUND:
			item.actionLabel = context.getString(R.string.retry);
			break;
		default:
			break;
		}
		// Copied into an effectively final local so the lambda can capture it.
		PluginStatus finalStatus = status;
		item.clickListener = v -> handlePluginAction(finalStatus, zhSource, context, plugin, v);
		return item;
	}

	private static void showMessage(Context context, View v) {
		Toaster.showToast(context, TextHelper.formatResourceHtml(context, R.string.error_upgrade_to_pro));
	}

	/**
	 * Deletes the whole plugin directory, then asks AddOnsActivity, when the context is one, to
	 * refresh its fragments so the list is rebuilt.
	 */
	private static void deletePlugin(PluginDirectory pluginDir, Context context) {
		File dir = pluginDir.getDir();
		if (dir == null) {
			Toaster.showToast(context, "pluginDir null");
			return;
		}
		FileUtils.deleteFile(dir);
		if (context instanceof AddOnsActivity) {
			((AddOnsActivity)context).refreshFragments();
		}
	}
	/**
	 * A null file is ignored. Otherwise a toast names the file and says whether FileUtils reported
	 * the delete as done.
	 */
	private static void deleteFile(File file, Context context) {
		if (file != null) {
			if (FileUtils.deleteFile(file)) {
				Toaster.showResToast(context, R.string.msg_deleted_file, file.getName());
			} else {
				Toaster.showResToast(context, R.string.msg_failed_delete_file, file.getName());
			}
		}
	}

	private static void runSelectedAction(Runnable[] items, DialogInterface dialog, int which) {
		items[which].run();
	}

	/**
	 * The LinkedHashMap keeps insertion order, so uninstall comes first and the version deletions
	 * follow. The label array and the runnable array are built from the same map, so they line up
	 * by index, and runSelectedAction relies on that. Two identical labels would merge into one
	 * entry. Returns true to consume the long tap.
	 */
	private static boolean showActionMenu(ListItem item, Context context, PluginDirectory pluginDir, ZhAudioPlugin plugin, StorageManager manager, View view) {
		Context popupContext = view.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(popupContext);
		Drawable itemInconDrawable = item.icon;
		if (itemInconDrawable != null) {
			builder.setIcon(itemInconDrawable);
		}
		builder.setTitle(item.title);
		builder.setNeutralButton(android.R.string.cancel, null);
		Map<String, Runnable> items = new LinkedHashMap<>();
		items.put(context.getString(R.string.action_uninstall), (Runnable) () -> deletePlugin(pluginDir, context));

		// Only manifest files that can be written get a delete entry.
		for (Pair pair : (List<Pair>) plugin.listManifests(manager)) {
			URL url = (URL) pair.first;
			File file = FileUtils.urlToFile(url);
			if (file.canWrite()) {
				PluginManifest manifest = (PluginManifest) pair.second;
				items.put(context.getString(R.string.action_delete_version, manifest.getVersionName()), (Runnable) () -> deleteFile(file, context));
			}
		}

		String[] strings = new ArrayList<String>(items.keySet()).toArray(TextHelper.emptyArray);
		Runnable[] runnables = new ArrayList<Runnable>(items.values()).toArray(new Runnable[0]);

		builder.setItems(strings, (dialog, which) -> runSelectedAction(runnables, dialog, which));
		builder.show();
		return true;
	}

	/**
	 * Starts a purchase through the billing helper; does nothing when AppContext has no helper.
	 */
	private static void launchPluginAction(final ZhAudioSource zhSource, final Activity activity) {
		BillingHelperBase dictManager = AppContext.getDictManager();
		if (dictManager != null) {
			dictManager.purchase(zhSource, activity);
		}
	}

	/**
	 * The activity comes from the tapped view's context rather than the context that was captured
	 * when the item was built.
	 */
	private static void handlePluginAction(PluginStatus status, final ZhAudioSource zhSource, Context context, final ZhAudioPlugin plugin, View v) {
		final Activity activity = AppUtils.getActivity(v.getContext());
		switch (status) {
		case DETAILS:
			int msgResId = zhSource.getDetailsMessageResId(context);
			// A resource id of 0 means there is no details message: only a warning is logged and
			// nothing is shown.
			if (msgResId == 0) {
				AppLog.warning(AddOnsActivity.TAG, "No msgResId for plugin: " + plugin);
			} else {
				zhSource.showDetails(AppContext.getDictManager(), activity);
				if (activity instanceof AddOnsActivity) {
					AddOnsActivity addOnsActivity = (AddOnsActivity) activity;
					addOnsActivity.setPendingPlugin(zhSource);
				}
			}
			break;
		case INSTALL:
			// The false flag marks a fresh install; UPDATE below passes true.
			InstallService.installPlugin(plugin, false, activity);
			break;
		case UPDATE:
			InstallService.installPlugin(plugin, true, activity);
			break;
		case RESTART:
			AppUtils.restartAppTo(SearchActivity.class, activity);
			break;
		case LICENSE_NOT_FOUND:
			// Retrying re-runs the purchase, which does nothing when no billing helper is available.
			RatePrompter.showWithRetry(() -> launchPluginAction(zhSource, activity), activity);
			break;
		default:
			break;
		}
	}

	@Override
	protected BaseItemLoader createSettings(FragmentActivity activity) {
		return new PluginListLoader(activity);
	}

	/**
	 * Fills the fragment's two lists; createSettings supplies it.
	 */
	private class PluginListLoader extends BaseItemLoader {
		private PluginListLoader(FragmentActivity activity) {
			super(activity);
		}

		@Override
		protected void fillLists(List installed, List notInstalled) {
			Collection<ZhAudioSource> list = (Collection<ZhAudioSource>) AddOn.listByType(ZhAudioSource.class);
			for (ZhAudioSource pluggable : list) {
				// Sources that report themselves unavailable for this activity get no item at all.
				if (! pluggable.isAvailable(activity)) {
                    continue;
                }
				ListItem item = createPluginItem(pluggable, context);
				if (item == null) {
					continue;
				}
				if (item.installed) {
					installed.add(item);
				} else {
					notInstalled.add(item);
				}
			}
		}
	}

}
