package com.lannora.licensing;

import android.os.Handler;

/**
 * License manager that always reports a valid license and answers license
 * checks asynchronously through a {@link Handler}.
 */
public class DummyLicenseManager implements LicenseChecker {
    @Override
    public void checkLicense(final LicenseCallback callback) {
        // A no-argument Handler needs a Looper on the calling thread; the task runs later, never
        // inside this call.
        new Handler().post(new LicenseCheckTask(this, callback));
    }

    @Override
    public boolean isLicenseValid() {
        return true;
    }

    @Override
    public boolean isLicensed() {
        return true;
    }
}
