/*
 * Caches the outcome of a licensing check and hands it to callers through LicenseStatusSource.
 * licensed stays null until a verdict is known, and checkInProgress stops a second thread from
 * starting while one is being set up. LicenseCheckThread and LicenseCallback read and write these
 * package-private fields, and every result is delivered by posting to the main handler.
 */
package app.licensing;

import app.analytics.AnalyticsFacade;

import android.content.Context;
import android.content.Intent;

import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.Policy;
import com.lannora.dictroid.util.AppUtils;

public class LicenseChecker implements LicenseStatusSource {

    static final String TAG = "c";

    final Context context;
    Boolean licensed = null;
    boolean checkInProgress = false;
    com.android.vending.licensing.LicenseChecker licenseChecker;
    Policy policy;

    private LicenseChecker(Context context) {
        this.context = context;
    }

    public static LicenseChecker createIfAvailable(Context context) {
        if (!isLicenseServiceAvailable(context)) {
            // A null return means no licensing service resolved, so callers must handle the
            // absence.
            return null;
        }
        return new LicenseChecker(context);
    }

    /**
     * Determines if the LicenseService is available.
     *
     * @return true if Service is available, false if service is not available or failure to
     * determine availability
     */
    private static boolean isLicenseServiceAvailable(Context context) {
        try {
            Intent serviceIntent = new Intent(ILicensingService.class.getName());
            return !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();
        } catch (Throwable e) {
            AnalyticsFacade.logLegacyException("licenseServiceAvailabilityError", e);
            return false;
        }
    }

    final void notifyResult(final Callback callback) {
        AppUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(LicenseChecker.this.licensed);
            }
        });
    }

    @Override
    public void checkLicense(final Callback callback) {
        // Order matters: a cached verdict wins, a running check drops this callback without
        // notifying it, and a known-unlicensed policy answers without starting a new thread.
        if (licensed != null) {
            notifyResult(callback);
            return;
        } else if (checkInProgress) {
            return;
        } else if (isUnlicensed()) {
            notifyResult(callback);
            return;
        }
        checkInProgress = true;

        new LicenseCheckThread(this, "glm", callback).start();
    }

    @Override
    public boolean isUnlicensed() {
        if (licensed != null) return !licensed;
        // With no verdict and no policy yet, the answer is false, meaning not known to be
        // unlicensed rather than licensed.
        if (policy == null) return false;
        boolean result = policy.isKnownUnlicensed();
        if (result) licensed = false;
        return result;
    }
}
