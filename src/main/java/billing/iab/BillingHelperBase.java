/*
 * Tracks the product ids the user owns, loads them from PrefsManager at construction and answers
 * ownership and purchasability checks against that list. New inventories arrive through setSkus or
 * addSkus, are compared with the current list, persisted, and the resulting added and removed ids
 * are posted through the main handler to registered InventoryListeners. Query failures are posted
 * the same way. Subclasses supply launchPurchaseFlow, handleActivityResult and refreshInventory,
 * and create returns an UnavailableBilling.
 */
package billing.iab;

import app.analytics.AnalyticsFacade;
import app.analytics.BaseApplication;
import app.plugin.AddOn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.PrefsManager;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class BillingHelperBase implements BillingHelper {
    public static final int REQUEST_CODE = AppUtils.nextCounter();
    private static final String TAG = "g";
    /**
     * Null until assigned; nothing in this class assigns it.
     */
    public static SupportStatus status = null;

    static {
        EMPTY_SKUS = Collections.emptyList();
    }

    protected final PrefsManager storage;

    protected final Context context;

    /**
     * Assigned in the static block above; it replaces null lists so that listeners are never
     * handed null.
     */
    protected static final List EMPTY_SKUS;

    private final ArrayList observers = new ArrayList();

    /**
     * Null means no inventory has been loaded yet, which is distinct from an empty list. When set,
     * it is always an unmodifiable wrapper, and it is replaced as a whole rather than edited.
     */
    private List ownedSkus;

    protected BillingHelperBase(Context context) {
        this.context = context;
        this.storage = PrefsManager.getInstance(context);
        final List oSkus = this.storage.getOwnedProducts();
        // A null from storage keeps the list null, so the first setSkus call takes the first-load
        // branch.
        if (oSkus == null) {
            this.ownedSkus = null;
        } else {
            this.ownedSkus = Collections.unmodifiableList(oSkus);
        }
    }

    /**
     * Always yields an UnavailableBilling built on the context returned by
     * AppUtils.getApplicationContextSafe.
     */
    public static BillingHelperBase create(Context context) {
        context = AppUtils.getApplicationContextSafe(context);
        return new UnavailableBilling(context);
    }

    /**
     * Runs from a posted callback and notifies every registered observer with the same two lists,
     * substituting EMPTY_SKUS for either list when it is null.
     */
    private void dispatchChanges(List added, List removed) {
        synchronized (observers) {
            if (observers.isEmpty())
                return;
            if (added == null)
                added = EMPTY_SKUS;
            if (removed == null)
                removed = EMPTY_SKUS;
            Iterator iterator = observers.iterator();
            while (iterator.hasNext()) ((InventoryListener) iterator.next()).onChanged(added, removed);
            return;
        }
    }

    /**
     * Stops at the first observer whose onQueryFailure returns true, so earlier-registered
     * observers get the first chance to handle the failure.
     */
    private void notifyQueryFailure(MessageSource message) {
        synchronized (observers) {
            if (observers.isEmpty())
                return;
            for (Object item : observers) {
                InventoryListener observer = (InventoryListener) item;
                if (observer.onQueryFailure(message))
                    break;
            }
            return;
        }
    }

    private void postChanges(final List added, final List removed) {
        // Dispatch is deferred to the main handler instead of running inside the synchronized
        // setSkus call.
        AppUtils.getMainHandler().post(() -> dispatchChanges(added, removed));
    }

    @Override
    public boolean isOwned(AddOn addOn) {
        // Returns false whenever no inventory is loaded or it is empty, before any add-on checks
        // run.
        if ((ownedSkus == null) || (ownedSkus.isEmpty()))
            return false;
        if (addOn.getPlugin() == null) {
            FileLog.info(TAG, "plugin not supported by this app");
            return false;
        }
        String sku = addOn.getProductId();
        if (null == sku)
            return false;
        synchronized (ownedSkus) {
            if (!ownedSkus.contains(sku)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void purchase(AddOn addOn, Activity parentActivity) {
        // Returns silently for an unsupported plugin, a null product id or an already owned
        // product.
        if (!canPurchase(addOn)) {
            return;
        }
        String sku = addOn.getProductId();
        try {
            AnalyticsFacade.logProductAction("product_action_purchase", sku);
            launchPurchaseFlow(parentActivity, sku);
        } catch (Exception e) {
            AnalyticsFacade.errorBuilder("iabRequestPurchase", e).category("_bli")
                    .nonFatal().log();
            Toaster.showResToast(parentActivity, R.string.purchase_error, e.getMessage());
        }
    }

    @Override
    public boolean canPurchase(AddOn addOn) {
        if (addOn.getPlugin() == null) {
            FileLog.info(TAG, "plugin not supported by this app");
            return false;
        }
        String sku = addOn.getProductId();
        if (null == sku)
            return false;
        // When no inventory has been loaded, nothing counts as owned, so the purchase is allowed.
        if (this.ownedSkus != null)
            synchronized (ownedSkus) {
                if (ownedSkus.contains(sku))
                    return false;
            }
        return true;
    }

    protected abstract void launchPurchaseFlow(Activity parentActivity, String sku);

    /**
     * Appends the new ids to the current list without removing duplicates, then lets setSkus work
     * out the difference. For example, owned [a] plus [b] gives [a, b], which setSkus reports as
     * added [b], provided transformList leaves both ids unchanged.
     */
    protected synchronized void addSkus(List skus) {
        if (ownedSkus == null) {
            setSkus(skus);
            return;
        }
        List tmp = new ArrayList(ownedSkus);
        tmp.addAll(skus);
        setSkus(tmp);
    }

    /**
     * Returns the unmodifiable list, or null before any inventory has been loaded.
     */
    public List getOwnedSkus() {
        return ownedSkus;
    }

    public boolean containsSku(String sku) {
        if (ownedSkus == null)
            return false;
        if (null == sku)
            return false;
        return ownedSkus.contains(sku);
    }

    protected void reportQueryFailure(MessageSource message) {
        // The label appends the MessageSource object through its string form, not through
        // getMessage().
        if (message != null)
            AnalyticsFacade.logEventWithLabel("_bli", (new StringBuilder()).append("queryInventoryFailure:").append(message).toString());
        AppUtils.getMainHandler().post(() -> notifyQueryFailure(message));
    }

    public void addObserver(InventoryListener observer) {
        // A null observer is rejected immediately; a duplicate is logged and ignored, so each
        // observer is notified at most once per dispatch.
        if (observer == null)
            throw new NullPointerException("observer null");
        synchronized (observers) {
            if (observers.contains(observer)) {
                FileLog.warning(TAG, (new StringBuilder()).append("Observer ").append(observer).append(" is already registered.").toString());
            } else {
                observers.add(observer);
            }
        }
    }

    public void clearObservers() {
        synchronized (observers) {
            if (!observers.isEmpty()) {
                FileLog.warning(TAG, (new StringBuilder()).append("unregistering observers during tearDown: ").append(observers).toString());
                observers.clear();
            }
        }
    }

    public abstract void handleActivityResult(int requestCode, Intent data, Activity originalActivity);

    public abstract void refreshInventory();

    /**
     * The return value tells whether any observers remain, not whether this observer was found.
     */
    public boolean removeObserver(InventoryListener observer) {
        if (observer == null)
            throw new NullPointerException("observer null");
        synchronized (observers) {
            if (!observers.remove(observer)) {
                FileLog.warning(TAG, (new StringBuilder()).append("Observer ").append(observer).append(" was not registered.").toString());
            }
            return !observers.isEmpty();
        }
    }

    protected synchronized void setSkus(List skus) {
        // A null inventory is ignored entirely and nothing is posted.
        if (skus == null)
            return;
        // An empty inventory is treated as doubtful when more than one id is owned or the app is
        // debuggable. In that case, if the transformed empty list is contained in the current
        // list, listeners get two empty lists and nothing is stored. With exactly one owned id on
        // a non-debuggable build, the empty list falls through and clears the inventory.
        if (skus.isEmpty()) {
            List currentSkus = ownedSkus;
            if ((currentSkus != null && currentSkus.size() > 1) || AppUtils.isDebuggable(context)) {
                FileLog.debug(TAG, "Ignoring cleared skus");
                if (ownedSkus != null) {
                    final BaseApplication dictApp = BaseApplication.peekInstance();
                    if (dictApp != null) {
                        skus = dictApp.transformList(skus, this);
                        if (ownedSkus.containsAll(skus)) {
                            postChanges(EMPTY_SKUS, EMPTY_SKUS);
                            return;
                        }
                    }
                }
            }
        }
        // When a BaseApplication instance exists, it may rewrite the list before it is compared
        // and stored; otherwise the list is used as given.
        final BaseApplication dictApp = BaseApplication.peekInstance();
        if (dictApp != null)
            skus = dictApp.transformList(skus, this);
        List removed;
        // First load: the whole list is reported as added, and the null removed list becomes
        // EMPTY_SKUS when dispatched.
        if (ownedSkus == null) {
            storage.storeProducts(skus);
            ownedSkus = Collections.unmodifiableList(skus);
            removed = null;
        } else if (AppUtils.collectionsEqual(skus, ownedSkus)) {
            storage.storeProductsTime(System.currentTimeMillis());
            skus = EMPTY_SKUS;
            removed = skus;
        } else {
            // Each old id is taken out of a copy of the new list, and old ids not found there go
            // to removed. For example, old [a, b] and new [b, c] give added [c] and removed [a].
            // Each removal takes out one occurrence, so duplicate ids are counted separately.
            List added = new ArrayList(skus);
            removed = new ArrayList();
            for (String sku : (List<String>) ownedSkus) {
                if (!added.remove(sku))
                    removed.add(sku);
            }
            storage.storeProducts(skus);
            ownedSkus = Collections.unmodifiableList(skus);
            skus = added;
        }
        postChanges(skus, removed);
    }

    /**
     * Each status carries the string resource id of its user-facing message.
     */
    public enum SupportStatus {
        SUPPORTED(R.string.billing_supported),
        GENERIC_UNSUPPORTED(R.string.billing_unsupported),
        LICENSES_LOCKED(R.string.licenses_locked),
        CONNECTION_ERROR(R.string.connection_error),
        APK_SIGNATURE_OR_RELEASE_ERROR(R.string.apk_signature_or_release_error),
        PLAY_STORE_APP_UNAVAILABLE(R.string.play_store_app_unavailable),
        UNSUPPORTED_REGION(R.string.unsupported_region);

        public final int messageRes;

        SupportStatus(int messageRes) {
            this.messageRes = messageRes;
        }
    }

    public interface InventoryListener {
        void onChanged(List added, List removed);

        /**
         * Returning true marks the failure as handled and stops delivery to the observers after
         * this one.
         */
        boolean onQueryFailure(MessageSource message);
    }
}
