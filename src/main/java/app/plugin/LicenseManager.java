package app.plugin;

import app.core.AppBase;

/**
 * Tells whether the user holds the license of an add-on. Free add-ons are always licensed; paid
 * ones only when the app's billing inventory holds their product.
 */
public final class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    public boolean isLicensed(final AddOn addOn) {
        return AppBase.getInstance().isPluginAvailable(addOn);
    }
}
