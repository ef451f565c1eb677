/*
 * Each enum constant describes one dictionary app edition: its package name, string, icon and
 * extra resource ids, a key name and an encoded key, plus overrides for release time, language,
 * theme, video ids and the pro and licensing flags. Static helpers map a Context or package name
 * to a constant by exact package-name match, and the other static lookups build on that, answering
 * "Unknown App" or 0 when nothing matches. showPurchaseDialog either opens the store at once or
 * builds a dialog whose buttons call launchPurchase or start the video intent from getOpenIntent.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.lannora.billing.google.BillingDialogs;
import com.lannora.lib.common.AppResources.ExtraRes;
import com.lannora.lib.common.AppResources.MipmapRes;
import com.lannora.lib.common.AppResources.StringRes;
import com.lannora.lib.common.AppResources.ThemeRes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import billing.iab.BillingHelperBase;
import search.LanguageHandler;
import app.core.Dictionary;
import app.analytics.AnalyticsFacade;

/**
 * Represents all the Dictroid apps.
 */
public enum AppEdition {
	/**
	 * Pro dictionary: it gives both a message and a fallback id, and it is pro and licensed but
	 * overrides isFullVersion to false, unlike the default that follows isPro.
	 */
	HANPING_CHINESE_DICT_PRO(
			"com.lannora.hanping.app.pro",
			StringRes.hanping_dict_pro_name,
			StringRes.hanping_dict_pro_short_name,
			StringRes.hanping_dict_pro_full_name,
			StringRes.hanping_dict_pro_description,
			StringRes.hanping_dict_pro_message,
			StringRes.hanping_dict_pro_fallback_message,
			MipmapRes.hanping_dict_pro_icon,
			ExtraRes.hanping_chinese,
			"hanping_chinese_dict_pro",
			AppUtils.ENCODED_KEY_2
	){
        // Milliseconds since the epoch, compared with System.currentTimeMillis in
        // isRecentlyReleased.
        @Override public long getReleaseTime() { return 1267468200000L; }
        @Override public boolean usesLicensing() { return true; }
        @Override public boolean isFullVersion() { return false; }
        @Override public boolean isPro() { return true; }},
	/**
	 * Passes 0 for the message and fallback ids, so fallbackResId stays 0 and showPurchaseDialog
	 * never builds a dialog for this edition; it keeps every other default, so it is not pro and
	 * uses CMN.
	 */
	HANPING_CHINESE_DICT_LITE(
			"com.lannora.hanping.app.lite",
			StringRes.hanping_dict_lite_name,
			StringRes.hanping_dict_lite_short_name,
			StringRes.hanping_dict_lite_full_name,
			StringRes.hanping_dict_lite_description,
			0,
			0,
			 MipmapRes.hanping_dict_lite_icon, ExtraRes.hanping_chinese_lite,
			"hanping_chinese_dict_lite", AppUtils.ENCODED_KEY_3) { @Override public long getReleaseTime() { return 1255199400000L; }},
	/**
	 * Sets both video ids, so getOpenIntent can return an intent here; its fallback of 0 becomes
	 * its message id in the constructor.
	 */
	HANPING_CHINESE_CAMERA("com.lannora.hanping.app.reader.pro",
			StringRes.hanping_camera_name, StringRes.hanping_camera_short_name, StringRes.hanping_camera_full_name,
			StringRes.hanping_camera_description, StringRes.hanping_camera_message, 0,
			MipmapRes.hanping_camera_icon, ExtraRes.hanping_chinese,
			"hanping_chinese_camera", AppUtils.ENCODED_KEY_4) {
        @Override public long getReleaseTime() { return 1344537000000L; }
        @Override public int getThemeRes() { return ThemeRes.camera_theme; }
        @Override public String getPrimaryStoreId() { return "s9FnacTk9cA"; }
        @Override public String getSecondaryStoreId() { return "XMTI5MDMyMTAwMA"; }
        @Override public boolean isPro() { return true; }},
	/**
	 * Like the camera edition: its own theme, both video ids and a message id that also serves as
	 * its fallback.
	 */
	HANPING_CHINESE_POPUP("com.lannora.hanping.app.popup",
			StringRes.hanping_popup_name, StringRes.hanping_popup_short_name, StringRes.hanping_popup_full_name,
			StringRes.hanping_popup_description, StringRes.hanping_popup_message, 0,
			MipmapRes.hanping_popup_icon, ExtraRes.hanping_chinese,
			"hanping_chinese_popup", AppUtils.ENCODED_KEY_5) {
        @Override public long getReleaseTime() { return 1435084200000L; }
        @Override public int getThemeRes() { return ThemeRes.popup_theme; }
        @Override public String getPrimaryStoreId() { return "5f5YRc_yRtA"; }
        @Override public String getSecondaryStoreId() { return "XMTMxMTUyMTA5Mg"; }
        @Override public boolean isPro() { return true; }},
	/**
	 * The only constant whose language is YUE, so getDictionary reads YUE file info for it.
	 */
	HANPING_CANTODICT_PRO("com.lannora.hanping.cantodict.app.pro",
			StringRes.cantodict_pro_name, StringRes.cantodict_pro_short_name, StringRes.cantodict_pro_full_name,
			StringRes.cantodict_pro_description, StringRes.cantodict_pro_message, 0,
			MipmapRes.cantodict_pro_icon,
			ExtraRes.cantodict,
			"hanping_cantodict_pro", AppUtils.ENCODED_KEY_6) {
        @Override public long getReleaseTime() { return 1410373800000L; }
        @Override public Language getLanguage() { return Language.YUE; }
        @Override public boolean usesLicensing() { return true; }
        @Override public boolean isPro() { return true; }};

	/**
	 * Exact-match key for fromPackageName, isCurrentApp and PACKAGE_NAMES; the store URIs are also
	 * derived from it.
	 */
	public final String packageName;

	/**
	 * String resource ids; 0 means none, as for the lite edition's message.
	 */
	public final int nameResId, shortNameResId, fullNameResId, descriptionResId, messageResId,
			fallbackResId;

	public final int iconResId;

	public final int extraResId;

	public final String key;

	/**
	 * Read only by getKey.
	 */
	private final byte[] encodedKey;

	/**
	 * fromContext throws on a null context, so a Context is required here; an unmatched package
	 * gives the literal.
	 */
	public static String getFullName(Context context) {
		AppEdition flavor = fromContext(context);
		if (flavor == null) {
			return "Unknown App";
		}
		return context.getString(flavor.fullNameResId);
	}

	public static String getShortName(Context context) {
		AppEdition flavor = fromContext(context);
		if (flavor == null) {
			return "Unknown App";
		}
		return context.getString(flavor.shortNameResId);
	}

	/**
	 * The app's label as installed.
	 */
	public static String getAppName(Context context) {
		// Reads the installed label from the package manager rather than this enum, so it also
		// works for packages that no constant matches.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getDialogIcon(Activity activity) {
		return getIconRes(activity);
	}

	/**
	 * For a package that no constant matches, getIconRes gives 0 and that id is passed to
	 * BitmapFiles.
	 */
	public static Bitmap getLargeIcon(Context context) {
		return getIconBitmap(context);
	}

	public static Bitmap getIconBitmap(Context context) {
		int iconRes = getIconRes(context);
		return BitmapFiles.decodeResource(iconRes, context);
	}

	/**
	 * @param context
	 * @return true if the package name contains "build"
	 */
	public static boolean isBuildPackage(Context context) {
		return context.getPackageName().contains(("build"));
	}

	/**
	 * Raw set with only three of the five package names; the camera and popup packages are absent,
	 * so isKnownPackage and isBundled are false for them.
	 */
	private static final Set PACKAGE_NAMES = new HashSet();
	static {
		PACKAGE_NAMES.add(HANPING_CHINESE_DICT_PRO.packageName);
		PACKAGE_NAMES.add(HANPING_CHINESE_DICT_LITE.packageName);
		PACKAGE_NAMES.add(HANPING_CANTODICT_PRO.packageName);
	}

	/**
	 * @param packageName
	 * @return true if the package name matches one of the dictionary app
	 *         packages, false otherwise
	 */
	public static boolean isKnownPackage(String packageName) {
		return PACKAGE_NAMES.contains(packageName);
	}

	/**
	 * Unlike getFullName, this answers false for a null context instead of throwing.
	 */
	public static boolean isProApp(Context context) {
		if (context == null) { return false; }
		AppEdition flavor = fromContext(context);
		if (flavor == null) { return false; }
		return flavor.isPro();
	}

	/**
	 * Each constant must override this.
	 */
	public abstract long getReleaseTime();

	/**
	 * Only HANPING_CANTODICT_PRO overrides this.
	 */
	public Language getLanguage() { return Language.CMN; }

	/**
	 * @param pm
	 * @return the launch intent, or null
	 */
	public Intent getLaunchIntent(PackageManager pm) {
		// PackageManager returns null when the package has no launch intent, for example when it
		// is not installed.
		return pm.getLaunchIntentForPackage(packageName);
	}

	/**
	 * @return the min sdk this app is built against
	 */
	public int getMinSdk() {
		// No constant overrides this, so every edition answers 23.
		return 23;
	}

	/**
	 * A primary video id is required even when only the secondary one will be used; editions
	 * without one get null.
	 */
	public Intent getOpenIntent(Context context) {
		String storeId = getPrimaryStoreId();
		if (storeId == null) { return null; }
		// When this check holds, a Youku intent for the secondary id is tried first; if there is
		// none, it falls through to the YouTube intent for the primary id.
		boolean chineseFlag = AppUtils.isChinaVpnBlocking(context);
		Intent intent;
		if (chineseFlag) {
			// try the secondary id first
			String storeId2 = getSecondaryStoreId();
			if (storeId2 != null) {
				intent = AppUtils.createYoukuIntent(storeId2, context);
				if (intent != null) {
					return intent;
				}
			}
		}
		intent = AppUtils.createYouTubeVideoIntent(storeId, context);
		if (intent != null) {
			return intent;
		}
		return null;
	}

	public int getThemeRes() {
		return ThemeRes.default_theme;
	}

	/**
	 * Built from this edition's package, not the running app's, so it names the provider of the
	 * edition it is called on.
	 */
	public Uri getStoreUri() {
		String authority = ProviderUris.getUserDataAuthority(packageName);
		return ProviderUris.getIapsUri(authority);
	}

	public Uri getStoreUriFor(Language language) {
		String authority = ProviderUris.getUserDataAuthority(packageName);
		return ProviderUris.getLangPrefsUri(language, authority);
	}

	/**
	 * @param pm
	 * @return the version string
	 */
	public String getVersion(PackageManager pm) {
        return AppUtils.getPackageVersionName(packageName, pm);
	}

	/**
	 * @return the primary store id, or null
	 */
	public String getPrimaryStoreId() {
		return null;
	}

	/**
	 * @return the secondary store id, or null
	 */
	public String getSecondaryStoreId() {
		return null;
	}

	/**
	 * Returns null when the language's file info is not a Dictionary.
	 */
	public Dictionary getDictionary() {
		LanguageHandler fileInfo = getLanguage().getFileInfo();
		if (fileInfo instanceof Dictionary) { return (Dictionary) fileInfo; }
		return null;
	}

	public boolean usesLicensing() {
		return false;
	}

	/**
	 * Delegates to getDictionary; it does not build a new object.
	 */
	public Dictionary createDictionary() {
		return getDictionary();
	}

	/**
	 * Editions that use licensing have it checked.
	 */
	public boolean requiresLicenseCheck() {
		return usesLicensing();
	}

	/**
	 * Paid editions report usage only after the user has chosen to.
	 */
	public boolean isConsentRequired() {
		return isPro();
	}

	/**
	 * True only for the three packages in PACKAGE_NAMES.
	 */
	public boolean isBundled() {
		return isKnownPackage(packageName);
	}

	/**
	 * @return true if app is a standalone full version, false otherwise
	 */
	public boolean isFullVersion() {
		return isPro();
	}

	/**
	 * @return true if app is a pro edition, false otherwise
	 */
	public boolean isPro() {
		return false;
	}

	public boolean isInstalled(PackageManager pm) {
		return AppUtils.isPackageInstalled(packageName, pm);
	}

	/**
	 * @return true if released within about the last six months, false otherwise
	 */
	public boolean isRecentlyReleased() {
		long releaseTime = getReleaseTime();
		// 15724800000 ms is 182 days; a release 100 days ago gives 8640000000, which is less, so
		// true; a release time in the future gives a negative difference and is also true.
		return (System.currentTimeMillis() - releaseTime < 15724800000L);
	}

	public boolean isCurrentApp(Context context) {
		return packageName.equals(context.getPackageName());
	}

	/**
	 * Same exact package-name test as isCurrentApp.
	 */
	public boolean matches(Context context) {
		return isCurrentApp(context);
	}

	/**
	 * Returns the dialog if one was built, otherwise null.
	 */
	public AlertDialog showPurchaseDialog(
			boolean switchFlag, final Activity activity) {
		Intent installIntent = AppStoreLauncher.getInstance(activity)
				.getStoreIntentFor(packageName, false);
		AlertDialog alertDialog = null;
		// && binds tighter than ||, so the store opens directly when there is no message to show
		// (id ≤ 0), or when switchFlag is false and an install intent, internet and the store are
		// all available; any other case builds the dialog.
		if (messageResId <= 0
				|| !switchFlag
				&& installIntent != null
				&& AppUtils.isInternetAvailable(activity)
				&& AppStoreLauncher.getInstance(activity)
						.isStoreAvailable(false)) {
			// The intent can still be null here when the message id alone chose this branch; then
			// nothing is launched.
			if (installIntent != null && !AppUtils.startActivitySafely(installIntent, activity)) {
				Toaster.showResToast(activity, StringRes.store_launch_failed);
			}
		} else {
			alertDialog = buildPurchaseDialog(installIntent, activity);
		}
		return alertDialog;
	}

	/**
	 * @param installIntent
	 *            or null to only show an OK button
	 */
	public AlertDialog buildPurchaseDialog(
			Intent installIntent, final Activity activity) {
		// Logged each time a dialog is built, even if the user cancels.
		AnalyticsFacade.logProductAction("product_action_detail", packageName);
		Spanned message = AppUtils.getHtmlTextWithMargin(messageResId, activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
        builder.setIcon(iconResId);
        builder.setTitle(shortNameResId);
		builder.setMessage(message);
		builder.setCancelable(true);
		// The neutral video button appears only for editions whose getOpenIntent gives an intent.
		Intent intent = getOpenIntent(activity);
		if (intent != null) {
            builder.setNeutralButton(StringRes.watch_video, (dialog, which) -> launchOrWarn(intent, activity, dialog, which));
        }
		// Without an install intent the dialog is informational and has a single OK button.
		if (installIntent == null) {
            builder.setPositiveButton(activity.getString(android.R.string.ok), null);
		} else {
			// Pro editions show a buy label, the others an install label.
			int matchingResId = isPro() ? StringRes.buy_button : StringRes.install_button;
			final AppEdition flavor = AppEdition.this;
            builder.setPositiveButton(activity.getString(matchingResId),
                    (dialog, which) -> flavor.onRetryClicked(activity, dialog, which));
            builder.setNegativeButton(activity.getString(android.R.string.cancel), null);
		}
		AlertDialog alertDialog = builder.show();
		return alertDialog;
	}

    /**
     * The dialog and which arguments are ignored; passing false keeps the activity open after the
     * store starts.
     */
    private void onRetryClicked(Activity activity, DialogInterface dialog, int which) {
        launchPurchase(false, activity);
    }

    /**
     * Returns null when the edition does not use licensing or no launcher is available; otherwise
     * the launcher's store supplies the billing helper.
     */
    public BillingHelperBase getLicense(Context context) {
		if (!usesLicensing()) {
			return null;
		}
		AppStoreLauncher launcher = AppStoreLauncher.getInstance(context);
		if (launcher == null) {
			return null;
		}
		return launcher.store.getBillingHelper(context);
	}

	/**
	 * Does nothing for a finishing activity; special devices get a warning instead of the store.
	 */
	public void launchPurchase(boolean finishFlag, Activity activity) {
		if (activity.isFinishing()) {
			return;
		}
		if (!AppUtils.isNotSpecialDevice(activity)) {
			BillingDialogs.showChinaPurchaseWarning(activity);
			return;
		}
		AppStoreLauncher launcher = AppStoreLauncher.getInstance(activity);
		if (launcher == null) {
			return;
		}
		Intent intent = launcher.getMarketIntent(packageName, false);
		// In this case the user confirms first; the confirmation gets no action when there is no
		// market intent.
		if (AppUtils.isChinaVpnBlocking(activity)) {
			BillingDialogs.showPurchaseConfirmation(activity,
					intent == null ? null : () -> finishAndLaunch(finishFlag, activity, intent));
			return;
		}
		// The activity finishes only after the store activity started.
		if (!AppUtils.startActivitySafely(intent, activity)) { return; }
		if (finishFlag) {
			activity.finish();
		}
	}

	/**
	 * In the confirmation path the activity finishes before the store starts, and a failed start
	 * is not reported.
	 */
	private static void finishAndLaunch(boolean finishFlag, Activity activity, Intent intent) {
		if (finishFlag) {
			activity.finish();
		}
		AppUtils.startActivitySafely(intent, activity);
	}

	/**
	 * Shows a toast when the video intent cannot be started; the dialog arguments are unused.
	 */
	private static void launchOrWarn(final Intent intent, final Activity activity, DialogInterface dialog, int which) {
		if (!AppUtils.startActivitySafely(intent, activity)) {
			Toaster.showResToast(activity, StringRes.video_launch_failed);
		}
	}

	@Override
	public String toString() {
		// Gives the constant name, for example "HANPING_CHINESE_CAMERA".
		return name();
	}

	/**
	 * @param context
	 * @return this flavor associated with the context, or null if context does
	 *         not belong to an AppEdition
	 */
	public static AppEdition fromContext(Context context) {
		// Throws instead of returning null, so the callers that do not check for null fail on a
		// null context.
		if (context == null) {
			throw new NullPointerException("context null");
		}
		String pkg = context.getPackageName();
		return fromPackageName(pkg);
	}

	/**
	 * Like fromContext, but null for a null context.
	 */
	public static AppEdition get(Context context) {
		// Null-safe wrapper over fromContext.
		return context == null ? null : fromContext(context);
	}

	/**
	 * @param context
	 * @return the lite edition of the same app if there is one, otherwise the
	 *         flavor of the context
	 */
	public static AppEdition getLiteEdition(Context context) {
		// For example, "com.lannora.hanping.app.pro" becomes "com.lannora.hanping.app.lite"
		// (HANPING_CHINESE_DICT_LITE). Falls back to the current flavor, which may be null.
		String currentPkg = context.getPackageName();
		if (currentPkg.endsWith(".lite")) {
			return fromContext(context);
		}
		if (currentPkg.endsWith(".pro")) {
			// Removing the three letters of "pro" keeps the trailing dot, so appending "lite"
			// gives the ".lite" package.
			String base = currentPkg.substring(0, currentPkg.length() - 3);
			AppEdition flavor = fromPackageName(base + "lite");
			if (flavor != null) { return flavor; }
			return fromContext(context);
		}
		// With neither suffix, ".lite" is appended; "com.lannora.hanping.app.popup" becomes
		// "com.lannora.hanping.app.popup.lite", which matches no constant, so fromContext decides.
		AppEdition flavor = fromPackageName(currentPkg + ".lite");
		if (flavor != null) { return flavor; }
		return fromContext(context);
	}

	/**
	 * @param packageName
	 * @return the AppEdition with the passed in packagename, or null
	 */
	public static AppEdition fromPackageName(String packageName) {
		if (packageName == null) {
			return null;
		}
		// Linear scan in declaration order; a null or unknown name yields null.
		for (AppEdition flavor : values()) {
			if (packageName.equals(flavor.packageName)) {
				return flavor;
			}
		}
		return null;
	}

	/**
	 * @param context
	 * @return the pro edition of the same app if there is one, otherwise the
	 *         flavor of the context
	 */
	public static AppEdition getProEdition(Context context) {
		// Mirror of getLiteEdition. For example, "com.lannora.hanping.app.lite" becomes
		// "com.lannora.hanping.app.pro".
		String currentPkg = context.getPackageName();
		// if already pro, just return the current context app
		if (currentPkg.endsWith(".pro")) {
			return fromContext(context);
		}
		if (currentPkg.endsWith(".lite")) {
			// Removing the four letters of "lite" keeps the dot, so appending "pro" gives the
			// ".pro" package.
			String base = currentPkg.substring(0, currentPkg.length() - 4);
			AppEdition flavor = fromPackageName(base + "pro");
			if (flavor != null) { return flavor; }
			return fromContext(context);
		}
		// With neither suffix, ".pro" is appended and tried; if nothing matches, the current
		// flavor is returned.
		AppEdition flavor = fromPackageName(currentPkg + ".pro");
		if (flavor != null) { return flavor; }
		return fromContext(context);
	}

	/**
	 * Zero-length array that types the result of toArray.
	 */
	private static final AppEdition[] EMPTY = new AppEdition[0];

	/**
	 * Get the other Hanping apps
	 */
	public static AppEdition[] getOtherEditions(Context context) {
		// A null context excludes nothing, so every matching edition is returned.
		String packageName = context == null ? null : context.getPackageName();
		List list = new ArrayList();
		for (AppEdition appFlavor : values()) {
			// Every package name in this enum contains ".hanping.", so in practice only the
			// current app is left out.
			if (!appFlavor.packageName.contains(".hanping.")) { continue; }
			if (appFlavor.packageName.equals(packageName)) { continue; }
			list.add(appFlavor);
		}
		return (AppEdition[]) list.toArray(EMPTY);
	}

	public static int getIconResIdOrDefault(Context context) {
		Resources resources = context.getResources();
		String iconName = "app_icon_128dp";
		String type = "mipmap";
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when the resource is missing; a mipmap found by name in the
		// running package takes precedence over the enum's icon.
		int iconRes = resources.getIdentifier(iconName, type, packageName);
		if (iconRes != 0) { return iconRes; }
		AppEdition appFlavor = fromContext(context);
		if (appFlavor == null) {
			return 0;
		}
		return appFlavor.iconResId;
	}

	/**
	 * Throws on a null context through fromContext, and gives 0 for an unknown package.
	 */
	public static int getIconRes(Context context) {
		AppEdition appFlavor = AppEdition.fromContext(context);
		if (appFlavor == null) {
			return 0;
		}
		return appFlavor.iconResId;
	}

	public static String getTitle(Context context) {
		AppEdition appFlavor = AppEdition.fromContext(context);
		if (appFlavor == null) {
			return "Unknown App";
		}
		return context.getString(appFlavor.nameResId);
	}

	/**
	 * Chosen by a substring test on the package name.
	 */
	public SupportEmail getBrand() {
		if (packageName.contains("hanping")) {
			return SupportEmail.HANPING;
		}
		return SupportEmail.GENERIC;
	}

	private AppEdition(String packageName, int nameResId, int shortNameResId,
									int fullNameResId, int descriptionResId,
									int messageResId, int fallbackResId, int iconResId,
									int extraResId, String key, byte[] encodedKey) {
		this.packageName = packageName;
		this.nameResId = nameResId;
		this.shortNameResId = shortNameResId;
		this.fullNameResId = fullNameResId;
		this.descriptionResId = descriptionResId;
        this.messageResId = messageResId;
        // A fallback of 0 takes the message id, so the camera's fallback equals its message; for
        // the lite edition both stay 0.
        this.fallbackResId = fallbackResId != 0 ? fallbackResId : messageResId;
		this.iconResId = iconResId;
		this.extraResId = extraResId;
		this.key = key;
			this.encodedKey = encodedKey;
	}

	/**
	 * Converts the stored bytes with TextHelper on every call.
	 */
	public String getKey() {
		return TextHelper.fromUtf8Bytes(encodedKey);
	}

}
