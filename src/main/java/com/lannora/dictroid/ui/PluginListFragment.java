/*
 * Lists dictionary add-ons in a fragment, sorted into installed and not-installed items, each with
 * a status line and an action button. PluginListLoader walks every registered DictPluginEntry and
 * calls buildPluginItem for each one. That method checks whether a plugin object exists, whether a
 * data source is present, whether a newer manifest is known, whether an installed manifest is
 * reported and whether a license is held, and from these picks a PluginAction. The chosen action
 * is captured in the item's click listener and carried out by onPluginAction: install, update,
 * restart the app, retry licensing, or open a purchase or details dialog. Installed items also get
 * a long-press menu for deleting data.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsFacade;

import billing.iab.BillingHelperBase;

import com.lannora.dictroid.R;
import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import app.dict.DictInstallReceiver;
import app.dict.DictPluginEntry;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.plugin.AddOn;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

public class PluginListFragment extends BaseListFragment {

    /**
     * Builds a {@code ListItem} representing a dictionary plugin informed by a
     * {@link DictPluginEntry}.
     *
     * @param installReceiver The {@code DictInstallReceiver} to use to check
     *                        installation status when informed by a license.
     *                        May be {@code null}.
     */
    private static ListItem buildPluginItem(final DictPluginEntry entry,
            final DictInstallReceiver installReceiver, final Context context) {
        final ListItem result = new ListItem(entry.getProductId()) {
            @Override
            View createView(final ViewGroup listView, final FragmentActivity fragment) {
                // The inflated layout must hold a TextOnCircleView under android.R.id.icon; its
                // circle color comes from the source's flags and its text from the entry's display
                // name.
                final View view = fragment.getLayoutInflater().inflate(
                        2131558431, listView, false);
                final TextOnCircleView circleView =
                        (TextOnCircleView) view.findViewById(android.R.id.icon);
                circleView.setCircleColor(entry.source.getFlags());
                circleView.setText(entry.getDisplayName());
                return view;
            }
        };
        result.title = entry.getTitle(context);
        result.subtitle = entry.getSummary(context);
        final DictPlugin plugin = (DictPlugin) entry.getPlugin();
        // With no plugin the entry can only be bought, so a click starts the purchase and none of
        // the install or license checks below run.
        if (plugin == null) {
            // no plugin found for this entry
            result.message = context.getString(2131952329);
            result.actionLabel = context.getString(2131952171);
            result.clickListener = view -> startPurchase(entry, view);
            return result;
        }
        // plugin present, so find the installed data source
        PluginAction pluginAction = PluginAction.DETAILS;

        final StorageManager storageManager = StorageManager.getInstance(
                context);
        final PluginSource source = plugin.getSource(storageManager);
        // A present source marks the item installed and enables the long-press delete menu.
        if (source != null) {
            result.installed = true;
            result.longClickListener = view -> showActionMenu(
                    result, context, source, plugin, storageManager, view);
            final PluginManifest latestManifest =
                    plugin.getLatestManifest(context);
            // An update is offered only when a latest manifest is known and its version code is
            // strictly greater; equal codes keep DETAILS.
            if (latestManifest != null &&
                    latestManifest.getVersionCode() >
                            source.getManifest().getVersionCode()) {
                pluginAction = PluginAction.UPDATE;
            }
        }
        final Pair preloadManifest = plugin.getInstalledManifest(
                storageManager);
        // A non-null installed manifest overrides any update and asks for a restart; the license
        // checks run only when it is null.
        if (preloadManifest == null) {
            final boolean hasLicense;
            if (entry.requiresLicense()) {
                // && binds tighter than ||, so the license counts as held either when there is no
                // receiver and a source loaded, or when a receiver exists and reports the plugin
                // enabled.
                if (installReceiver == null && source != null ||
                        installReceiver != null &&
                                installReceiver.isEnabled(plugin)) {
                    // if not using receiver but have loaded plugin, consider
                    // valid
                    hasLicense = true;
                } else {
                    hasLicense = false;
                }
            } else {
                hasLicense = false;
            }
            // For licensed entries, an installed item without a license gets a not-found message
            // and a retry action, and an uninstalled but licensed one is offered an install. Other
            // combinations keep DETAILS or UPDATE and no message yet.
            if (entry.requiresLicense()) {
                if (result.installed) {
                    if (!hasLicense) {
                        result.message =
                                context.getString(2131952108);
                        pluginAction = PluginAction.LICENSE_NOT_FOUND;
                    }
                } else {
                    if (hasLicense) {
                        // no source, but licensed, so give Install option
                        result.message =
                                context.getString(2131952333);
                        pluginAction = PluginAction.INSTALL;
                    }
                }
            }
        } else {
            pluginAction = PluginAction.RESTART;
        }

        // Fallback status text. installed is only set when a source was found, so source is
        // non-null on the first branch, which shows that source's version name.
        if (result.message == null) {
            if (result.installed) {
                result.message = source.getManifest().getVersionName();
            } else {
                result.message = context
                        .getString(entry.requiresLicense() ?
                                2131952269 :
                                2131951955);
            }
        }

        // DETAILS on an installed item sets a null label, so it shows no action button; every
        // other case picks its label by resource id.
        switch (pluginAction) {
            case DETAILS:
                if (result.installed) {
                    // no action
                    result.actionLabel = null;
                } else {
                    result.actionLabel = context
                            .getString(entry.requiresLicense() ?
                                    2131951765 : 2131952076);
                }
                break;
            case INSTALL:
                result.actionLabel = context.getString(2131952076);
                break;
            case UPDATE:
                result.actionLabel = context.getString(2131952571);
                break;
            case RESTART:
                result.actionLabel = context.getString(2131952510);
                break;
            case LICENSE_NOT_FOUND:
                // license not found, try again
                result.actionLabel = context.getString(2131952171);
                break;
        }
        // Copied into a final local so the lambda can capture it.
        final PluginAction finalAction = pluginAction;
        result.clickListener = view -> onPluginAction(finalAction, entry, context,
                plugin, result, view);
        return result;
    }

    /**
     * Starts the purchase flow for the given dictionary {@code entry}.
     * Used when the entry has no plugin.
     */
    private static void startPurchase(final DictPluginEntry entry,
            final View view) {
        // The activity comes from the clicked view's context, and the app-wide dictionary manager
        // serves as the billing helper.
        final Activity parentActivity =
                AppUtils.getActivity(view.getContext());
        final BillingHelperBase billingHelper =
                AppContext.getDictManager();
        entry.launchPurchase(billingHelper, parentActivity);
    }

    /**
     * Deletes the source's local directory, then restarts the app into the search screen. A URL
     * that does not map to a local file only shows a toast naming the URL and deletes nothing.
     */
    private static void removeDictionaryDir(final PluginSource pluginSource,
            final Context context) {
        final URL sourceUrl = pluginSource.getUrl();
        final File localFile = FileUtils.urlToFile(sourceUrl);
        if (localFile == null) {
            final String message = "Not a directory URL: " + sourceUrl;
            Toaster.showToast(context, message);
            return;
        }
        FileUtils.deleteFile(localFile);
        AppUtils.restartAppTo(SearchActivity.class, context);
    }

    private static void deleteFileWithToast(final File file,
            final Context context) {
        // The toast names the deleted file and appears only when deleteFile reports success; a
        // failed delete shows nothing.
        if (FileUtils.deleteFile(file)) {
            Toaster.showResToast(context, 2131951869,
                    file.getName());
        }

    }

    /**
     * which is the index of the tapped row; it matches the runnable's position because both arrays
     * are copied from the same map in the same order.
     */
    private static void runSelectedAction(final Runnable[] actions,
            final DialogInterface dialog, final int which) {
        actions[which].run();
    }

    /**
     * Returns true so the long click counts as consumed.
     */
    private static boolean showActionMenu(final ListItem item,
            final Context context,
            final PluginSource pluginSource, final DictPlugin pluginEntry,
            final StorageManager storageManager, final View view) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(view.getContext());
        final Drawable icon = item.icon;
        if (icon != null) {
            builder.setIcon(icon);
        }
        builder.setTitle(item.title);
        builder.setNeutralButton(android.R.string.cancel, null);

        // LinkedHashMap keeps insertion order, so the remove-directory entry comes first, then one
        // entry per manifest. Two manifests whose labels format to the same text share one key,
        // and the later one replaces the earlier.
        final Map<String, Runnable> actions = new LinkedHashMap<>();
        actions.put(context.getString(2131952558),
                () -> removeDictionaryDir(pluginSource, context));
        final List<Pair<URL, PluginManifest>> manifests = pluginEntry.
                listManifests(storageManager);
        for (final Pair<URL, PluginManifest> manifest : manifests) {
            final File file = FileUtils.urlToFile(manifest.first);
            // Only manifests backed by a local file that can be written get a delete entry.
            if (file == null || !file.canWrite()) {
                continue;
            }
            String labelText =
                    context.getString(2131951868,
                            manifest.second.getVersionName());
            actions.put(labelText, () -> deleteFileWithToast(file, context));
        }

        // Keys and values are copied in the map's iteration order, which is what ties each label
        // to its runnable.
        final String[] actionKeys = new ArrayList<>(actions.keySet())
                .toArray(TextHelper.emptyArray);
        final Runnable[] actionValues = new ArrayList<>(actions.values())
                .toArray(new Runnable[0]);
        builder.setItems(actionKeys,
                (dialog, which) -> runSelectedAction(actionValues, dialog,
                        which));
        builder.show();
        return true;
    }

    /**
     * Installs a {@link DictPlugin} if the user chooses.
     *
     * @param plugin The plugin to install.
     */
    private static void installPlugin(final DictPlugin plugin,
            final Activity activity, final DialogInterface dialog,
            final int which) {
        // Passes the same flag as the INSTALL action; the UPDATE action passes true.
        InstallService.installPlugin(plugin, false, activity);
    }

    private static void runLicenseCallback(final BillingHelperBase billingHelper,
            final DictPluginEntry entry, final Activity activity) {
        // Does nothing when no billing helper is available.
        if (billingHelper != null) billingHelper.purchase(entry,
                activity);
    }

    /**
     * What an item's action button does; chosen in buildPluginItem and carried out in
     * onPluginAction.
     */
    private enum PluginAction {DETAILS, INSTALL, UPDATE, RESTART, LICENSE_NOT_FOUND}

    /**
     * Performs the given {@code action} for the list item of a dictionary
     * {@code entry}.
     */
    private static void onPluginAction(final PluginAction action,
            final DictPluginEntry entry,
            final Context context, final DictPlugin plugin, final ListItem item,
            final View view) {
        final BillingHelperBase billingHelper =
                AppContext.getDictManager();
        final Activity parentActivity =
                AppUtils.findActivity(view.getContext());
        switch (action) {
            case DETAILS:
                // A zero resource id means the entry has no details text; a warning is logged and
                // nothing else happens, even for installed items.
                final int msgResId = entry.getDetailsMsgId(context);
                if (msgResId == 0) {
                    AppLog.warning(AddOnsActivity.TAG,
                            "No msgResId for plugin: " + plugin);
                    return;
                }
                Spanned msgText =
                        AppUtils.getHtmlTextWithMargin(msgResId, parentActivity);
                // Installed entries, and uninstalled ones that need a license, go to the purchase
                // flow; only a free, uninstalled entry gets the details dialog with an install
                // button.
                if (item.installed) {
                    // plugin source present: show the purchase dialog
                    entry.launchPurchase(billingHelper, parentActivity);
                } else {
                    if (entry.requiresLicense()) {
                        entry.launchPurchase(billingHelper, parentActivity);
                    } else {
                        AnalyticsFacade.logProductAction("product_action_detail",
                                entry.getProductId());
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(parentActivity);
                        final Drawable icon = item.icon;
                        if (icon != null) {
                            builder.setIcon(icon);
                        }
                        builder.setTitle(item.title);
                        builder.setMessage(msgText);
                        builder.setCancelable(true);
                        builder.setPositiveButton(2131952076,
                                (dialog, which) -> installPlugin(plugin,
                                        parentActivity, dialog, which));
                        builder.show();
                    }
                }
                break;
            case INSTALL:
                // plugin ready to install
                InstallService.installPlugin(plugin,
                        false, parentActivity);
                break;
            case UPDATE:
                InstallService.installPlugin(plugin,
                        true, parentActivity);
                break;
            case RESTART:
                AppUtils.restartAppTo(SearchActivity.class,
                        parentActivity);
                break;
            case LICENSE_NOT_FOUND:
                // The retry callback runs the purchase again with the billing helper and activity
                // captured above.
                RatePrompter.showWithRetry(() -> runLicenseCallback(
                        billingHelper, entry, parentActivity), parentActivity);
                break;
        }
    }

    private class PluginListLoader extends BaseItemLoader {
        private PluginListLoader(final FragmentActivity fragment) {
            super(fragment);
        }

        /**
         * Sorts every registered dictionary entry into installed or notInstalled by the installed
         * flag set in buildPluginItem, leaving out entries that are not available. Without an
         * AppContext instance the receiver is null, which changes how buildPluginItem judges
         * licenses.
         */
        @Override
        protected void fillLists(final List installed,
                final List notInstalled) {
            final Context context = this.context;
            final AppContext defaultApp =
                    AppContext.getInstance(context);
            final DictInstallReceiver installReceiver = defaultApp == null ?
                    null : defaultApp.getDictInstallReceiver();
            for (final DictPluginEntry entry : (Collection<DictPluginEntry>) AddOn
                    .listByType(DictPluginEntry.class)) {
                if (!entry.isAvailable(listContext)) {
                    continue;
                }
                final ListItem item = buildPluginItem(entry, installReceiver,
                        context);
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

    /**
     * Called by the base fragment to get the loader that fills its two lists.
     */
    @Override
    protected BaseItemLoader createSettings(final FragmentActivity fragment) {
        return new PluginListLoader(fragment);
    }
}
