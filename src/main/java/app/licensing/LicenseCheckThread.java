/*
 * Background thread that prepares a licensing check for one LicenseChecker and one waiting
 * callback. It lazily builds the stored policy and the library checker on first use, keeping both
 * on the shared LicenseChecker for later checks, then posts checkAccess to the main thread with a
 * LicenseCallback that reports back. If setup throws, it reports the error, records the app as
 * unlicensed and notifies the callback at once.
 */
package app.licensing;

import app.analytics.AnalyticsFacade;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.PrefsManager;

class LicenseCheckThread extends Thread {
    final LicenseChecker checker;
    final LicenseStatusSource.Callback callback;

    LicenseCheckThread(LicenseChecker checker, String name, LicenseStatusSource.Callback callback) {
        super(name);
        this.checker = checker;
        this.callback = callback;
    }

    private void startCheck(LicenseCheckerCallback callback) {
        checker.licenseChecker.checkAccess(callback);
    }

    @Override
    public void run() {
        try {
            try {
                setPriority(Thread.NORM_PRIORITY);
                if (null == checker.policy) {
                    checker.policy = new StoredLicensePolicy(
                            PrefsManager.getInstance(checker.context)
                    );
                }
                if (null == checker.licenseChecker) {
                    String dataSourceName = AppUtils.getCurrentDataSourceName(checker.context);
                    // A key string is passed only when the running package is that one edition's
                    // package; every other edition passes null.
                    String encodedKeyString =
                            AppEdition.HANPING_CHINESE_DICT_PRO.packageName.equals(checker.context
                                    .getPackageName()) ? AppUtils.getEncodedKeyString() :
                                    null;
                    checker.licenseChecker = new com.android.vending.licensing.LicenseChecker(checker.context, checker.policy, dataSourceName,
                            encodedKeyString);
                }
            } catch (Exception e) {
                AnalyticsFacade.errorBuilder("lce", e).tag("_bli").report();
                checker.licensed = false;
                checker.notifyResult(callback);
                return;
            }

            final LicenseCheckerCallback licenseCallback = new LicenseCallback(this);
            AppUtils.getMainHandler().post(() -> startCheck(licenseCallback));
        } finally {
            // Runs on every path, including the failed-setup return, so the in-progress flag is
            // cleared once the check has been posted or has failed.
            checker.checkInProgress = false;
        }
    }
}
