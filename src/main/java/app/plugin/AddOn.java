/*
 * Keeps every constructed add-on in a static map keyed by its corrected content uri. forUri,
 * forProductName and listByType search that map. Each add-on derives a resource-name prefix from
 * its plugin id, and looks up its title, details and one-liner strings by name at runtime. The
 * purchase entry points all go through launchPurchase to showDetails and then
 * showDetailsWithMessage. That method picks the dialog buttons from the billing helper's state.
 * Its fallback button leads to the static upgrade dialog.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsFacade;
import billing.iab.BillingHelper;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.lib.common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An add-on, registered by its content uri.
 */
abstract public class AddOn {

    private static final String LOG_TAG = AddOn.class.getSimpleName();

    /**
     * The map is a TreeMap, so its keys are ordered by Uri's natural ordering. That ordering is
     * the iteration order that listByType and forProductName see.
     */
    private static final Map/*<Uri, AddOn>*/ registry = new TreeMap/*<Uri, AddOn>*/();

    protected final Uri contentUri;

    protected final String pluginId;

    public final Language source;

    private final String prefix;

    private final boolean isPaid;

    protected AddOn(final Uri contentUri, final boolean isPaid) {
        // The legacy uri is corrected before anything is derived from it, so the registry key,
        // language and plugin id all come from the same form. forUri applies the same correction,
        // so its lookups hit the same key.
        this.contentUri = DictionaryUris.correctLegacyUri(contentUri);
        this.source = Language.fromUri(this.contentUri);
        this.isPaid = isPaid;

        this.pluginId = Plugin.uriToPath(this.contentUri);
        // For a plugin id of "a_b" the prefix is "add_on_a_b_". The title resource is then looked
        // up as "add_on_a_b_title_msg".
        this.prefix = "add_on_" + pluginId + "_";
        // The add-on registers itself as the constructor's last step. A second add-on with an
        // equal corrected uri replaces the first in the map.
        registry.put(this.contentUri, this);
    }

    /**
     * isAssignableFrom also matches subclasses of the given type. Results come back in the
     * registry's uri order.
     */
    public static List listByType(final Class type) {
        final List result = new ArrayList();
        for (final Object obj : registry.values()) {
            final AddOn addOn = (AddOn) obj;
            if (type.isAssignableFrom(addOn.getClass())) {
                result.add(addOn);
            }
        }
        return result;
    }

    private void onPurchaseClicked(final BillingHelper billingHelper,
            final Activity activity,
            final DialogInterface dialog,
            final int which) {
        // Only the helper and activity are used. The dialog arguments exist to fit the
        // button-callback signature.
        billingHelper.purchase(this, activity);
    }

    /**
     * Shows the purchase dialog of this add-on: the details popup, whose buttons start the
     * purchase, or the upgrade when the add-on cannot be bought through the given helper.
     */
    public void launchPurchase(final BillingHelper billingHelper, final Activity activity) {
        // The boolean result of showDetails is dropped. When no details string exists, nothing is
        // shown and the caller is not told.
        showDetails(billingHelper, activity);
    }

    public void purchase(final BillingHelper billingHelper, final Activity activity) {
        // Delegates unchanged to launchPurchase, as startPurchase and open also do.
        launchPurchase(billingHelper, activity);
    }

    public void startPurchase(final BillingHelper billingHelper, final Activity activity) {
        launchPurchase(billingHelper, activity);
    }

    public void open(final BillingHelper billingHelper, final Activity activity) {
        launchPurchase(billingHelper, activity);
    }

    /**
     * Call this when upgrade button is clicked.
     */
    private static void onUpgradeClicked(final Activity activity, final DialogInterface dialog,
            final int which) {
        showUpgradeDialog(activity);
    }

    private static void openProPurchase(final Activity activity, final DialogInterface dialog,
            final int which) {
        // Starts the purchase flow of the edition that the upgrade dialog's buy button offers.
        AppEdition.HANPING_CHINESE_DICT_PRO.launchPurchase(false, activity);
    }

    private static void openBuyingGuide(final Activity activity, final DialogInterface dialog,
            final int which) {
        // Opens a fixed buying-guide page through AppUtils.openUri.
        AppUtils.openUri(Uri.parse("https://app.example/buying-apps-in-china"), activity);
    }

    private static void showUpgradeDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(AppEdition.HANPING_CHINESE_DICT_PRO.iconResId);
        builder.setTitle(R.string.upgrade_title);
        builder.setCancelable(true);

        // Inside the lite edition the dialog offers a direct buy button. Any other edition gets a
        // buying-guide button instead, with a message chosen by the device check below.
        if (AppEdition.HANPING_CHINESE_DICT_LITE.isCurrentApp(activity)) {
            builder.setMessage(TextHelper.formatResourceHtml(activity,
                    R.string.upgrade_to_pro_html));
            builder.setPositiveButton(R.string.buy_pro,
                    (dialog, which) -> openProPurchase(activity, dialog, which));
        } else {
            // The special-device message is shown when isNotSpecialDevice returns false.
            if (!AppUtils.isNotSpecialDevice(activity)) {
                builder.setMessage(R.string.upgrade_special_device_msg);
            } else {
                builder.setMessage(R.string.upgrade_msg);
            }
            builder.setPositiveButton(R.string.buying_guide,
                    (dialog, which) -> openBuyingGuide(activity, dialog, which));
        }

        // A null listener is enough here, because AlertDialog buttons dismiss the dialog on their
        // own.
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Returns null for a null uri and for any uri no constructed add-on registered under. The same
     * legacy correction as the constructor makes both forms find the entry.
     */
    public static AddOn forUri(final Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        final Uri correctedUri = DictionaryUris.correctLegacyUri(contentUri);
        final Object result = registry.get(correctedUri);
        if (result != null) {
            return (AddOn) result;
        }
        return null;
    }

    /**
     * Free add-ons report a null product id, so only paid ones can match. The first match in uri
     * order is returned.
     */
    public static AddOn forProductName(final String optString) {
        if (optString == null) {
            return null;
        }
        for (final Object obj : registry.values()) {
            final AddOn addOn = (AddOn) obj;
            if (optString.equals(addOn.getProductId())) {
                return addOn;
            }
        }
        return null;
    }

    /**
     * Shows the details popup of this add-on.
     */
    public boolean showDetails(final BillingHelper billingHelper, final Activity activity) {
        // getIdentifier returns 0 when no string named prefix + "details_msg" exists. In that case
        // the method only logs and returns false, without showing a dialog.
        final int msgResId = getDetailsMsgId(activity);
        if (msgResId == 0) {
            FileLog.warning(LOG_TAG, "No msgResId for: " + this);
            return false;
        }
        final CharSequence msg = AppUtils.getHtmlTextWithMargin(msgResId, activity);
        return showDetailsWithMessage(billingHelper, msg, activity);
    }

    public boolean showDetailsWithMessage(final BillingHelper billingHelper,
            final CharSequence msg,
            final Activity activity) {
        // The detail view is logged before the dialog is built.
        AnalyticsFacade.logProductAction("product_action_detail", getProductId());
        final String title = activity.getString(getTitleMsgId(activity));
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AppEdition appEdition = AppEdition.fromContext(activity);
        // A paid add-on shown inside the lite edition carries the pro edition's icon. Every other
        // case uses the running edition's icon.
        final int iconResId = (appEdition == AppEdition.HANPING_CHINESE_DICT_LITE && isPaidAddOn())
                ? AppEdition.HANPING_CHINESE_DICT_PRO.iconResId
                : appEdition.iconResId;
        builder.setIcon(iconResId);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);

        // There are three cases. If the helper can purchase, a purchase button starts billing. If
        // the add-on is already owned, only OK is offered. Otherwise, including a null helper, the
        // purchase button opens the upgrade dialog.
        if ((billingHelper != null) && billingHelper.canPurchase(this)) {
            builder.setPositiveButton(R.string.purchase,
                    (dialog, which) -> AddOn.this.onPurchaseClicked(
                            billingHelper,
                            activity,
                            dialog, which
                            ));
            builder.setNeutralButton(android.R.string.cancel, null);
        } else if ((billingHelper != null) && billingHelper.isOwned(this)) {
            builder.setNeutralButton(android.R.string.ok, null);
        } else {
            builder.setPositiveButton(R.string.purchase,
                    (dialog, which) -> AddOn.onUpgradeClicked(activity,
                            dialog, which));
            builder.setNeutralButton(android.R.string.cancel, null);
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The message view is looked up only after show(), once the dialog's views exist.
        // LinkMovementMethod makes links in the HTML message clickable.
        final TextView msgText = (TextView) dialog.findViewById(android.R.id.message);
        if (msgText != null) {
            msgText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    public int getDetailsMsgId(final Context context) {
        final String detailsMsgName = prefix + "details_msg";
        // Resolves the string by name in the app package, giving 0 when no such resource exists.
        return context.getResources()
                .getIdentifier(detailsMsgName, "string", context.getPackageName());
    }

    public int getOneLinerMsgId(final Context context) {
        final String descName = prefix + "one_liner_msg";
        return context.getResources().getIdentifier(descName, "string", context.getPackageName());
    }

    public String getProductId() {
        // The product id is the plugin id for paid add-ons and null for free ones. forProductName
        // relies on this.
        return isPaid ? pluginId : null;
    }

    public int getDetailsMessageResId(final Context context) {
        return getDetailsMsgId(context);
    }

    /**
     * The one-line description of this add-on, or null when it has none.
     */
    public String getSummary(final Context context) {
        final int msgResId = getOneLinerMsgId(context);
        // A missing one-liner resource yields null rather than an exception.
        return msgResId == 0 ? null : context.getString(msgResId);
    }

    public String getSubtitle(final Context context) {
        return getSummary(context);
    }

    public String getTitle(final Context context) {
        final int msgResId = getTitleMsgId(context);
        // A missing title resource falls back to the literal "Unknown Name".
        return msgResId == 0 ? "Unknown Name" : context.getString(msgResId);
    }

    public int getTitleMsgId(final Context context) {
        final String titleName = prefix + "title_msg";
        return context.getResources().getIdentifier(titleName, "string", context.getPackageName());
    }

    public boolean isBillingAvailable(final Context context) {
        final AppEdition appEdition = AppEdition.fromContext(context);
        // Billing needs all three checks: a known edition, one that uses licensing, and the store
        // launcher reporting the GOOGLE store.
        return (appEdition != null) && appEdition.usesLicensing()
                && AppStoreLauncher.getInstance(context).store == AppStoreLauncher.AppStore.GOOGLE;
    }

    public boolean isPluginInstalled(final StorageManager storageManager) {
        final Plugin plugin = getPlugin();
        // Without a plugin the add-on counts as not installed. Otherwise the plugin decides, which
        // currently means whether it has a source.
        if (plugin == null) {
            return false;
        }
        return plugin.isInstalled(storageManager);
    }

    public boolean isPaidAddOn() {
        return isPaid;
    }

    /** Paid add-ons need a license before they can be used. */
    public boolean requiresLicense() {
        return isPaidAddOn();
    }

    public boolean isPurchasable(final Context context) {
        return isBillingAvailable(context);
    }

    public boolean isAvailable(final Context context) {
        // if it's a freebie, then it's available
        if (!isPaidAddOn()) {
            return true;
        }
        final AppStoreLauncher appStore = AppStoreLauncher.getInstance(context);
        if ( appStore == null )
            return false;
        return appStore.store.isLicenseSupported(this);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" rather than throwing when the uri is null.
        return String.valueOf(contentUri);
    }

    abstract public Plugin getPlugin();

}
