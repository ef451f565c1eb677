/*
 * Picks, once per process, the store that installed the app by matching the installer package
 * against the AppStore constants, falling back to Google Play, and keeps it with a context in a
 * singleton. Intent builders take their URIs from that store: the store app's own scheme when its
 * package is installed, its web pages otherwise where the caller allows. Each store's feature set
 * decides whether developer pages, in-app billing and licence checks are offered; a store lacking
 * a feature gets null or a substitute helper or checker. The static helpers target Google Play
 * whatever store was chosen.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lannora.lib.common.AppResources;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import app.licensing.LicenseChecker;
import app.licensing.LicenseStatusSource;
import app.licensing.StaticLicenseChecker;
import app.plugin.AddOn;
import billing.iab.BillingHelperBase;
import com.lannora.billing.google.BillingDialogs;

/**
 * Opens pages of the app store that installed the app. Apps not installed by a known store are
 * served by Google Play.
 */
public class AppStoreLauncher {

    /**
     * Tag for the single log line written when the store is chosen.
     */
    private static final String TAG = "j";

    /**
     * The family name the store is searched for to list the maker's apps.
     */
    private static final String DEVELOPER_QUERY = "hanping";

    /**
     * Set on the first getInstance call and never replaced here, so the context passed on that
     * first call decides the store for the whole process.
     */
    private static AppStoreLauncher instance;

    /**
     * Capabilities a store may offer; each AppStore holds the subset it supports, and it is
     * checked before developer, billing or licence objects are built.
     */
    public enum Feature {
        APP_PAGES, DEVELOPER_PAGE, IN_APP_BILLING, LICENSING
    }

    public enum AppStore {
        GOOGLE("Google Play", "com.android.vending", "market://details?id=",
                "https://play.google.com/store/apps/details?id=", "market://search?q=",
                "https://play.google.com/store/search?q=", EnumSet.allOf(Feature.class)),
        /**
         * AMAZON supports only APP_PAGES, so for it getDeveloperIntent returns null,
         * getBillingHelper falls back to BillingHelperBase.create and getLicenseChecker to
         * StaticLicenseChecker.
         */
        AMAZON("Amazon Appstore", "com.amazon.venezia", "amzn://apps/android?p=",
                "https://www.amazon.com/gp/mas/dl/android?p=", "amzn://apps/android?s=",
                "https://www.amazon.com/gp/mas/dl/android?s=", EnumSet.of(Feature.APP_PAGES));

        private final String displayName;
        private final String storePackage;
        private final String appUriPrefix, webUriPrefix, searchUriPrefix, webSearchUriPrefix;
        private final Set<Feature> features;

        AppStore(String displayName, String storePackage, String appUriPrefix,
                 String webUriPrefix, String searchUriPrefix, String webSearchUriPrefix,
                 Set<Feature> features) {
            this.displayName = displayName;
            this.storePackage = storePackage;
            this.appUriPrefix = appUriPrefix;
            this.webUriPrefix = webUriPrefix;
            this.searchUriPrefix = searchUriPrefix;
            this.webSearchUriPrefix = webSearchUriPrefix;
            // Wrapped so callers of getSupportedFeatures cannot change the constant's set.
            this.features = Collections.unmodifiableSet(features);
        }

        /**
         * @return the store whose app installed a package, or null
         */
        public static AppStore fromInstaller(String installerPackage) {
            for (AppStore store : values()) {
                // equals is called on the store's package, so a null installer matches nothing and
                // gives null without an exception.
                if (store.storePackage.equals(installerPackage)) return store;
            }
            return null;
        }

        public String getDisplayName(Context context) {
            return displayName;
        }

        public String getStorePackage() {
            return storePackage;
        }

        public Set<Feature> getSupportedFeatures() {
            return features;
        }

        public Uri getAppUri(String packageName, boolean web) {
            return Uri.parse((web ? webUriPrefix : appUriPrefix) + Uri.encode(packageName));
        }

        public Uri getSearchUri(Context context, String query, boolean web) {
            return Uri.parse((web ? webSearchUriPrefix : searchUriPrefix) + Uri.encode(query));
        }

        /**
         * Paid add-ons are sold through in-app billing.
         */
        public boolean isLicenseSupported(AddOn addOn) {
            // Depends only on the store, not on the add-on: true for GOOGLE, false for AMAZON.
            return features.contains(Feature.IN_APP_BILLING);
        }

        public boolean isEditionAvailable(AppEdition edition) {
            return features.contains(Feature.APP_PAGES);
        }

        /**
         * A billing helper when the store sells in-app, otherwise one that has nothing to sell.
         */
        public BillingHelperBase getBillingHelper(Context context) {
            if (features.contains(Feature.IN_APP_BILLING)) {
                final BillingHelperBase helper = BillingDialogs.createHelper(context);
                // A null helper from BillingDialogs also drops through to the generic helper.
                if (helper != null) return helper;
            }
            return BillingHelperBase.create(context);
        }
    }

    public final AppStore store;

    private final Context context;

    private AppStoreLauncher(AppStore store, Context context) {
        this.store = store;
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls cannot build two launchers with different stores.
     */
    public static synchronized AppStoreLauncher getInstance(Context context) {
        if (instance == null) {
            final Context appContext = AppUtils.getApplicationContextSafe(context);
            final AppStore installer = AppStore.fromInstaller(
                    AppUtils.getInstallerPackageName(appContext));
            // A missing or unknown installer package is treated as Google Play.
            instance = new AppStoreLauncher(installer == null ? AppStore.GOOGLE : installer,
                    appContext);
            AppLog.info(TAG, "app store: " + instance.store);
        }
        return instance;
    }

    public static Uri buildMarketUri(String packageName, boolean web) {
        return AppStore.GOOGLE.getAppUri(packageName, web);
    }

    public static boolean isVendingInstalled(PackageManager pm) {
        return AppUtils.isPackageInstalled(AppStore.GOOGLE.storePackage, pm);
    }

    /**
     * Opens the Play Store app, or says that it is not installed.
     */
    public static void warnIfNoMarket(Activity activity) {
        // No launch intent means the Play Store package is not installed; the toast covers that
        // case and a failed start alike.
        final Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(AppStore.GOOGLE.storePackage);
        if (intent == null || !AppUtils.startActivitySafely(intent, activity)) {
            Toaster.showResToast(activity, AppResources.StringRes.store_launch_failed);
        }
    }

    public boolean isStoreInstalled() {
        return AppUtils.isPackageInstalled(store.storePackage, context.getPackageManager());
    }

    public boolean hasAppStoreSupport() {
        return isStoreInstalled();
    }

    /**
     * @param orWeb also count the store's web pages
     */
    public boolean isStoreAvailable(boolean orWeb) {
        // With orWeb false this is the same as isStoreInstalled; with orWeb true any activity able
        // to open the running app's web store page also counts.
        if (isStoreInstalled()) return true;
        return orWeb && AppUtils.isIntentResolvable(
                new Intent(Intent.ACTION_VIEW, store.getAppUri(context.getPackageName(), true)),
                context);
    }

    /**
     * The store page of a package: in the store app when it is installed, else on the web if
     * allowed, else null.
     */
    public Intent getStoreIntentFor(String packageName, boolean allowWeb) {
        // setPackage pins the intent to the store app, so another handler of the same scheme
        // cannot take it.
        if (isStoreInstalled()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    store.getAppUri(packageName, false));
            intent.setPackage(store.storePackage);
            return intent;
        }
        // AppEdition passes false here, so its purchase flows get null when the store app is
        // missing.
        if (!allowWeb) return null;
        return new Intent(Intent.ACTION_VIEW, store.getAppUri(packageName, true));
    }

    public Intent getMarketIntent(String packageName, boolean allowWeb) {
        return getStoreIntentFor(packageName, allowWeb);
    }

    public Intent createStoreIntent(String packageName, boolean allowWeb) {
        return getStoreIntentFor(packageName, allowWeb);
    }

    public Intent getOwnAppIntent(boolean allowWeb) {
        return getStoreIntentFor(context.getPackageName(), allowWeb);
    }

    /**
     * The store's list of the maker's apps, or null if the store has none.
     */
    public Intent getDeveloperIntent() {
        if (!store.features.contains(Feature.DEVELOPER_PAGE)) return null;
        // The search opens on the web when the store app is missing, for example the https Play
        // search URL on a device without Play.
        return new Intent(Intent.ACTION_VIEW,
                store.getSearchUri(context, DEVELOPER_QUERY, !isStoreInstalled()));
    }

    /**
     * The store's licence check where it has one and it is reachable; otherwise a checker that
     * reports unlicensed.
     */
    public LicenseStatusSource getLicenseChecker(AppPreferences prefs) {
        LicenseStatusSource checker = null;
        if (store.features.contains(Feature.LICENSING)) {
            checker = LicenseChecker.createIfAvailable(prefs.getContext());
        }
        // The fallback is used both for stores without LICENSING and when createIfAvailable
        // returns null.
        return checker != null ? checker : new StaticLicenseChecker();
    }
}
