/*
 * Decides whether result rows show a translate icon and handles taps on it. The icon shows when a
 * translation app is installed, or when a store intent to get one resolves and the explanation has
 * not been suppressed. A tap resolves the item's word and asks the hosting activity, when it is a
 * LinkClickFactory, for a click listener. The explanation dialog comes first unless suppressed.
 * Suppression lives in a field and in preferences under "suppressTranslateIconExplanation"; after
 * a change the adapter is told to refresh. If the item supports user translations, the text passed
 * to the callback is offered for saving through a snackbar.
 */
package app.results;

import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.dict.entry.Meaning;

import app.search.AnkiCollection;

import app.tags.UserWordStore;

import app.entry.SimpleWordEntry;

import app.lookup.LookupItem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.LinkClickFactory;
import com.lannora.dictroid.ui.TextCallback;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Toaster;

import java.util.concurrent.atomic.AtomicReference;

class TranslateHelper {

	private static final String TAG = "o";
	/**
	 * Loaded from preferences at construction and only ever set to true, by suppressExplanation.
	 */
	private boolean suppressExplanation;
	private final Context context;
	/**
	 * Null means the lookup has not run. Once set, it keeps the result even when that result is
	 * null, so the store lookup runs only once.
	 */
	private AtomicReference<Intent> cachedIntent = null;
	private final BaseAdapter adapter;

	TranslateHelper(BaseAdapter adapter, Activity activity) {
		this.context = activity;
		this.adapter = adapter;
		this.suppressExplanation = AppPreferences
				.getInstance(activity).getBoolean(
						"suppressTranslateIconExplanation",
						false);
	}

	/**
	 * Returns null when the item has no translatable word or the activity is not a
	 * LinkClickFactory. The add callback is null when the item does not support user translations.
	 */
	private View.OnClickListener makeClickListener(Item item) {
		String origText = getTranslateWord(item);
		if (origText == null)
			return null;

		Activity maybeActivity = AppUtils.getActivity(context);
		if (maybeActivity instanceof LinkClickFactory == false)
			return null;

		LinkClickFactory factory = (LinkClickFactory) maybeActivity;
		return factory.createListener(origText, makeAddCallback(item));
	}

	public static boolean hasTranslateApp(PackageManager packageManager) {
		return AppUtils.canTranslate(packageManager);
	}

	private void showExplanationDialog(DialogInterface.OnClickListener onAccept) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(2131230876);
		b.setTitle(2131951977);
		b.setMessage(2131952516);

		PackageManager pm = context.getPackageManager();
		// When the app is installed, seeing the dialog once suppresses it from then on; the
		// neutral button runs the pending click.
		if (hasTranslateApp(pm)) {
			suppressExplanation();
			b.setNeutralButton(
					2131952515,
					onAccept);
		} else {
			final Intent intent = getTranslateIntent();
			// When there is no way to get the app, the dialog is suppressed and rows refresh, so
			// shouldShowIcon returns false on the next bind.
			if (intent == null) {
				suppressExplanation();
				adapter.notifyDataSetChanged();
				// just have a dummy 'OK' button
				b.setNeutralButton(android.R.string.ok, null);
			} else {
				// The positive button opens the store; the negative one suppresses the dialog and
				// refreshes the rows.
				b.setPositiveButton(
						2131952076,
						(dialogInterface, which) ->
						launchIntent(intent,dialogInterface,which));
				b.setNegativeButton(2131952036,
						(dialogInterface, which) ->
						onDialogAccepted(dialogInterface,which));
			}
		}
		b.show();
	}

	private Intent getTranslateIntent() {
		Intent intent;
		if (cachedIntent != null) {
			return cachedIntent.get();
		}

		AppStoreLauncher.AppStore appStore = AppStoreLauncher.AppStore.GOOGLE;

		Uri marketAppUri = appStore.getSearchUri(context,
				"com.google.android.apps.translate", false);
		if (marketAppUri == null) {
			intent = null;
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(marketAppUri);
			String marketAppStore = appStore.getStorePackage();
			// The store package is pinned only if the intent still resolves with it. Otherwise it
			// is cleared, and the intent becomes null when nothing resolves at all.
			if (marketAppStore != null) {
				intent.setPackage(marketAppStore);
				if (AppUtils.isIntentResolvable(intent, context) == false) {
					AppLog.debug(TAG,
							"Not setting market app package name because intent not available");
					intent.setPackage(null);
				}
			}
			if (AppUtils.isIntentResolvable(intent, context) == false) {
				intent = null;
			}
		}
		cachedIntent = new AtomicReference<>(intent);
		return intent;
	}

	/**
	 * Get the translate word text or null if none can be found.
	 */
	private static String getTranslateWord(Item item) {
		// Items that already have a meaning get no word. The suffix is used when present,
		// otherwise the headword.
		if (item.getMeaning() != null)
			return null;
		LookupItem lookupItem = item
				.getWordKey();
		if (lookupItem instanceof SimpleWordEntry == false)
			return null;
		SimpleWordEntry simpleItem = (SimpleWordEntry) lookupItem;
		return (simpleItem.getSuffix() != null ? simpleItem.getSuffix()
				: simpleItem.getHeadword());
	}

	private TextCallback makeAddCallback(Item item) {
		boolean userTranslationSupported = item.supportsUserTranslation();
		if (userTranslationSupported == false)
			return null;
		return translation ->
				offerUserTranslation(item, translation);
	}

	private boolean hasTranslateIntent() {
		return getTranslateIntent() != null;
	}

	private boolean isSuppressed() {
		return suppressExplanation;
	}

	/**
	 * The dialog arguments are ignored; the original listener is clicked with the icon view.
	 */
	private static void performClick(View.OnClickListener listener, View v,DialogInterface dialogInterface, int which) {
		listener.onClick(v);
	}

	private void onIconClick(Item item, View icon, View v) {
		View.OnClickListener listener = makeClickListener(item);
		// With no listener, the tap shows a toast instead.
		if (listener == null) {
			Toaster.showResToast(context,
					2131952279);
			return;
		}
		if (isSuppressed()) {
			listener.onClick(icon);
		} else {
			showExplanationDialog((DialogInterface dialogInterface, int which) ->
					performClick(listener, icon, dialogInterface, which));
		}
	}

	private void launchIntent(Intent finalIntent, DialogInterface dialogInterface, int which) {
		AppUtils.startActivitySafely(finalIntent,
				context);
	}

	private void onDialogAccepted(DialogInterface dialogInterface, int which) {
		suppressExplanation();
		adapter.notifyDataSetChanged();
	}

	private static void addUserTranslation(Item item, UserWordStore vocabManager, String translation, View v) {
		// A negative result from setItemValue counts as failure and is only logged; the meaning is
		// stored with the source "USR".
		if (vocabManager.setItemValue(item.getWordKey(), new Meaning(
				translation, "USR")) < 0) {
			AppLog.debug(TAG,
					"Unable to set USR translation for: "
							+ item);
		} else {
			AppLog.debug(TAG,
					"Successfully added USR translation: " + translation);
		}
	}

	private void offerUserTranslation(Item item, String translation) {
		UserWordStore vocabManager;
		{
			AnkiCollection ankiCollection = item.getSource();
			vocabManager = ankiCollection == null ? null : ankiCollection.getUserWordStore();
		}
		if (vocabManager == null) {
			AppLog.warning(TAG, "Could not get userVocabManager");
			return;
		}
		String msg = "Add translation to user dictionary?";

		// If no snackbar can be shown, the message appears as a toast, without the add action.
		if (AnnouncementHelper.showSnackbarWithAction(
				R.id.results_layoutForSnackbars_id, msg,
				-2,
				2131952623,
				(View v) -> addUserTranslation(item, vocabManager, translation, v)
				, context) == null) {
			Toaster.showToast(context, msg);
		}
	}

	private void suppressExplanation() {
		suppressExplanation = true;
		// apply() writes the preference asynchronously, while the field takes effect at once.
		SharedPreferences.Editor edit = AppPreferences.getInstance(context).edit();
		edit.putBoolean("suppressTranslateIconExplanation",
				true);
		edit.apply();
	}

	/**
	 * An installed app always wins. Otherwise a resolvable store intent is required, and the icon
	 * is then shown only until the explanation is suppressed.
	 */
	public boolean shouldShowIcon() {
		if (hasTranslateApp(context.getPackageManager()))
			return true;
		if (!hasTranslateIntent())
			return false;
		return !isSuppressed();
	}

	public void bindIcon(View icon, final Entry entry) {
		// The icon is hidden first, so a recycled view that fails the checks below ends up hidden.
		icon.setVisibility(View.GONE);
		if (!(entry instanceof Item) || !shouldShowIcon())
			return;
		Item item = (Item) entry;
		icon.setVisibility(View.VISIBLE);
		// Each bind replaces the listener, so a recycled icon acts on its current item.
		icon.setOnClickListener(v ->
				onIconClick(item, icon, v));
	}

}
