/*
 * Runs each free-edition check against the Robolectric application. Activities are built and set
 * up before the checks that need one, and asynchronous results are drained from the main looper
 * before they are asserted.
 */
package app.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import app.core.AppBase;
import app.mandarin.ZhDictProvider;
import app.plugin.AddOn;

import billing.iab.BillingHelperBase;
import billing.iab.MessageSource;

import com.android.vending.licensing.ILicensingService;
import com.lannora.dictroid.ui.AddOnsActivity;
import com.lannora.dictroid.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence, purchase and edition checks of the free edition: pro features are refused, the
 * licence check ends unlicensed, and billing owns and sells nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {

    /**
     * The test application, whose package manager and preferences the tests change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freeEditionRefusesProFeatures() {
        // A set-up activity gives checkAccessDefault somewhere to show its refusal toast.
        final AddOnsActivity activity = Robolectric.buildActivity(AddOnsActivity.class).setup().get();

        assertFalse(AppBase.isLicensed());
        assertFalse(AppBase.checkAccessDefault(activity));
        // The refusal is seen only as the latest toast's text.
        assertEquals("Available with the Pro edition", ShadowToast.getTextOfLatestToast());
        assertFalse(AppBase.getInstance().isPluginAvailable(ZhDictProvider.ABC));
    }

    @Test
    public void licenceCheckEndsUnlicensed() {
        // no licensing service on the device: no checker
        assertNull(LicenseChecker.createIfAvailable(app));

        // the store's licensing service installed, its server refusing
        final ResolveInfo service = new ResolveInfo();
        // Registers a service for the ILicensingService intent under the store's package, so that
        // createIfAvailable now finds one and returns a checker.
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "LicensingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ILicensingService.class.getName()), service);
        final LicenseChecker checker = LicenseChecker.createIfAvailable(app);
        assertNotNull(checker);

        final List<Boolean> results = new ArrayList<>();
        // The result arrives through the callback, later and possibly on another thread, so it is
        // collected into a list.
        checker.checkLicense(results::add);
        // Polls for at most 10 seconds, idling the main looper and yielding on each pass, and
        // stops as soon as a result is added.
        for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // Exactly one result, and it is false.
        assertEquals("[false]", results.toString());
        assertEquals(true, checker.isUnlicensed());
    }

    @Test
    public void billingOwnsAndSellsNothing() {
        // even with a purchase stored from before
        PrefsManager.getInstance(app).storeProducts(Collections.singletonList(ZhDictProvider.ABC.getProductId()));
        // Created after a purchase is stored, so any stored product would already be visible to
        // it.
        final BillingHelperBase billing = BillingHelperBase.create(app);
        final AddOn paid = ZhDictProvider.MEIQI_HSK6;

        assertFalse(billing.isOwned(paid));
        assertFalse(billing.canPurchase(paid));
        final AddOnsActivity activity = Robolectric.buildActivity(AddOnsActivity.class).setup().get();
        billing.purchase(paid, activity);
        // Purchasing starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        final List<CharSequence> failures = new ArrayList<>();
        // Changes and query failures go into one list, so an unexpected inventory change would
        // also fail the final assertion.
        billing.addObserver(new BillingHelperBase.InventoryListener() {
            @Override
            public void onChanged(List added, List removed) {
                failures.add("changed " + added);
            }

            @Override
            public boolean onQueryFailure(MessageSource message) {
                failures.add(message.getMessage());
                return true;
            }
        });
        billing.refreshInventory();
        // Delivers the refresh's callbacks before the list is checked.
        ShadowLooper.idleMainLooper();
        // Only the failure is reported, with no inventory change.
        assertEquals("[In-app purchases unavailable on this device]", failures.toString());
    }
}
