/*
 * Reports a fixed license status chosen at construction, unlicensed by default. checkLicense posts
 * through a Handler bound to the calling thread's Looper, so that thread must have one.
 */
package app.licensing;

import android.os.Handler;

public class StaticLicenseChecker implements LicenseStatusSource {
    private final boolean licensed;

    public StaticLicenseChecker() {
        this(false);
    }

    public StaticLicenseChecker(boolean licensed) {
        this.licensed = licensed;
    }

    @Override
    public void checkLicense(final Callback callback) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(licensed);
            }
        });
    }

    @Override
    public boolean isUnlicensed() {
        return !licensed;
    }
}
