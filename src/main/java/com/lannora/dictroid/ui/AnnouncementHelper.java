/*
 * Shows Snackbar prompts on a given root view: a promotion for another app edition, a one-time
 * notice shown when China VPN blocking is detected, a store rating request, a more-info prompt and
 * plain text or action snackbars. The prompt methods check timestamps and flags in AppPreferences
 * and record their own display, so later calls return false until the spacing or once-only rule
 * allows them again. Each snackbar shown here passes through rememberSnackbar, which keeps it in a
 * weak-keyed map by root view. Button clicks go to private handlers through lambdas that capture
 * the intent, activity, snackbar or preferences editor from the call that showed the prompt.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.lib.common.AppResources;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Holds only static members and is declared abstract, so it cannot be instantiated itself.
 */
public abstract class AnnouncementHelper {

	private static final String logTag = "J2";

	/**
	 * Show banner notification of apps that user doesn't have.
	 */
	public static boolean showAppAnnouncement(AppEdition edition, View rootView) {
		final Context context = rootView.getContext();
		if (edition.isInstalled(context.getPackageManager())) {
			// already installed
			return false;
		}

		if (android.os.Build.VERSION.SDK_INT < edition.getMinSdk()) {
			// incompatible
			return false;
		}

		final AppPreferences prefs = AppPreferences.getInstance(context);

		// Returns false unless AppPreferences reports that its three-day clear-data window has
		// expired, so a promotion never appears within that window.
		if (!prefs.isClearDataExpired(3 * DateUtils.DAY_IN_MILLIS)) {
			return false;
		}

		// The key includes the package name, so each edition has its own once-only marker, and any
		// stored value of zero or more means it was already marked.
		final String lastShownTimePrefsKey =
				"lastShownAppAnnouncementTimeMillis" + edition.packageName;
		if (prefs.getLong(lastShownTimePrefsKey, -1) >= 0) {
			// already shown once already
			return false;
		}

		// The per-edition marker is written here, before the store-intent and spacing checks, so
		// an edition that reaches this point counts as announced even if a later check returns
		// false.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(lastShownTimePrefsKey, System.currentTimeMillis());
		editor.apply();

		final AppStoreLauncher storeLauncher = AppStoreLauncher.getInstance(context);
		final Intent intent =
				storeLauncher == null ? null : storeLauncher.getStoreIntentFor(edition.packageName,
						false);
		if (intent == null) {
			return false;
		}

		// A missing key reads as -1, so the difference is now plus one and far exceeds three days,
		// which lets the first promotion through; one shown two days ago gives 172,800,000 ms,
		// below 259,200,000 ms, so it returns false.
		final long timeSinceLastAnyAppAnnouncment =
				System.currentTimeMillis() - prefs.getLong(
						"lastShownAnyAppAnnouncementTimeMillis", -1);
		if (timeSinceLastAnyAppAnnouncment < 3 * DateUtils.DAY_IN_MILLIS) {
			AppLog.d(logTag,
					"Not showing app notification because too soon since last one: "
							+ timeSinceLastAnyAppAnnouncment + "ms");
			return false;
		}

		// This global stamp spaces promotions for all editions, while the earlier key limits each
		// edition to one promotion.
		editor.putLong("lastShownAnyAppAnnouncementTimeMillis",
				System.currentTimeMillis());
		editor.apply();

		AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.PROMO, "announcement").put("app", edition.packageName)
				.put("locale", String.valueOf(Locale.getDefault()))
				.put("networkCountry", AppUtils.getNetworkCountryIso(context)).send();

		final String action;
		if (edition.isRecentlyReleased()) {
			action = "New app";
		} else {
			action = "Other app";
		}

		// The Pro label is left as it is, while other editions get " FREE" inserted, for example
		// "New app" becomes "New FREE app: " followed by the edition's name.
		final Snackbar snackbar = Snackbar.make(rootView,
				(edition.isPro() ? action : action.replace(" app", " FREE app")) + ": "
						+ context.getString(edition.nameResId), Snackbar.LENGTH_INDEFINITE);

		// The Details action needs an Activity for the purchase dialog; without one, the
		// indefinite snackbar has no action button.
		final Activity activity = AppUtils.getActivity(context);
		if (activity != null) {
			final Intent storeIntent = intent;
			snackbar.setAction(AppResources.StringRes.details, (View view) -> onAppAnnouncementClicked(edition, storeIntent, activity, snackbar, view));
		}

		snackbar.show();
		rememberSnackbar(rootView, snackbar);
		return true;
	}

	/**
	 * Shows the prompt only when the VPN check reports blocking, and only once per preference
	 * store, because the flag is saved before the snackbar appears.
	 */
	public static boolean maybeShowBuyingAppsInChinaPrompt(View rootView, final AppPreferences prefs) {
		final Context context = rootView.getContext();
		{
			final boolean blocking = AppUtils
					.isChinaVpnBlocking(context);
			if (!blocking) {
				return false;
			}
		}
		if (prefs.getBoolean("#alreadyShownBuyingAppsInChinaPrompt", false)) {
			return false;
		}
		{
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("#alreadyShownBuyingAppsInChinaPrompt", true);
			editor.apply();
		}
		showBuyingAppsInChinaPrompt(rootView);
		return true;
	}

	/**
	 * The snackbar stays until it is dismissed, and its Details action opens the dialog built in
	 * onBuyingAppsInChinaClicked.
	 */
	private static void showBuyingAppsInChinaPrompt(View rootView) {
		final Context context = rootView.getContext();
		final Snackbar snackbar = Snackbar.make(rootView,
				AppResources.StringRes.buyingAppsInChinaTitle, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(AppResources.StringRes.details, (View view) -> onBuyingAppsInChinaClicked(context, view));
		snackbar.show();
		rememberSnackbar(rootView, snackbar);
	}

	/**
	 * Finds the root view by id in the Activity behind the context; showRatingAnnouncement handles
	 * an id that matches no view, which gives null.
	 */
	public static boolean showRatingAnnouncementById(int activityRootViewId, int clickStatId,
	                                                 Context context) {
		final Activity activity = AppUtils.getActivity(context);
		if (activity == null) {
			return false;
		}
		final View rootView = activity.findViewById(activityRootViewId);
		return showRatingAnnouncement(clickStatId, rootView);
	}

	public static boolean showRatingAnnouncement(int clickStatId, View rootView) {
		if (rootView == null) {
			return false;
		}

		final Context context = rootView.getContext();
		if (context == null) {
			return false;
		}
		final AppStoreLauncher storeLauncher = AppStoreLauncher.getInstance(context);
		// Only the Google store gets the prompt; any other store returns false before preferences
		// are read.
		if (storeLauncher.store != AppStoreLauncher.AppStore.GOOGLE) {
			// don't bother asking for review if not in google store
			return false;
		}

		final Intent intent = storeLauncher.getOwnAppIntent(false);
		if (intent == null) {
			return false;
		}

		final AppPreferences prefs = AppPreferences.getInstance(context);

		// A missing key reads as -1, so a user who never clicked passes this check; after a click
		// the prompt stays hidden for 364 days.
		final long lastClickedTime = prefs.getLong("ratingAnnouncementLastClickedTimeMillis", -1);

		if (System.currentTimeMillis() - lastClickedTime <= 364 * DateUtils.DAY_IN_MILLIS) {
			AppLog.d(logTag, "not showing rating announcement because too soon since last clicked: "
					+ lastClickedTime);
			return false;
		}

		final long lastShownTime = prefs.getLong("ratingAnnouncementLastShownTimeMillis", -1);

		// Once shown, the prompt stays hidden for 70 days, so a prompt shown 30 days ago gives 30
		// ≤ 70 and returns false.
		if (System.currentTimeMillis() - lastShownTime <= 70 * DateUtils.DAY_IN_MILLIS) {
			AppLog.d(logTag, "not showing rating announcement because too soon since last shown: "
					+ lastShownTime);
			return false;
		}

		// The click lambda captures this editor and later uses it to store the clicked time, so it
		// outlives this method.
		final SharedPreferences.Editor editor = prefs.edit();
		final Snackbar snackbar = Snackbar.make(rootView,
				AppResources.StringRes.ratingPrompt, Snackbar.LENGTH_INDEFINITE);

		snackbar.setAction(AppResources.StringRes.leaveRating, (View view) -> onRatingPromptClicked(clickStatId, intent, context, editor, view));

		snackbar.show();
		rememberSnackbar(rootView, snackbar);

		// The shown time is stored after show(), and that stored time starts the 70-day wait
		// checked above.
		editor.putLong("ratingAnnouncementLastShownTimeMillis", System.currentTimeMillis());
		editor.apply();

		AnalyticsFacade.logStatsValue("leaveRatingPromptShown", clickStatId);

		return true;

	}

	public static void showMoreInfoPrompt(View rootView) {
		final Context context = rootView.getContext();

		final Snackbar snackbar = Snackbar.make(rootView,
				AppResources.StringRes.moreInfoPrompt, Snackbar.LENGTH_INDEFINITE);

		// The action label is the moreInfo string with a Unicode ellipsis appended.
		snackbar.setAction(context.getString(AppResources.StringRes.moreInfo) + "\u2026", (View button) -> onMoreInfoClicked(context, snackbar, button));
		snackbar.show();
		rememberSnackbar(rootView, snackbar);
	}

	/**
	 * Builds the edition's purchase dialog with the store intent, then dismisses the snackbar only
	 * if it is still shown.
	 */
	private static void onAppAnnouncementClicked(AppEdition edition, Intent intent, Activity activity, Snackbar snackbar, View button) {

		edition.buildPurchaseDialog(intent, activity);

		if(snackbar.isShown()) {
			snackbar.dismiss();
		}
	}

	/**
	 * Matches the dialog button callback shape; the dialog and button arguments are ignored and
	 * only the URI is opened.
	 */
	private static void openUri(final Uri uri, final Activity activity
			, final DialogInterface di, final int whichButton) {
		AppUtils.openUri(uri, activity);
	}

	/**
	 * Without an Activity the link opens directly, because an AlertDialog needs an Activity;
	 * otherwise a dialog explains first and its Details button opens the link.
	 */
	private static void onBuyingAppsInChinaClicked(Context context, View view) {
		final Uri uri = Uri
				.parse("https://app-maker.example/buying-apps-in-china");
		final Activity activity = AppUtils.getActivity(context);
		if (activity == null) {
			AppUtils.openUri(uri, context);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(AppResources.StringRes.buyingAppsInChinaTitle);
			builder.setMessage(AppResources.StringRes.buyingAppsInChinaMessage);
			builder.setPositiveButton(AppResources.StringRes.details,
					(dialog, whichButton) -> openUri(uri, activity, dialog, whichButton));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Logs the click with the caller's stat id, launches the store intent, and stores the clicked
	 * time, which starts the 364-day suppression in showRatingAnnouncement.
	 */
	private static void onRatingPromptClicked(int clickStatId, Intent intent, Context context, SharedPreferences.Editor editor, View button) {
		AnalyticsFacade.logStatsValue("leaveRatingPromptClicked", clickStatId);

		AppUtils.startActivitySafely(intent, context);

		editor.putLong("ratingAnnouncementLastClickedTimeMillis", System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * Shows release notes in a dialog when an Activity is available; otherwise it falls back to
	 * the website intent, then dismisses the snackbar if it is still shown.
	 */
	private static void onMoreInfoClicked(Context context, Snackbar snackbar,
	                                      View button) {
		final Activity activity = AppUtils.getActivity(context);
		if (activity == null) {
			AppUtils.startActivitySafely(AppUtils.createWebsiteIntent(context),
					context);
		} else {
			AppUtils.showReleaseNotesDialog(activity);
		}
		if (snackbar.isShown()) {
			snackbar.dismiss();
		}

	}

	/**
	 * Holds the most recent snackbar per root view with weakly held keys, and is written only
	 * under the class lock in rememberSnackbar.
	 */
	private static final WeakHashMap<View, Snackbar> snackbarsByView = new WeakHashMap<>();

	public static synchronized void rememberSnackbar(View rootView, Snackbar snackbar) {
		// Putting a snackbar for a view that already has one replaces the map entry and leaves the
		// older snackbar as it is.
		snackbarsByView.put(rootView, snackbar); // do we need to dismiss
		// previous
		// snackbar?
	}

	public static Snackbar showSnackbarText(int activityRootViewId, int textResId, int duration, Context context) {
		// Resolves the text resource through the context, then shows it in the Activity found from
		// that same context.
		return showSnackbarInActivity(activityRootViewId, context.getText(textResId), duration, context);
	}

	/**
	 * Returns null when the context has no Activity; a root id matching no view gives null, and
	 * showSnackbarOnView handles that.
	 */
	public static Snackbar showSnackbarWithAction(int activityRootViewId, CharSequence text, int duration, int actionTextResId, View.OnClickListener listener, Context context) {
		final Activity activity = AppUtils.getActivity(context);
		if (activity == null) {
			AppLog.w(logTag, "cannot get activity from context: " + context);
			return null;
		}

		final View rootView = activity.findViewById(activityRootViewId);
		return showSnackbarOnView(rootView, text, duration, actionTextResId, listener);
	}

	/**
	 * Holds the class lock while it calls rememberSnackbar, which takes the same lock; Java
	 * monitors are reentrant, so this does not block.
	 */
	public static synchronized Snackbar showSnackbarInActivity(int activityRootViewId,
															   CharSequence text, int duration, Context context) {
		final Activity activity = AppUtils.getActivity(context);
		if (activity == null) {
			AppLog.w(logTag, "cannot get activity from context: " + context);
			return null;
		}

		final View rootView = activity.findViewById(activityRootViewId);
		return showSnackbar(rootView, text, duration);
	}

	public static Snackbar showSnackbar(View rootView, CharSequence text, int duration) {
		// Passes a null listener, so the snackbar shows text only with no action button.
		return showSnackbarOnView(rootView, text, duration, 0, null);
	}

	public static Snackbar showSnackbarOnView(View rootView, CharSequence text, int duration,
											  int actionTextResId, final View.OnClickListener listener) {
		if (rootView == null) {
			AppLog.w(logTag, "snackbar root view null");
			return null;
		}

		try {
			final Snackbar snackbar = Snackbar.make(rootView, text, duration);

			if (listener != null) {
				// An action resource id of 0 falls back to android.R.string.ok, and without a
				// listener no action is added at all.
				snackbar.setAction(actionTextResId == 0 ? android.R.string.ok : actionTextResId, listener);
			}

			snackbar.show();
			rememberSnackbar(rootView, snackbar);
			return snackbar;
		}
		catch (Exception e) {
			AnalyticsFacade.logExceptionWithDetails("showSnackbar", e, text);
			return null;
		}
	}
}
