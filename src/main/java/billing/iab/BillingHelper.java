/*
 * Checks whether an add-on is owned or purchasable, and starts its purchase.
 */
package billing.iab;

import app.plugin.AddOn;

import android.app.Activity;

public interface BillingHelper {
    boolean isOwned(AddOn addOn);

    void purchase(AddOn addOn, Activity parentActivity);

    boolean canPurchase(AddOn addOn);
}
