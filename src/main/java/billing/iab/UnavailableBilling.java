/*
 * Billing helper for devices without in-app purchases: nothing is owned or purchasable, so the
 * inherited purchase method returns early. The activity-result and purchase-flow hooks do nothing,
 * and each inventory refresh reports a failure with a fixed message.
 */
package billing.iab;

import app.plugin.AddOn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

class UnavailableBilling extends BillingHelperBase {
  UnavailableBilling(Context context) {
    super(context);
  }

  private static CharSequence getUnavailableMessage() {
    return "In-app purchases unavailable on this device";
  }

  @Override
  public boolean isOwned(AddOn addOn) {
    return false;
  }

  @Override
  public boolean canPurchase(AddOn addOn) {
    return false;
  }

  @Override
  public void handleActivityResult(int requestCode, Intent data, Activity originalActivity) {
  }

  @Override
  protected void launchPurchaseFlow(Activity originalActivity, String sku) {
  }

  @Override
  public void refreshInventory() {
    // A method reference serves as the MessageSource, and observers receive it through the main
    // handler.
    reportQueryFailure(UnavailableBilling::getUnavailableMessage);
  }
}
