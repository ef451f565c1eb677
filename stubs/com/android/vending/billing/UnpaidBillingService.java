package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the store's billing service, which is not served here. It sells nothing: no
 * purchase flow can be started, and nothing is owned unless a test records a purchase itself
 * through recordPurchase.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;

	private final ArrayList<String> skus = new ArrayList<>();
	private final ArrayList<String> purchaseData = new ArrayList<>();
	private final ArrayList<String> signatures = new ArrayList<>();
	private final ArrayList<String> tokens = new ArrayList<>();

	/** For tests only: records a purchase as if the store had reported it. */
	public synchronized void recordPurchase(String sku, String data, String signature, String token) {
		skus.add(sku);
		purchaseData.add(data);
		signatures.add(signature);
		tokens.add(token);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int index = tokens.indexOf(purchaseToken);
		if (index < 0) {
			return ITEM_NOT_OWNED;
		}
		skus.remove(index);
		purchaseData.remove(index);
		signatures.remove(index);
		tokens.remove(index);
		return OK;
	}
}
