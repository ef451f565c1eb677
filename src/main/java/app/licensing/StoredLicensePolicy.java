package app.licensing;

import com.android.vending.licensing.Policy;
import com.lannora.dictroid.util.PrefsManager;

/**
 * Keeps the licensing server's verdicts in the license prefs, so a verdict outlives the process.
 * A licensed verdict counts only until its validity time, when one was given.
 */
class StoredLicensePolicy implements Policy {
    private final PrefsManager store;

    StoredLicensePolicy(PrefsManager store) {
        this.store = store;
    }

    @Override
    public void processServerResponse(int response) {
        // A retry is no verdict, so the kept one stays.
        if (response == LICENSED || response == NOT_LICENSED) {
            store.storeLicense(response == LICENSED, -1L);
        }
    }

    @Override
    public boolean allowAccess(boolean whenUnknown) {
        Boolean flag = store.getLicenseFlag();
        if (flag == null) {
            return whenUnknown;
        }
        long validityTime = store.getLicenseValidityTime();
        if (flag && validityTime >= 0 && System.currentTimeMillis() > validityTime) {
            return whenUnknown;
        }
        return flag;
    }

    @Override
    public boolean isKnownUnlicensed() {
        return Boolean.FALSE.equals(store.getLicenseFlag());
    }
}
