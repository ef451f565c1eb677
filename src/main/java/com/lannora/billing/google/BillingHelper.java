/*
 * Binds to the device's in-app billing service, checks that billing is supported, launches
 * purchase screens, and keeps the owned-sku list current through the base class's setSkus and
 * addSkus. launchPurchaseFlow and refreshInventory both go through connectService, which moves the
 * shared setupState from unset or DORMANT to SETTING_UP on bind and to SETUP after a background
 * support check. Callers' ListenerTasks wait in pendingListeners until notifyListeners releases
 * them with success or an IabResult. On success, purchases run launchPurchase, and inventory
 * refreshes run fillInventory on a single background thread, which verifies every owned purchase's
 * signature and may consume the one matching pendingToken. Purchase results arrive in
 * handleActivityResult, and clearObservers unbinds and returns the state to DORMANT.
 */
package com.lannora.billing.google;

import app.plugin.AddOn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.HandlerDispatcher;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import app.analytics.AnalyticsFacade;

import billing.iab.BillingHelperBase;
import billing.iab.MessageSource;
import billing.iab.MessageText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

class BillingHelper extends BillingHelperBase
{
    private static final String TAG = "b";
	/**
	 * Key passed to Security.verifyPurchase for each signature check, both while paging owned
	 * items and when a purchase result comes back.
	 */
	private final String publicKey;

	/**
	 * Static, so the count of billing-unavailable failures carries across helper instances; its
	 * parity chooses between the explanatory dialog and the short hint in onPurchaseFailure.
	 */
	private static int billingUnavailableCount;

	/**
	 * Registers for the purchases-updated broadcast as soon as the helper exists, so each purchase
	 * change the store announces runs refreshInventory, which connects first if needed.
	 */
	BillingHelper(Context context, String publicKey)
	{
		super(context);
		this.publicKey = publicKey;
		purchaseReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				refreshInventory();
			}
		};
		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		this.context.registerReceiver(purchaseReceiver, filter);
	}

	// sku of a purchase that should be consumed on the next inventory query
	private static String pendingToken;

	private BroadcastReceiver purchaseReceiver;

    /**
     * Callback queued by connectService: failures are handed over with post and an IabResult, a
     * ready service with postAll and an empty Void array; the anonymous subclasses override
     * onEvent for the former and onEvents for the latter.
     */
    private abstract static class ListenerTask extends HandlerDispatcher
    {

    }

	/**
	 * Listeners waiting for setup to finish; guarded by the setupState lock and emptied each time
	 * notifyListeners runs.
	 */
	private final List pendingListeners = new ArrayList();
	/**
	 * Holds the SetupState and also serves as the lock for all connection bookkeeping; it starts
	 * out holding null, which the checks here treat as neither SETTING_UP nor SETUP.
	 */
	private final AtomicReference setupState = new AtomicReference();
	/**
	 * Assigned only after isBillingSupported returns 0 and cleared on disconnect or teardown.
	 */
	private IInAppBillingService billingService;

	/**
	 * DORMANT after teardown, disconnect or failed setup; SETTING_UP between bindService and the
	 * end of the support check; SETUP once billingService is usable.
	 */
	private static enum SetupState
	{
		DORMANT, SETTING_UP, SETUP
	}

	/**
	 * Consumes a one-time purchase so it can be bought again; only "inapp" items qualify, and
	 * every failure surfaces as IabException carrying the service's code or a helper code from
	 * getResponseDescription.
	 */
	private void consumePurchase(Purchase purchase) throws IabException
	{
		if (!purchase.itemType.equals("inapp"))
		{
			throw new IabException(-1010, "Items of type \'" + purchase.itemType + "\' can\'t be consumed.");
		}
		try
		{
			String token = purchase.getToken();
			String sku = purchase.getSku();
			// A missing or empty token makes consumption impossible, so it fails with -1007
			// (Missing token) before contacting the service.
			if ((token == null) || (token.equals("")))
			{
				FileLog.error(TAG, "Can't consume " + sku + ". No token.");
				throw new IabException(-1007, "PurchaseInfo is missing token for sku: " + sku + " " + purchase);
			}
			FileLog.debug(TAG, "Consuming sku: " + sku);
            // The leading 3 is the billing API version, used by every service call in this class;
            // a nonzero response becomes an exception carrying that code.
            int response = this.billingService.consumePurchase(3, this.context.getPackageName(), token);
			if (response == 0)
			{
				FileLog.debug(TAG, "Successfully consumed sku: " + sku);
			}
			else
			{
				FileLog.debug(TAG, "Error consuming consuming sku " + sku + ". " + getResponseDescription(response));
				throw new IabException(response, "Error consuming sku " + sku);
			}
		}
		catch (RemoteException e)
		{
			// A binder failure becomes -1001, with the RemoteException kept as the cause.
			throw new IabException(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
		}
	}

	/**
	 * Reads RESPONSE_CODE from a service reply, accepting Integer or Long; any other type raises a
	 * RuntimeException rather than a guessed code.
	 */
	private int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null)
		{
			// An absent code counts as 0 (OK), so a reply without the key is treated as success.
			return 0;
		}
		if ((responseCode instanceof Integer))
		{
			return ((Integer) responseCode).intValue();
		}
		if ((responseCode instanceof Long))
		{
			// Long values are narrowed to int, which leaves small codes such as 7 unchanged.
			return (int) ((Long) responseCode).longValue();
		}
		throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
	}

	/**
	 * Same rules as getResponseCodeFromBundle, applied to the purchase screen's result intent; an
	 * intent without extras also yields 0.
	 */
	private int getResponseCodeFromIntent(Intent intent)
	{
		Object responseCode = intent.getExtras() == null ? null : intent.getExtras().get("RESPONSE_CODE");
		if (responseCode == null)
		{
			return 0;
		}
		if ((responseCode instanceof Integer))
		{
			return ((Integer) responseCode).intValue();
		}
		if ((responseCode instanceof Long))
		{
			return (int) ((Long) responseCode).longValue();
		}
		throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
	}

	/**
	 * Maps a code to "code:text". Codes at or below -1000 index the helper table by -1000 minus
	 * the code: -1003 gives index 3, "-1003:Purchase signature verification failed", while -1011
	 * gives index 11, past the 11 entries, so "-1011:Unknown IAB Helper Error". Other codes index
	 * the service table directly: 7 gives "7:Item Already Owned", while 9 and -5 give "9:Unknown"
	 * and "-5:Unknown".
	 */
	static String getResponseDescription(int response)
	{
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
		if (response <= -1000)
		{
			int index = -1000 - response;
			if ((index >= 0) && (index < iabhelperMsgs.length))
			{
				return iabhelperMsgs[index];
			}
			return String.valueOf(response) + ":Unknown IAB Helper Error";
		}
		if ((response < 0) || (response >= iabMsgs.length))
		{
			return String.valueOf(response) + ":Unknown";
		}
		return iabMsgs[response];
	}

	/**
	 * Turns a failure into user feedback: cancellations are only logged, an already-owned item
	 * triggers an inventory refresh, and other IabResults or plain MessageSources become a toast.
	 */
	private void reportError(MessageSource source)
	{
		if ((source instanceof IabResult))
		{
			IabResult result = (IabResult) source;
			switch (result.responseCode)
			{
				// Both the helper's -1005 and the service's 1 mean the user backed out, so nothing
				// is shown.
				case -1005: // cancelled purchase
				case 1:
					FileLog.debug(TAG, "User cancelled purchase");
					return;
				// Code 7 (Item Already Owned) means the local sku list is behind; refreshInventory
				// re-reads ownership so the item unlocks.
				case 7:
					Toaster.showToast(context, "Already purchased");
					refreshInventory();
					return;
			}
			Toaster.showToast(context, "Error purchasing: " + result);
		}
		else
		{
			// Non-IabResult sources, including the null that several callers pass for an
			// unspecified error, show their message or the word null.
			Toaster.showToast(context, "Error purchasing: " + (source == null ? "null" : source.getMessage()));
		}
	}

	/**
	 * When AppUtils.isChinaVpnBlocking reports true, a confirmation dialog comes first and the
	 * base purchase starts only from its runnable; otherwise the base purchase starts at once.
	 */
	@Override
	public void purchase(final AddOn addOn, final Activity activity)
	{
		if (!AppUtils.isChinaVpnBlocking(activity))
		{
			super.purchase(addOn, activity);
			return;
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				continueLaunch(addOn, activity);
			}
		};
		BillingDialogs.showPurchaseConfirmation(activity, runnable);
	}

	/**
	 * Gives the anonymous Runnable a way to reach the base-class purchase, skipping this override
	 * so confirming does not bring the dialog back.
	 */
	private void continueLaunch(AddOn addOn, Activity activity)
	{
		super.purchase(addOn, activity);
	}

    /**
     * Builds the developer payload as versionCode|hashedAndroidId, e.g. version 42 with hash ab12
     * gives "42|ab12", and requests the buy screen with BillingHelperBase.REQUEST_CODE as the
     * activity request code.
     */
    private void launchPurchase(Activity activity, String sku)
    {
        String androidId = AppUtils.getHashedAndroidId(context);
        int versionCode = AppUtils.getVersionCode(context);
        String payload = versionCode + "|" + androidId;
        startPurchaseIntent(activity, sku, BillingHelperBase.REQUEST_CODE, payload);
    }

    /**
     * Asks the service for a buy intent and starts it for a result on the activity; each failure
     * path ends in reportError instead of throwing, so callers have nothing to check.
     */
    private void startPurchaseIntent(Activity activity, String sku, int requestCode, String extraData)
    {
        try
        {
            IInAppBillingService service = this.billingService;
            // A null service means setup has not completed or was torn down; the request is
            // dropped with only a log line.
            if (service == null)
            {
                FileLog.info(TAG, "service null");
                return;
            }
            Bundle buyIntentBundle = service.getBuyIntent(3,
                    context.getPackageName(), sku, "inapp", extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // A nonzero code here, such as 7 for an owned item, is reported before any
            // PendingIntent is read from the bundle.
            if (response != 0)
            {
                IabResult result = new IabResult(response, "Unable to buy item");
                reportError(result);
                return;
            }
            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
                    .getParcelable("BUY_INTENT");
            // The three zeros are flagsMask, flagsValues and extraFlags, so the empty fill-in
            // Intent changes nothing about the sender.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
            IabResult result = new IabResult(-1004, "Failed to send intent.");
            reportError(result);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
            reportError(result);
        }
    }

	/**
	 * Resolves a string resource id against the context and reports it as a MessageText error.
	 */
	private void reportErrorResource(int seid)
	{
		String message = context.getString(seid);
		reportErrorMessage(message);
	}

	private void reportErrorMessage(CharSequence message)
	{
		reportError(new MessageText(message));
	}

    /**
     * Thread currently running queryInventoryWork, or null; read and written only while holding
     * this object's monitor.
     */
    private Thread queryThread = null;

	/**
	 * Starts at most one inventory query at a time and returns false without queuing when one is
	 * already running, so a refresh requested during a query is dropped rather than repeated.
	 */
	private synchronized boolean queryInventoryAsync()
	{
        if (queryThread != null)
        {
            FileLog.warning(TAG, "queryInventory already in progress");
            return false;
        }
        Thread t = new Thread("qi")
        {
            @Override
            public void run()
            {
                try
                {
                    queryInventoryWork();
                }
                finally
                {
                    // Clearing the field in finally, under the same monitor, lets a later call
                    // start a new query even when queryInventoryWork throws.
                    synchronized (BillingHelper.this)
                    {
                        queryThread = null;
                    }
                }
            }
        };
        queryThread = t;
        t.start();
        return true;
    }

    /**
     * Runs on the query thread: fetches owned items and hands their skus to setSkus, or reports
     * through reportQueryFailure.
     */
    private void queryInventoryWork()
    {
        // Setup may have been torn down between scheduling and running, e.g. clearObservers
        // setting DORMANT, so the query is skipped with only a log line.
        if (setupState.get() != SetupState.SETUP)
        {
            String message = "unexpected iabqi state so ignoring: "
                    + setupState.get();
            FileLog.debug(TAG, message);
            return;
        }
        try
        {
            Inventory inventory = queryInventoryBlocking();
            List skus = inventory == null ? null : inventory.getSkus();
            setSkus(skus);
        } catch (Throwable e)
        {
            FileLog.warningWithException(TAG, "iabqi failed", e);
            // When the state left SETUP during the query, the error goes to analytics and is
            // reported with a null result instead of its code.
            if (setupState.get() != SetupState.SETUP)
            {
                AnalyticsFacade.errorBuilder("iabqi", e).category(
                        "_bli").send();
                reportQueryFailure(null);
                return;
            }
            // IabExceptions carry a response code, which is passed on; any other Throwable goes to
            // analytics and is reported with null.
            if ((e instanceof IabException))
            {
                IabException e_ = (IabException) e;
                IabResult result = e_.getResult();
                reportQueryFailure(result);
            }
            else
            {
                AnalyticsFacade.errorBuilder("iabqi", e).category(
                        "_bli").send();
                reportQueryFailure(null);
            }
        }
    }

    /**
     * Wraps fillInventory so callers see one exception type: a nonzero code becomes IabException
     * with that code, binder failures become -1001 and unparsable purchase JSON becomes -1002.
     */
    private Inventory queryInventoryBlocking() throws IabException
    {
        try
        {
            Inventory inventory = new Inventory();
            int r = fillInventory(inventory);
            if (r != 0)
            {
                throw new IabException(r,
                        "Error refreshing inventory (querying owned items).");
            }
            return inventory;
        } catch (RemoteException e)
        {
            throw new IabException(-1001,
                    "Remote exception while refreshing inventory.", e);
        } catch (JSONException e)
        {
            throw new IabException(-1002,
                    "Error parsing JSON response while refreshing inventory.",
                    e);
        }
    }

    /**
     * Query inventory, simultaneously verifying purchases and consuming the
     * pending one.
     */
    private int fillInventory(Inventory inventory) throws RemoteException,
            JSONException
    {
        // Continuation token for paging; null asks for the first page.
        String continueToken = null;
        boolean verificationFailed = false;
        // Repeats getPurchases while the service returns a non-empty INAPP_CONTINUATION_TOKEN, so
        // owned items spread over several pages all reach the inventory.
        do
        {
            Bundle ownedItems = billingService.getPurchases(3,
                    context.getPackageName(), "inapp", continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != 0)
            {
                return response;
            }
            // All three parallel lists must be present; if any key is missing the whole query
            // returns -1002 (Bad response received).
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
            {
                return -1002;
            }
            List<String> ownedSkus = ownedItems
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            List<String> purchaseDataList = ownedItems
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = ownedItems
                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The lists are parallel, index i of each describing the same purchase. If the data or
            // sku list, or the signature list, is null, the page adds nothing but paging still
            // continues.
            if ((purchaseDataList != null) && (ownedSkus != null))
            {
                if (signatureList != null)
                {
                    for (int i = 0; i < purchaseDataList.size(); i++)
                    {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);
                        // A purchase that fails verification is skipped but remembered, so the
                        // page keeps going and the final result becomes -1003.
                        if (Security.verifyPurchase(this.publicKey,
                                purchaseData, signature))
                        {
                            Purchase purchase = new Purchase("inapp", purchaseData, signature);
                            // Only purchases whose purchaseState is 0 are considered; others are
                            // neither added nor consumed.
                            if (purchase.purchaseState == 0)
                            {
                                // The purchase whose sku equals pendingToken is consumed instead
                                // of added, unless AppUtils.isNewerBuild reports true, in which
                                // case it is kept as owned like any other.
                                if (AppUtils.equalsNullSafe(pendingToken, sku)
                                        && !AppUtils.isNewerBuild(context))
                                {
                                    // Cleared before consuming, so a failed or skipped consumption
                                    // is not attempted again on later queries.
                                    pendingToken = null;
                                    FileLog.debug(TAG, "consuming purchase: " + sku);
                                    try
                                    {
                                        // Consumption also requires AppUtils.isSignatureTrusted;
                                        // otherwise the purchase is only logged and, like a failed
                                        // consume, left out of the inventory.
                                        if (AppUtils
                                                .isSignatureTrusted(context))
                                        {
                                            consumePurchase(purchase);
                                        }
                                        else
                                        {
                                            FileLog.error(TAG,
                                                    "not consuming purchase because not test device!");
                                        }
                                    }
                                    catch (IabException e)
                                    {
                                        FileLog.errorWithException(TAG,
                                                "Unable to consume purchase: " + sku, e);
                                    }
                                }
                                else
                                {
                                    inventory.addPurchase(purchase);
                                }
                            }
                        }
                        else
                        {
                            verificationFailed = true;
                        }
                    }
                }
            }
            continueToken = ownedItems
                    .getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continueToken));
        // Verification failures do not stop paging; after the last page the method returns -1003
        // if any signature failed, which makes queryInventoryBlocking throw and discard the whole
        // inventory.
        return verificationFailed ? -1003
                : 0;
    }

	/**
	 * Ensures the service is bound and checked before running listener. In SETUP the listener gets
	 * success at once; during SETTING_UP it waits in pendingListeners; otherwise this call binds,
	 * queues it and sets SETTING_UP. A null listener only triggers the bind. Every branch holds
	 * the setupState lock so state and queue change together.
	 */
	private void connectService(final ListenerTask listener)
	{
		synchronized (setupState)
		{
			if (setupState.get() != SetupState.SETUP)
			{
				if (setupState.get() == SetupState.SETTING_UP)
				{
					if (listener != null)
					{
						pendingListeners.add(listener);
					}
					return;
				}
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				serviceIntent = AppUtils.resolveServiceIntent(context, serviceIntent);
				// No resolvable service is reported to this listener alone as code 3 (Billing
				// Unavailable), and the state is left as it was so a later call tries again.
				if (serviceIntent == null)
				{
					FileLog.warning(TAG, "iabService unavailable");
					IabResult result = new IabResult(3, "Billing service unavailable on device.");
					if (listener != null)
					{
						listener.post(result);
					}
					return;
				}
				if (listener != null)
				{
					pendingListeners.add(listener);
				}
				// Set before bindService so concurrent calls queue up instead of binding a second
				// time.
				setupState.set(SetupState.SETTING_UP);
				serviceConnection = new ServiceConnection()
				{
					// Losing the service drops back to DORMANT, so the next connectService call
					// binds again.
					@Override
					public void onServiceDisconnected(ComponentName name)
					{
						synchronized (setupState)
						{
							setupState.set(SetupState.DORMANT);
							billingService = null;
						}
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service)
					{
						// Checked under the lock because clearObservers may have reset the state
						// after bindService; a stale connection unbinds itself and clears
						// serviceConnection only if it is still the current one, leaving a newer
						// binding intact.
						synchronized (setupState)
						{
							if (setupState.get() != SetupState.SETTING_UP)
							{
								FileLog.warning(TAG, "connected to iabService but already moved on: " + setupState.get());
								AnalyticsFacade.logEventWithLabel("generic", "onServiceConnectedButNotSettingUp");
								try
								{
									context.unbindService(this);
									if (serviceConnection == this)
									{
										serviceConnection = null;
									}
								}
								catch (IllegalArgumentException e)
								{
									AnalyticsFacade.errorBuilder("unbindServiceWhenNotSettingUp", e).category("_bli")
											.flag().put("oldState", String.valueOf(setupState.get())).send();
								}
								return;
							}
						}
						// isBillingSupported is a blocking binder call, so it runs on its own
						// thread instead of the connection callback.
						final IInAppBillingService service_ = IInAppBillingService.Stub.asInterface(service);
						Thread t = new Thread("iabSupportCheck")
						{
							@Override
							public void run()
							{
								// The state is re-checked before the call and again after it,
								// since teardown can happen at any point while this thread runs.
								synchronized (setupState)
								{
									SetupState expected = SetupState.SETTING_UP;
									if (setupState.get() != expected)
									{
										FileLog.warning(TAG, "somehow already moved on (before able to complete setup): " + setupState.get());
										return;
									}
								}
								try
								{
									int response;
									{
										long start = SystemClock.uptimeMillis();
										try
										{
											FileLog.debug(TAG, "calling isSupported...");
                                            response = service_.isBillingSupported(3, context.getPackageName(), "inapp");
                                            FileLog.debug(TAG, "...finished calling isSupported");
										}
										finally
										{
											// Measured in finally so a call taking 1000 ms or more
											// is logged as a stat even when it throws.
											long millisTaken = SystemClock.uptimeMillis() - start;
											if (millisTaken >= 1000L)
											{
												AnalyticsFacade.logStatsValue("iabIsSupportedSlow", (int) millisTaken);
											}
										}
									}
									SetupState expected = SetupState.SETTING_UP;
									// Only response 0 publishes the service: the static support
									// status becomes SUPPORTED, then billingService is set, the
									// state becomes SETUP and queued listeners run, all in one
									// locked block.
									if (response == 0)
									{
										BillingHelperBase.status = BillingHelperBase.SupportStatus.SUPPORTED;
										synchronized (setupState)
										{
											if (setupState.get() != expected)
											{
												FileLog.warning(TAG, "somehow already moved on (before able to complete setup): "
														+ setupState.get());
												return;
											}
											billingService = service_;
											setupState.set(SetupState.SETUP);
											notifyListeners(null);
										}
										return;
									}
									// Codes 6, 5 and 3 map to specific support statuses; any other
									// failing code leaves BillingHelperBase.status as it was.
									switch (response)
									{
										case 6:
											BillingHelperBase.status = BillingHelperBase.SupportStatus.CONNECTION_ERROR;
											break;
										case 5:
											BillingHelperBase.status = BillingHelperBase.SupportStatus.APK_SIGNATURE_OR_RELEASE_ERROR;
											break;
										case 3:
											BillingHelperBase.status = BillingHelperBase.SupportStatus.GENERIC_UNSUPPORTED;
											break;
									}
									synchronized (setupState)
									{
										if (setupState.get() != expected)
										{
											FileLog.warning(TAG, "somehow already moved on (before able to complete setup): "
													+ setupState.get());
											return;
										}
										// A failed check unbinds, returns to DORMANT and passes
										// the failing code to each queued listener, so a later
										// connectService starts over.
										setupState.set(SetupState.DORMANT);
										context.unbindService(serviceConnection);
										serviceConnection = null;
										notifyListeners(new IabResult(response, "iab setup failed"));
									}
								}
								catch (RemoteException e)
								{
									FileLog.errorWithException(TAG, "failed to check iab support", e);
									// A binder failure during the check is treated like code 6
									// (Error), with the exception message as its text.
									synchronized (setupState)
									{
										if (setupState.get() != SetupState.SETTING_UP)
										{
											FileLog.warning(TAG, "somehow already moved on (before able to complete setup): " + setupState.get());
											return;
										}
										setupState.set(SetupState.DORMANT);
										context.unbindService(serviceConnection);
										serviceConnection = null;
										notifyListeners(new IabResult(6, e.getMessage()));
									}
								}
							}
						};
						t.start();
					}
				};
				// Flag 1 is Context.BIND_AUTO_CREATE; if binding is refused, the connection object
				// is dropped here.
				if (!context.bindService(serviceIntent, serviceConnection, 1))
				{
					FileLog.warning(TAG, "bindService failed: " + serviceIntent);
					serviceConnection = null;
					return;
				}
			}
			else if (listener != null)
			{
				// Already set up, so the listener gets the success call immediately.
				listener.postAll(new Void[0]);
			}
		}
	}

	/**
	 * Connection for the current bind, or null when unbound; compared by identity in
	 * onServiceConnected to tell stale bindings apart.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * Releases every queued listener with one outcome: a null or successful result triggers
	 * postAll, anything else posts the result. The list is cleared afterwards, so each listener
	 * fires once. Callers already hold setupState; taking it again works because Java monitors are
	 * reentrant.
	 */
	private void notifyListeners(IabResult result)
	{
		synchronized (setupState)
		{
			Iterator<?> it = pendingListeners.iterator();
			while (it.hasNext())
			{
				ListenerTask task = (ListenerTask) it.next();
				if ((result == null) || (result.isSuccess()))
				{
					task.postAll(new Void[0]);
				}
				else
				{
					task.post(result);
				}
			}
			pendingListeners.clear();
		}
	}

	/**
	 * Connects first, then on success opens the buy screen for sku; on failure the result becomes
	 * the most specific message available.
	 */
	@Override
	public void launchPurchaseFlow(final Activity activity, final String sku)
	{
		ListenerTask listener = new ListenerTask()
		{
			@Override
			protected void onEvent(Object o)
			{
				IabResult result = (IabResult) o;
				onPurchaseFailure(result);
			}

			@Override
			protected void onEvents(Object[] o)
			{
				retryPurchase((Void[]) o);
			}

			// Checks run in order: null result, no network, a required signature check without app
			// store support, then the response code; the first match decides the message.
			protected void onPurchaseFailure(IabResult result) {
                if (result == null)
                {
                    reportError((MessageSource) null);
                    return;
                }
                String message = BillingHelper
                        .getResponseDescription(result.responseCode);
                FileLog.error(TAG, "iabpf onFailure: " + message);
                if (!AppUtils.isInternetAvailable(context))
                {
                    reportErrorResource(AppResources.StringRes.noConnection);
                    return;
                }
                if (AppUtils.isSignatureCheckRequired(context)
                        && !AppStoreLauncher.getInstance(context)
                        .hasAppStoreSupport())
                {
                    reportErrorMessage("Probably failed because incorrect signature: "
                            + message);
                    return;
                }
                int response = result.getResponse();
                switch (response)
                {
                    case 3:
                        // Alternates across failures: counts 1, 3 and 5 show the dialog, counts 2
                        // and 4 the short hint, so the second code 3 failure gives the hint.
                        billingUnavailableCount += 1;
                        if (billingUnavailableCount % 2 == 0)
                        {
                            reportErrorMessage("Did you remember to Clear Data on Play Store app AND accept Terms?");
                            return;
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setIcon(Toaster.getAppIcon(context));
                        dialog.setTitle(AppResources.StringRes.billingUnavailableTitle);
                        dialog.setMessage(AppResources.StringRes.billingUnavailableMessage);
                        dialog.setPositiveButton(AppResources.StringRes.moreInfo,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        AppUtils.openUri(
                                                Uri.parse("https://app.example/in-app-purchases-in-china"),
                                                activity);
                                    }
                                });
                        dialog.setNegativeButton(AppResources.StringRes.playStore,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        AppStoreLauncher.warnIfNoMarket(activity);
                                    }
                                });
                        dialog.setNeutralButton(android.R.string.cancel, null);
                        dialog.show();
                        break;
                    case 7:
                        reportErrorResource(AppResources.StringRes.alreadyPurchased);
                        break;
                    default:
                        reportErrorMessage(message);
                        break;
                }
            }

			// Runs once the service is ready; any exception from launching is shown as a toast
			// with its message.
			protected void retryPurchase(Void... nothing)
			{
				try
				{
					launchPurchase(activity, sku);
				}
				catch (Exception e)
				{
					Toaster.showToast(context, e.getMessage());
				}
			}
		};
		connectService(listener);
	}

	/**
	 * Connects if needed, then starts the single background inventory query; a setup failure goes
	 * straight to reportQueryFailure. Also run by the purchases-updated receiver and after an
	 * already-owned error.
	 */
	@Override
	public void refreshInventory()
	{
		ListenerTask listener = new ListenerTask()
		{
			@Override
			protected void onEvent(Object o)
			{
				IabResult result = (IabResult) o;
				onQueryFailure(result);
			}

			@Override
			protected void onEvents(Object[] o)
			{
				onQuerySuccess((Void[]) o);
			}

			protected void onQueryFailure(IabResult result)
            {
                reportQueryFailure(result);
            }

			// If a query is already running, queryInventoryAsync returns false and this refresh is
			// dropped.
			protected void onQuerySuccess(Void... nothing)
            {
                queryInventoryAsync();
            }
		};
		connectService(listener);
	}

	/**
	 * Tears the binding down unless the state is already DORMANT, leaving billingService null and
	 * the state DORMANT afterwards.
	 */
	@Override
	public void clearObservers()
	{
		super.clearObservers();
		synchronized (setupState)
		{
			if (setupState.get() != SetupState.DORMANT)
			{
				// Set first so callbacks still running on other threads see DORMANT and back out
				// once they acquire the lock.
				setupState.set(SetupState.DORMANT);
				if (serviceConnection != null)
				{
					try
					{
						context.unbindService(serviceConnection);
					}
					catch (Exception e)
					{
						AppPreferences prefs = AppPreferences.getInstance(context);

						// Unbind errors go to analytics at most once a week, judged by a stored
						// timestamp whose default of -1 makes the first error always reported;
						// with the last report three days ago, the error is only written to the
						// log.
						long lastReported = prefs.getLong("lastReportedUnbindIabError", -1L);
						// 604800000 ms is 7 × 24 × 3600 × 1000, one week.
						long week = 604800000L;
						if (System.currentTimeMillis() - lastReported > week)
						{
							AnalyticsFacade.errorBuilder("unbindIabError", e).category("_bli").flag()
									.put("state", String.valueOf(setupState.get())).send();

							prefs.edit().putLong("lastReportedUnbindIabError", System.currentTimeMillis()).apply();
						}
						else
						{
							FileLog.errorWithException(TAG, "unbindIabError (not reported): " + billingService, e);
						}
					}
					// Nulled after unregistering so a later teardown does not unregister it twice.
					if (purchaseReceiver != null)
					{
						context.unregisterReceiver(purchaseReceiver);
						purchaseReceiver = null;
					}
					serviceConnection = null;
				}
				setupState.set(SetupState.DORMANT);
				billingService = null;
			}
			else
			{
				FileLog.warning(TAG, "not tearing down because dormant");
				AnalyticsFacade.logEventWithLabel("generic", "googleIabHelperTearDownSkipped");
			}
		}
	}

	/**
	 * Handles the buy screen's result; resultCode -1 is Activity.RESULT_OK and 0 is
	 * RESULT_CANCELED. Only OK with response 0 and both extras present leads to verification and
	 * unlocking.
	 */
	@Override
	public void handleActivityResult(int resultCode, Intent data, Activity activity)
	{
		// When AppUtils.hasKnownSignature reports true, a null intent gets the upload hint toast;
		// otherwise it is reported as -1002.
		if (data == null)
		{
			if (AppUtils.hasKnownSignature(activity))
			{
				FileLog.info(TAG, "Bad IAB response probably because not uploaded to Google Play");
				Toaster.showToast(activity, "Try again with a version uploaded to Google Play");
			}
			else
			{
				reportError(new IabResult(-1002, "Null data in IAB result"));
			}
			return;
		}
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if ((resultCode == -1) && (responseCode == 0))
		{
			if ((purchaseData == null) || (dataSignature == null))
			{
				reportError(new IabResult(-1008, "IAB returned null purchaseData or dataSignature"));
				return;
			}
			try
			{
				// Parsing comes before verification so the sku is available for the error text and
				// analytics label; bad JSON lands in the catch as -1002.
				Purchase purchase = new Purchase("inapp", purchaseData, dataSignature);
				String sku = purchase.getSku();
				if (!Security.verifyPurchase(this.publicKey, purchaseData, dataSignature))
				{
					IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);
					AnalyticsFacade.logEventWithLabel("_bli", "verFail:" + sku);
					reportError(result);
					return;
				}
				// A verified purchase without a sku cannot be unlocked, so it is logged and
				// reported as a generic error.
				if (sku == null)
				{
					AnalyticsFacade.logEventWithLabel("_bli", "iabPurchaseSkuNull");
					reportError((MessageSource) null);
					return;
				}
				AnalyticsFacade.logEventWithLabel("_bli", "ownedSuccess:" + sku);
				// Adds just this sku through addSkus instead of replacing the list, so no full
				// inventory query is needed to unlock it.
				List<String> skus = Collections.singletonList(sku);
				addSkus(skus);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
				AnalyticsFacade.errorBuilder("iabBadResponse", e).category("_bli").flag().send();
				reportError(result);
			}
		}
		else if (resultCode == -1)
		{
			// OK from the activity with a nonzero response code, e.g. 7, passes the service's code
			// to reportError, which refreshes inventory for 7.
			reportError(new IabResult(responseCode, "Problem purchasing item."));
		}
		else if (resultCode == 0)
		{
			// A cancelled activity maps to -1005, which reportError logs without a toast.
			reportError(new IabResult(-1005, "User canceled."));
		}
		else
		{
			// Any other activity result becomes -1006 (Unknown purchase response).
			reportError(new IabResult(-1006, "Unknown purchase response."));
		}
	}
}
