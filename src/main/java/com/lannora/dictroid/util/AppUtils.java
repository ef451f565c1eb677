package com.lannora.dictroid.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lannora.lib.common.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static helpers shared by the whole app: activities and intents, packages, clipboard, threads,
 * device and store checks, time stamps and small collections.
 */
public abstract class AppUtils {

	public static final String TAG = "a";

	/**
	 * The licence and billing keys are not part of this source: each stays empty, so
	 * AppEdition.getKey() yields no key and licensing refuses.
	 */
	public static final byte[] ENCODED_KEY_2 = new byte[0];
	public static final byte[] ENCODED_KEY_3 = new byte[0];
	public static final byte[] ENCODED_KEY_4 = new byte[0];
	public static final byte[] ENCODED_KEY_5 = new byte[0];
	public static final byte[] ENCODED_KEY_6 = new byte[0];

	public static final int BLUE_COLOR = Color.BLUE;
	public static final int RED_COLOR = Color.RED;

	/**
	 * Request codes start above the fixed codes (1 to 5) the activities use.
	 */
	private static final AtomicInteger counter = new AtomicInteger(100);

	/**
	 * Request code of the text-to-speech data check.
	 */
	public static final int INSTANCE_NUMBER = nextCounter();

	private static final String WEBSITE_URL = "https://app.example/";

	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private static final String TRANSLATE_PACKAGE = "com.google.android.apps.translate";

	/**
	 * Package prefixes of the maker's own apps.
	 */
	private static final String[] TRUSTED_PREFIXES = {"com.lannora.", "com.brisavik."};

	/**
	 * SHA-256 digests of the maker's signing certificates. Like the keys, they are not part of
	 * this source, so no build counts as signed by the maker.
	 */
	private static final Set<String> KNOWN_SIGNATURES = Collections.emptySet();

	private static Handler mainHandler;

	private static String hashedAndroidId;

	/**
	 * Where the device is, as far as it matters for reaching Google services.
	 */
	public enum ChinaStatus {
		OUTSIDE_CHINA, CHINA_TIMEZONE, CHINA_NETWORK
	}

	/**
	 * Turns a stored name back into an enum constant.
	 */
	public interface EnumParser<T> {
		T parse(String value);
	}

	/**
	 * Loads the drawables named by img tags. A positive width scales each image to that width;
	 * otherwise images are fitted within maxSize. A non-zero color tints them.
	 */
	public static class HtmlImageGetter implements Html.ImageGetter {
		private final int width;
		private final int maxSize;
		private final int color;
		private final Context context;

		public HtmlImageGetter(int width, int maxSize, int color, Context context) {
			this.width = width;
			this.maxSize = maxSize;
			this.color = color;
			this.context = context;
		}

		@Override
		public Drawable getDrawable(String source) {
			String name = source;
			if (name.startsWith("@drawable/")) name = name.substring("@drawable/".length());
			final int resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			if (resId == 0) return null;
			final Drawable drawable = context.getResources().getDrawable(resId, context.getTheme())
					.mutate();
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			final float scale = width > 0 ? (float) width / w
					: maxSize > 0 ? Math.min(1f, (float) maxSize / Math.max(w, h)) : 1f;
			drawable.setBounds(0, 0, Math.round(w * scale), Math.round(h * scale));
			if (color != 0) drawable.setTint(color);
			return drawable;
		}
	}

	public static int nextCounter() {
		return counter.getAndIncrement();
	}

	public static boolean equalsNullSafe(Object lhs, Object rhs) {
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

	public static boolean safeEquals(String lhs, String rhs) {
		return equalsNullSafe(lhs, rhs);
	}

	/**
	 * Same elements, in any order. Two nulls are equal.
	 */
	public static boolean collectionsEqual(Collection lhs, Collection rhs) {
		if (lhs == null || rhs == null) return lhs == rhs;
		return lhs.size() == rhs.size() && new HashSet(lhs).equals(new HashSet(rhs));
	}

	public static <T> int indexOf(T item, T[] items) {
		return Arrays.asList(items).indexOf(item);
	}

	/**
	 * @return true if first comes before second in the given order
	 */
	public static <T> boolean isBefore(T first, T second, T[] order) {
		return indexOf(first, order) < indexOf(second, order);
	}

	public static Throwable getRootCause(Throwable t) {
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		return t;
	}

	public static String joinWithCommas(Collection<?> items) {
		final StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) sb.append(',');
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Reads a comma-separated list of names. Names the parser rejects are skipped.
	 */
	public static <T> List<T> loadEnumListFromPrefs(String key, EnumParser<T> parser,
			SharedPreferences prefs) {
		final List<T> result = new ArrayList<>();
		final String value = prefs.getString(key, null);
		if (TextHelper.isBlank(value)) return result;
		for (String name : value.split(",")) {
			try {
				final T item = parser.parse(name.trim());
				if (item != null && !result.contains(item)) result.add(item);
			} catch (IllegalArgumentException e) {
				FileLog.info(TAG, "ignoring unknown name: " + name);
			}
		}
		return result;
	}

	/**
	 * A map that keeps its most recently used entries, up to maxSize.
	 */
	public static <K, V> LinkedHashMap<K, V> createLruCache(final int maxSize) {
		return new LinkedHashMap<K, V>(scaleForLowDensity(maxSize), 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * The hash capacity that holds the given number of entries at the default load factor of
	 * 0.75 without growing.
	 */
	public static int scaleForLowDensity(int entries) {
		return (int) Math.ceil(entries / 0.75f) + 1;
	}

	/**
	 * A set of the given items that cannot be changed afterwards.
	 */
	public static <T> LinkedHashSet<T> newLockedLinkedHashSet(T[] items) {
		final LinkedHashSet<T> set = new LinkedHashSet<T>(Arrays.asList(items)) {
			// Set only after the items were added by the constructor.
			private boolean locked;

			{
				locked = true;
			}

			@Override
			public boolean add(T t) {
				if (locked) throw new UnsupportedOperationException("locked");
				return super.add(t);
			}

			@Override
			public boolean remove(Object o) {
				throw new UnsupportedOperationException("locked");
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException("locked");
			}
		};
		return set;
	}

	/**
	 * An empty list that cannot be added to.
	 */
	public static LinkedList getEmptyLockedList() {
		return new LinkedList() {
			@Override
			public boolean add(Object o) {
				throw new UnsupportedOperationException("locked");
			}

			@Override
			public void add(int index, Object o) {
				throw new UnsupportedOperationException("locked");
			}

			@Override
			public void addFirst(Object o) {
				throw new UnsupportedOperationException("locked");
			}

			@Override
			public void addLast(Object o) {
				throw new UnsupportedOperationException("locked");
			}

			@Override
			public boolean addAll(Collection c) {
				throw new UnsupportedOperationException("locked");
			}
		};
	}

	// Threads

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Starts a new thread with its own looper.
	 */
	public static Looper createLooper(String name) {
		final HandlerThread thread = new HandlerThread(name);
		thread.start();
		return thread.getLooper();
	}

	public static Handler createHandler(String name) {
		return new Handler(createLooper(name));
	}

	public static void quitLooper(Looper looper) {
		if (looper != null && looper != Looper.getMainLooper()) looper.quitSafely();
	}

	/**
	 * Sets progress to the file's size every interval while running is true.
	 */
	public static void trackFileSizeProgress(final File file, final AtomicBoolean running,
			final long intervalMillis, final AtomicLong progress) {
		final Thread thread = new Thread("fileSizeProgress") {
			@Override
			public void run() {
				while (running.get()) {
					progress.set(file.length());
					try {
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	// Contexts and activities

	public static Context getApplicationContext(Context context) {
		return context == null ? null : context.getApplicationContext();
	}

	/**
	 * The application context, or the context itself when it has none.
	 */
	public static Context getApplicationContextSafe(Context context) {
		final Context appContext = context.getApplicationContext();
		return appContext != null ? appContext : context;
	}

	public static Context getAppContext(Context context) {
		return getApplicationContextSafe(context);
	}

	/**
	 * The activity the context is or wraps, or null.
	 */
	public static Activity getActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static Activity findActivity(Context context) {
		return getActivity(context);
	}

	/**
	 * Like getActivity, but null for a finishing activity.
	 */
	public static Activity getActiveActivity(Context context) {
		final Activity activity = getActivity(context);
		return activity == null || activity.isFinishing() ? null : activity;
	}

	public static Activity requireActivity(Context context) {
		final Activity activity = getActivity(context);
		if (activity == null) throw new IllegalStateException("not an activity: " + context);
		return activity;
	}

	/**
	 * @return false if the intent is null or nothing could start it
	 */
	public static boolean startActivitySafely(Intent intent, Context context) {
		if (intent == null) return false;
		if (getActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			FileLog.warningWithException(TAG, "Unable to start: " + intent, e);
			return false;
		}
	}

	public static boolean startActivityClass(Class<? extends Activity> activityClass,
			Activity activity) {
		return startActivitySafely(new Intent(activity, activityClass), activity);
	}

	/**
	 * Brings the activity to the top, closing any activities above it.
	 */
	public static boolean launchActivity(Class<? extends Activity> activityClass,
			Activity activity) {
		final Intent intent = new Intent(activity, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return startActivitySafely(intent, activity);
	}

	public static boolean startActivityForIntentId(Intent intent, int requestCode,
			Activity activity) {
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			FileLog.warningWithException(TAG, "Unable to start for result: " + intent, e);
			return false;
		}
	}

	public static boolean startActivityFromFragment(Intent intent, Fragment fragment) {
		try {
			fragment.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			FileLog.warningWithException(TAG, "Unable to start from fragment: " + intent, e);
			return false;
		}
	}

	public static boolean openUri(Uri uri, Context context) {
		return startActivitySafely(new Intent(Intent.ACTION_VIEW, uri), context);
	}

	public static boolean isIntentResolvable(Intent intent, Context context) {
		return intent != null
				&& context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	/**
	 * Makes the intent explicit for the first service that handles it, or null if none does.
	 */
	public static Intent resolveServiceIntent(Context context, Intent intent) {
		final List<ResolveInfo> services = context.getPackageManager()
				.queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) return null;
		final ResolveInfo info = services.get(0);
		intent.setComponent(new ComponentName(info.serviceInfo.packageName,
				info.serviceInfo.name));
		return intent;
	}

	/**
	 * Starts the activity in a fresh task and ends this process.
	 */
	public static void restartAppTo(Class<? extends Activity> activityClass, Context context) {
		final Intent intent = Intent.makeRestartActivityTask(new ComponentName(context,
				activityClass));
		context.startActivity(intent);
		killProcess();
	}

	public static void restartApp(Context context) {
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null) {
			FileLog.warning(TAG, "no launch intent, so not restarting");
			return;
		}
		context.startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
		killProcess();
	}

	public static void killProcess() {
		Process.killProcess(Process.myPid());
	}

	public static int getPendingIntentFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}

	public static AlertDialog showDialogWithDismissListener(AlertDialog.Builder builder,
			DialogInterface.OnDismissListener listener) {
		builder.setOnDismissListener(listener);
		return builder.show();
	}

	// Intents to other apps and pages

	/**
	 * The system settings page of this app, or null if none can be shown.
	 */
	public static Intent createAppSettingsIntent(Context context) {
		return createAppDetailsIntent(context.getPackageName(), context);
	}

	public static Intent createAppDetailsIntent(String packageName, Context context) {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName));
		return isIntentResolvable(intent, context) ? intent : null;
	}

	public static boolean openVoiceInputSettings(Activity activity) {
		return startActivitySafely(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), activity);
	}

	public static boolean hasSpeechRecognizer(PackageManager pm) {
		return !pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * The flashcard intent of the OpenIntents flashcard protocol, which AnkiDroid handles.
	 */
	public static Intent createFlashcardIntent(String sourceText, Language sourceLanguage,
			String targetText, Language targetLanguage) {
		final Intent intent = new Intent("org.openintents.action.CREATE_FLASHCARD");
		intent.putExtra("SOURCE_LANGUAGE", sourceLanguage == null ? null : sourceLanguage.getCode());
		intent.putExtra("TARGET_LANGUAGE", targetLanguage == null ? null : targetLanguage.getCode());
		intent.putExtra("SOURCE_TEXT", sourceText);
		intent.putExtra("TARGET_TEXT", targetText);
		return intent;
	}

	public static boolean canTranslate(PackageManager pm) {
		return pm.resolveActivity(createTranslateAppIntent(""), 0) != null;
	}

	private static Intent createTranslateAppIntent(String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(TRANSLATE_PACKAGE);
		return intent;
	}

	/**
	 * The translate app's intent, or when it is missing and webFallback is set, the translate web
	 * page; otherwise null.
	 */
	public static Intent createGoogleTranslateIntent(String text, boolean webFallback,
			PackageManager pm) {
		final Intent intent = createTranslateAppIntent(text);
		if (pm.resolveActivity(intent, 0) != null) return intent;
		if (!webFallback) return null;
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://translate.google.com/")
				.buildUpon().appendQueryParameter("text", text).build());
	}

	public static Intent createWebsiteIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL));
	}

	public static Intent createYouTubeVideoIntent(String videoId, Context context) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.youtube.com/watch?v=" + videoId));
		return isIntentResolvable(intent, context) ? intent : null;
	}

	public static Intent createYoukuIntent(String videoId, Context context) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://v.youku.com/v_show/id_" + videoId + ".html"));
		return isIntentResolvable(intent, context) ? intent : null;
	}

	public static Intent createYouTubeChannelIntent(String title, String channelId,
			Activity activity) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.youtube.com/channel/" + channelId));
		return Intent.createChooser(intent, title);
	}

	/**
	 * The Twitter app's profile page when it is installed, otherwise the web page.
	 */
	public static Intent createTwitterFollowIntent(String screenName, String userId,
			Context context) {
		final Intent appIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("twitter://user?user_id=" + userId));
		if (isIntentResolvable(appIntent, context)) return appIntent;
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + screenName));
	}

	/**
	 * Opens the Facebook page in the Facebook app when possible, otherwise the web link.
	 */
	public static boolean openFacebookPageFromResources(int linkResId, int pageResId,
			Activity activity) {
		final Intent pageIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(activity.getString(pageResId)));
		if (isIntentResolvable(pageIntent, activity)
				&& startActivitySafely(pageIntent, activity)) {
			return true;
		}
		return openUri(Uri.parse(activity.getString(linkResId)), activity);
	}

	public static String getDefaultBrowserPackage(PackageManager pm) {
		final ResolveInfo info = pm.resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
				PackageManager.MATCH_DEFAULT_ONLY);
		return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
	}

	public static void showReleaseNotesDialog(Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(AppEdition.getIconRes(activity));
		builder.setTitle(AppEdition.getTitle(activity) + " "
				+ getOwnPackageInfo(activity).versionName);
		builder.setMessage(R.string.release_notes);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void showExpressVpnDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.get_tunnel_pref);
		builder.setMessage(R.string.buy_in_china_desc);
		builder.setPositiveButton(R.string.more_info, (dialog, which) ->
				openUri(Uri.parse("https://www.expressvpn.com/"), activity));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	// Text from resources

	public static Spanned getHtmlTextWithMargin(int resId, Activity activity) {
		final int margin = Math.round(32 * activity.getResources().getDisplayMetrics().density);
		final int width = activity.getResources().getDisplayMetrics().widthPixels - 2 * margin;
		return getHtmlTextDefaultImage(resId, width, activity);
	}

	public static Spanned getHtmlTextScaledToScreen(int resId, float scale, Activity activity) {
		final int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels
				* scale);
		return getHtmlTextDefaultImage(resId, width, activity);
	}

	/**
	 * Images in the text are scaled to the given width in pixels.
	 */
	public static Spanned getHtmlTextDefaultImage(int resId, int width, Context context) {
		return TextHelper.htmlToSpanned(context.getString(resId),
				new HtmlImageGetter(width, 0, 0, context), null);
	}

	public static void removeUnderlineSpans(Editable editable) {
		for (UnderlineSpan span : editable.getSpans(0, editable.length(), UnderlineSpan.class)) {
			editable.removeSpan(span);
		}
	}

	// Clipboard

	/**
	 * @param coerce also turn non-text clips (such as links) into text
	 * @return the first clip item's text and the clip's label, or null if there is no clip
	 */
	public static Pair<String, String> getClipboardTextAndLabel(boolean coerce, Context context) {
		try {
			final ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
			if (clipboard == null || !clipboard.hasPrimaryClip()) return null;
			final ClipData clip = clipboard.getPrimaryClip();
			if (clip == null || clip.getItemCount() == 0) return null;
			final ClipData.Item item = clip.getItemAt(0);
			final CharSequence text = coerce ? item.coerceToText(context) : item.getText();
			final ClipDescription description = clip.getDescription();
			final CharSequence label = description == null ? null : description.getLabel();
			return Pair.create(text == null ? null : text.toString(),
					label == null ? null : label.toString());
		} catch (Exception e) {
			FileLog.warningWithException(TAG, "Unable to read clipboard", e);
			return null;
		}
	}

	public static String getClipboardText(boolean coerce, Context context) {
		final Pair<String, String> pair = getClipboardTextAndLabel(coerce, context);
		return pair == null ? null : pair.first;
	}

	public static Pair<String, String> readClipboard(boolean coerce, Context context) {
		return getClipboardTextAndLabel(coerce, context);
	}

	public static boolean copyToClipboardWithLabel(String text, String label, Context context) {
		try {
			final ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
			if (clipboard == null) return false;
			clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
			return true;
		} catch (Exception e) {
			FileLog.warningWithException(TAG, "Unable to copy to clipboard", e);
			return false;
		}
	}

	public static boolean copyToClipboard(String text, Context context) {
		return copyToClipboardWithLabel(text, AppEdition.getAppName(context), context);
	}

	// Packages and the installed app

	public static PackageInfo getPackageInfoOrNull(String packageName, PackageManager pm) {
		try {
			return pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static ApplicationInfo getApplicationInfoOrNull(String packageName, PackageManager pm) {
		try {
			return pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * This app's info, with its meta-data if asked for; null if it cannot be read.
	 */
	public static ApplicationInfo getOwnApplicationInfo(boolean withMetaData, Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					withMetaData ? PackageManager.GET_META_DATA : 0);
		} catch (Exception e) {
			FileLog.warningWithException(TAG, "Unable to get application info", e);
			return null;
		}
	}

	public static PackageInfo getOwnPackageInfo(Context context) {
		final PackageInfo info = getPackageInfoOrNull(context.getPackageName(),
				context.getPackageManager());
		if (info == null) throw new IllegalStateException("own package not found");
		return info;
	}

	public static boolean isPackageInstalled(String packageName, PackageManager pm) {
		return getPackageInfoOrNull(packageName, pm) != null;
	}

	public static String getPackageVersionName(String packageName, PackageManager pm) {
		final PackageInfo info = getPackageInfoOrNull(packageName, pm);
		return info == null ? null : info.versionName;
	}

	/**
	 * @return the version code, or -1 if it cannot be read
	 */
	public static int getVersionCode(Context context) {
		final PackageInfo info = getPackageInfoOrNull(context.getPackageName(),
				context.getPackageManager());
		return info == null ? -1 : info.versionCode;
	}

	/**
	 * @return the time of the first install, or -1 if it cannot be read
	 */
	public static long getFirstInstallTime(Context context) {
		final PackageInfo info = getPackageInfoOrNull(context.getPackageName(),
				context.getPackageManager());
		return info == null ? -1 : info.firstInstallTime;
	}

	/**
	 * @return true if this app has been updated since it was first installed
	 */
	public static boolean isNewerBuild(Context context) {
		final PackageInfo info = getPackageInfoOrNull(context.getPackageName(),
				context.getPackageManager());
		return info != null && info.lastUpdateTime > info.firstInstallTime;
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isReleaseBuild(Context context) {
		return !BuildConfigReader.isDebugEnabled(context);
	}

	public static boolean isInstalledOnExternalStorage(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	public static String getInstallerPackageName(Context context) {
		try {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The installing app's name, its package name if it has no label, or "unknown".
	 */
	public static CharSequence getInstallerLabel(Context context) {
		final String installer = getInstallerPackageName(context);
		if (installer == null) return "unknown";
		final PackageManager pm = context.getPackageManager();
		final ApplicationInfo info = getApplicationInfoOrNull(installer, pm);
		return info == null ? installer : pm.getApplicationLabel(info);
	}

	/**
	 * The app that is using the provider, or null if unknown.
	 */
	public static String getCallingPackageName(ContentProvider provider) {
		try {
			return provider.getCallingPackage();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getCallingPackage(ContentProvider provider) {
		return getCallingPackageName(provider);
	}

	/**
	 * @return true for one of the Hanping editions
	 */
	public static boolean isKnownAppPackage(String packageName) {
		return AppEdition.fromPackageName(packageName) != null;
	}

	public static boolean hasTrustedPrefix(String packageName) {
		for (String prefix : TRUSTED_PREFIXES) {
			if (packageName.startsWith(prefix)) return true;
		}
		return false;
	}

	/**
	 * @return true if this app is signed with one of the maker's certificates
	 */
	public static boolean hasKnownSignature(Context context) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null) return false;
			for (Signature signature : info.signatures) {
				final byte[] digest = MessageDigest.getInstance("SHA-256")
						.digest(signature.toByteArray());
				if (KNOWN_SIGNATURES.contains(TextHelper.toHexString(digest))) return true;
			}
		} catch (Exception e) {
			FileLog.warningWithException(TAG, "Unable to check signature", e);
		}
		return false;
	}

	/**
	 * Test purchases are consumed only by builds signed by the maker.
	 */
	public static boolean isSignatureTrusted(Context context) {
		return hasKnownSignature(context);
	}

	/**
	 * Billing only works for builds signed like the store's copy.
	 */
	public static boolean isSignatureCheckRequired(Context context) {
		return !hasKnownSignature(context);
	}

	/**
	 * Installs from a known store other than Google Play are not managed by Google's licensing.
	 */
	public static boolean allowsUnmanagedInstall(Context context) {
		final AppStoreLauncher.AppStore store = AppStoreLauncher.AppStore
				.fromInstaller(getInstallerPackageName(context));
		return store != null && store != AppStoreLauncher.AppStore.GOOGLE;
	}

	// Device

	/**
	 * @return a hash of the device's Android id, the same on every call
	 */
	public static synchronized String getHashedAndroidId(Context context) {
		if (hashedAndroidId == null) {
			final String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			hashedAndroidId = sha256(String.valueOf(androidId));
		}
		return hashedAndroidId;
	}

	private static String sha256(String text) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return TextHelper.toHexString(digest.digest(TextHelper.toUtf8Bytes(text)));
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	/**
	 * A hash of the map's entries in key order.
	 */
	public static String hashSortedMap(SortedMap<String, Object> map) {
		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sha256(sb.toString());
	}

	/**
	 * Parses a base64-encoded X.509 RSA public key.
	 */
	public static PublicKey parsePublicKey(String encodedPublicKey) {
		try {
			final byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid public key", e);
		}
	}

	public static boolean isOnline(Context context) {
		return isInternetAvailable(context);
	}

	public static boolean isInternetAvailable(Context context) {
		final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		if (cm == null) return false;
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getNetworkCountryIso(Context context) {
		final TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		if (tm == null) return null;
		final String iso = tm.getNetworkCountryIso();
		return TextHelper.isBlank(iso) ? null : iso;
	}

	public static String getNetworkOperatorInfo(Context context) {
		final TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		return tm == null ? null : tm.getNetworkOperatorName() + "/" + tm.getSimOperatorName();
	}

	/**
	 * The network's country, else the time zone, tells whether the device is in mainland China.
	 */
	public static ChinaStatus getChinaStatus(Context context) {
		if ("cn".equalsIgnoreCase(getNetworkCountryIso(context))) return ChinaStatus.CHINA_NETWORK;
		final String zone = TimeZone.getDefault().getID();
		if ("Asia/Shanghai".equals(zone) || "Asia/Urumqi".equals(zone)
				|| "Asia/Chongqing".equals(zone) || "Asia/Harbin".equals(zone)) {
			return ChinaStatus.CHINA_TIMEZONE;
		}
		return ChinaStatus.OUTSIDE_CHINA;
	}

	/**
	 * @return true where Google services are blocked without a VPN
	 */
	public static boolean isChinaVpnBlocking(Context context) {
		return getChinaStatus(context) != ChinaStatus.OUTSIDE_CHINA;
	}

	public static boolean isNoVpnProblemPlatform(Context context) {
		return !isChinaVpnBlocking(context);
	}

	public static boolean isVpnOfferAvailable(Context context) {
		return isChinaVpnBlocking(context);
	}

	public static boolean isLocalEdition(Context context) {
		return isChinaVpnBlocking(context);
	}

	/**
	 * Devices without Google Play (such as many sold in China) are special: they cannot buy
	 * through it.
	 */
	public static boolean isNotSpecialDevice(Context context) {
		return AppStoreLauncher.isVendingInstalled(context.getPackageManager());
	}

	/**
	 * Tries to reach Google in the background; runs the callback on the main thread if it cannot.
	 */
	public static void checkGoogleAccessible(final Runnable onInaccessible) {
		new Thread("googleCheck") {
			@Override
			public void run() {
				boolean accessible;
				try {
					final HttpURLConnection connection = (HttpURLConnection) new URL(
							"https://www.google.com/generate_204").openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					accessible = connection.getResponseCode() == 204;
					connection.disconnect();
				} catch (Exception e) {
					accessible = false;
				}
				if (!accessible) getMainHandler().post(onInaccessible);
			}
		}.start();
	}

	/**
	 * @return the version code of Google Play services on the device, or -1 if it is missing
	 */
	public static int getPlayServicesVersionCode(Context context) {
		final PackageInfo info = getPackageInfoOrNull(PLAY_SERVICES_PACKAGE,
				context.getPackageManager());
		return info == null ? -1 : info.versionCode;
	}

	public static int getLibraryCode(Context context) {
		return getPlayServicesVersionCode(context);
	}

	/**
	 * @return the Google Play services version the app was built with, or -1 if it has none
	 */
	public static int getPlayServicesApkVersionCode() {
		try {
			return Class.forName("com.google.android.gms.common.GoogleApiAvailability")
					.getField("GOOGLE_PLAY_SERVICES_VERSION_CODE").getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	private static String getSystemProperty(String name) {
		try {
			return (String) Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class).invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isMiui(Context context) {
		return !TextHelper.isBlank(getSystemProperty("ro.miui.ui.version.name"));
	}

	/**
	 * @return the MIUI major version, such as 12 for "V12", or -1 if unknown
	 */
	public static int getMajorVersion(Context context) {
		final String name = getSystemProperty("ro.miui.ui.version.name");
		if (TextHelper.isBlank(name)) return -1;
		try {
			return Integer.parseInt(name.replaceAll("\\D+", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static int getMiuiPackageCount(Context context) {
		int count = 0;
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			if (info.packageName.contains("miui")) count++;
		}
		return count;
	}

	public static boolean isChromeOs() {
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}

	public static String getCpuAbi() {
		return Build.SUPPORTED_ABIS.length == 0 ? null : Build.SUPPORTED_ABIS[0];
	}

	public static String getSupportedAbis() {
		return joinWithCommas(Arrays.asList(Build.SUPPORTED_ABIS));
	}

	public static boolean isPreviewSdk() {
		return Build.VERSION.PREVIEW_SDK_INT != 0;
	}

	public static boolean isDefaultLocaleEnglish() {
		return "en".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isSmallScreen(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
	}

	public static float getAnimatorDurationScale(Context context) {
		return Settings.Global.getFloat(context.getContentResolver(),
				Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
	}

	/**
	 * Reads a raw resource as UTF-8 text.
	 */
	public static String readRawResource(Context context, int resId) {
		return TextHelper.readStream(context.getResources().openRawResource(resId));
	}

	/**
	 * Reading the clipboard from the background, as it changes, stopped being allowed in
	 * Android 10.
	 */
	public static boolean supportsRealTimeMonitoring() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	public static Typeface createTypefaceFromFile(File file) {
		return Typeface.createFromFile(file);
	}

	/**
	 * The display name of a content uri, else its last path segment.
	 */
	public static String getFileNameFromUri(Uri uri, Context context) {
		try (Cursor cursor = context.getContentResolver().query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			FileLog.warningWithException(TAG, "Unable to query file name: " + uri, e);
		}
		return uri.getLastPathSegment();
	}

	// Keys. They are not part of this source (see ENCODED_KEY_2).

	/**
	 * The billing public key of this edition, or null when there is none.
	 */
	public static String getCurrentDataSourceName(Context context) {
		final AppEdition edition = AppEdition.fromContext(context);
		final String key = edition == null ? null : edition.getKey();
		return TextHelper.isBlank(key) ? null : key;
	}

	/**
	 * The licensing key of the pro edition, or null when there is none.
	 */
	public static String getEncodedKeyString() {
		final String key = AppEdition.HANPING_CHINESE_DICT_PRO.getKey();
		return TextHelper.isBlank(key) ? null : key;
	}

	// Time stamps

	private static String formatNow(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/**
	 * For file names: sorts in time order and has no '-'.
	 */
	public static String getFileTimestamp(boolean withMillis) {
		return formatNow(withMillis ? "yyyyMMddHHmmssSSS" : "yyyyMMddHHmmss");
	}

	public static String getDateStamp() {
		return formatNow("yyyyMMdd");
	}

	public static String getDateTimeStamp() {
		return formatNow("yyyy-MM-dd HH:mm:ss");
	}

	public static String getIsoTimestamp() {
		return formatNow("yyyyMMdd'T'HHmmss");
	}

	public static String getMinuteTimestamp() {
		return formatNow("yyyy-MM-dd HH:mm");
	}

	/**
	 * The time since the start as hours, minutes, seconds and milliseconds.
	 */
	public static String formatTimestampOffset(long startMillis) {
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - startMillis));
	}
}
