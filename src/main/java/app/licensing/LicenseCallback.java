/*
 * Receives the licensing library's verdict for one LicenseCheckThread and writes it into that
 * thread's LicenseChecker. Denials, retries and most errors set or keep the checker's licensed
 * field and then post the result to the waiting callback through notifyResult. Some application
 * errors are only logged to analytics and return without a verdict, leaving licensed null so a
 * later checkLicense can start a fresh check.
 */
package app.licensing;

import android.os.Build;

import app.analytics.AnalyticsFacade;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import java.util.LinkedHashMap;
import java.util.Map;

class LicenseCallback implements LicenseCheckerCallback {
    final LicenseCheckThread thread;

    LicenseCallback(LicenseCheckThread callingThread) {
        this.thread = callingThread;
    }

    @Override
    public void dontAllow() {
        FileLog.info(LicenseChecker.TAG, "lcda");
        thread.checker.licensed = false;
        thread.checker.notifyResult(thread.callback);
    }

    @Override
    public void retry() {
        FileLog.info(LicenseChecker.TAG, "lcua");
        // licensed is left unchanged, so the callback receives whatever was already stored, which
        // may still be null.
        thread.checker.notifyResult(thread.callback);
    }

    @Override
    public void allow() {
        FileLog.info(LicenseChecker.TAG, "lca");
        thread.checker.licensed = true;
    }

    @Override
    public void applicationError(ApplicationErrorCode errorCode) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("ec", String.valueOf(errorCode));
        details.put("pn", thread.checker.context.getPackageName());
        details.put("vc", String.valueOf(AppUtils.getVersionCode(thread.checker.context)));

        AnalyticsFacade.logErrorDetails("lce", details.toString());
        // MISSING_PERMISSION on one device model, or NOT_MARKET_MANAGED when unmanaged installs
        // are allowed, end with no verdict and no notification; every other case in those two
        // branches falls through into the denial below.
        switch (errorCode) {
            case MISSING_PERMISSION:
                String model = Build.MODEL;
                if ("vivo X710F".equals(model)) {
                    FileLog.debug(LicenseChecker.TAG, "special case for: " + model);
                    return;
                }
                // falls through
            case NOT_MARKET_MANAGED:
                if (AppUtils.allowsUnmanagedInstall(thread.checker.context)) {
                    FileLog.warning(LicenseChecker.TAG, "not known to mrkt");
                    return;
                }
                // falls through
            case INVALID_PACKAGE_NAME:
            case NON_MATCHING_UID:
            case INVALID_PUBLIC_KEY:
                thread.checker.licensed = false;
                thread.checker.notifyResult(thread.callback);
                break;
            default:
                // Any other error code takes its verdict from policy.allowAccess(false).
                thread.checker.licensed = thread.checker.policy.allowAccess(false);
                thread.checker.notifyResult(thread.callback);
                break;
        }
    }
}
