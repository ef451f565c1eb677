/*
 * Loads a per-character stroke index from a bundled asset, reports for each code point whether its
 * strokes can be animated or are locked behind a paid tier, and reads and parses stroke records on
 * a background looper. getInstance builds the single shared index once from loadIndex, choosing
 * how many characters stay unlocked from the edition or the promo flag. requestStrokes answers
 * from an LRU cache or queues a message for LoaderHandler, which reads the record with
 * readStrokes, caches it and calls the listener back on the main thread. The static helpers store
 * hint and promo preferences and show unlock toasts, snackbars and dialogs.
 */
package app.stroke;

import app.analytics.BaseApplication;
import app.core.ChinesePrefs.HanziType;
import app.dict.words.CharInfo;
import app.dict.words.Segment;
import app.dict.words.Variant;
import app.dict.words.VariantVisitor;
import app.dict.words.WordOps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.IndexTables;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.word.zh.stroke.ZhStrokePlugin;
import com.lannora.lib.common.R;
import com.google.android.material.snackbar.Snackbar;

import billing.iab.BillingHelperBase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Index of the stroke data stored in the assets, used to load the strokes to animate
 *
 */
public class StrokeIndex {

  /**
   * Callback for requestStrokes; it may be invoked synchronously on the caller's thread when the
   * answer is cached or locked, otherwise on the main thread.
   */
  public static abstract interface StrokeListener {
    /**
     * @param data
     *        the loaded stroke data, or null if no strokes could be loaded for the given code point
     */
    void onLoaded(int codepoint, final StrokeData data);
  }

  /**
   * Result of getAvailability: AVAILABLE can be animated now, UNSUPPORTED has no index entry, and
   * the rest are locked states that differ in what unlocks them.
   */
  public static enum StrokeAvailability {
    AVAILABLE, UNLOCKABLE,

    /**
     * means that the character is locked here, but is included in the base set of the Pro
     * edition
     */
    PRO_BASE, PRO_UNLOCKABLE,

    UNSUPPORTED;

    /**
     * True for the three locked states, false for AVAILABLE and UNSUPPORTED.
     */
    public boolean isUnlockable() {
      return this == UNLOCKABLE || this == PRO_BASE
          || this == PRO_UNLOCKABLE;
    }
  }

  static final String TAG = "i";

  public static final String indexAssetName = ZhStrokePlugin.STROKE.resolvePath("strokes.dat");

  public static boolean strokesEnabled = true;

  /**
   * Single shared index, created lazily by getInstance under the class lock.
   */
  private static volatile StrokeIndex instance = null;

  /**
   * Set after the first load attempt whether it succeeded or not, so getInstance never tries a
   * second time.
   */
  private static volatile boolean instanceLoadFailed = false;

  /** when true, all strokes should be available */
  private static boolean promoDisabled;

  private final AssetManager assets;

  /**
   * Maps each indexed code point to {absolute byte offset in the asset, record length}, or to null
   * when the index lists the character with a zero length.
   */
  private final SparseArray offsets;

  /**
   * Code points that stay unlocked; null means nothing is locked. It is cleared by disablePromo,
   * and getInstance passes null when an add-on licence is available.
   */
  private Set knownChars;

  /**
   * Code points shown as PRO_BASE when locked; null when the edition's limit already covers the
   * base level.
   */
  private Set proBaseChars;

  /**
   * Parsed StrokeData keyed by code point, holding up to 100 entries; the loader thread and
   * callers share it, so every access locks on it.
   */
  private final LinkedHashMap cache = AppUtils.createLruCache(100);

  /**
   * Handler for the background loader looper; messages with what 1 carry a code point and a
   * listener.
   */
  private final Handler handler;

  /**
   * A stored value of -1 means the hint was never shown; setUserKnowsLongPress(true) stores
   * Long.MAX_VALUE, which passes this check permanently.
   */
  public static boolean userKnowsLongPressAnimate(Context context) {
    long earliest = AppPreferences.getInstance(context).getLong("userKnowsLongPressAnimateTimeMillis", -1);
    // the hint counts as known only if it was shown within the past week
    return earliest >= 0 && earliest >= System.currentTimeMillis() - 7 * DateUtils.DAY_IN_MILLIS;
  }

  private StrokeIndex(SparseArray offsets, Set knownChars, Set proBaseChars,
      AssetManager assets) {
    super();
    this.assets = assets;
    this.offsets = offsets;
    this.knownChars = knownChars;
    this.proBaseChars = proBaseChars;
    this.handler = new LoaderHandler();
  }

  /**
   * Reads one stroke record by opening the asset afresh, skipping to the record's absolute offset
   * and filling a buffer of exactly its length. It returns null for unindexed code points,
   * zero-length entries or a negative skip or read result, and wraps IOException in
   * IllegalStateException.
   */
  private StrokeData readStrokes(final int codepoint) {
    int[] offsetAndLength = (int[]) this.offsets.get(codepoint);
    if (offsetAndLength == null) {
      return null;
    }
    InputStream in = null;
    StrokeData data;
    try {
      int offset = offsetAndLength[0];
      int length = offsetAndLength[1];
      final byte[] bytes = new byte[length];
      try {
        in = this.assets.open(indexAssetName, AssetManager.ACCESS_RANDOM);
        // skip may move fewer bytes than asked, so it is repeated until the whole offset is
        // consumed.
        int bytesToSkip = offset;
        while (bytesToSkip > 0) {
          long skipped = in.skip(bytesToSkip);
          if (skipped < 0) {
            AppLog.warning(TAG, "skip returned negative value for: "
                + TextHelper.codePointToString(codepoint));
            return null;
          }
          bytesToSkip -= skipped;
        }
        // read may return a partial block; each pass appends at length minus what is still
        // missing.
        int bytesLeftToRead = length;
        while (bytesLeftToRead > 0) {
          int alreadyRead = length - bytesLeftToRead;
          int bytesRead = in.read(bytes, alreadyRead, bytesLeftToRead);
          if (bytesRead < 0) {
            AppLog.warning(TAG, "read returned negative value for: "
                + TextHelper.codePointToString(codepoint));
            return null;
          }
          bytesLeftToRead -= bytesRead;
        }
        data = StrokeData.parse(codepoint, bytes);
      } catch (final IOException ioe) {
        throw new IllegalStateException(ioe);
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (final IOException ioe2) {
          // ignore
        }
      }
    }
    return data;
  }

  /**
   * Double-checked creation: only the first caller inside the lock loads the index, and later
   * calls return the stored instance, which stays null if loading failed or the asset is absent.
   */
  public static StrokeIndex getInstance(Context context) {
    if (instance == null && !instanceLoadFailed) {
      synchronized (StrokeIndex.class) {
        if (instance == null && !instanceLoadFailed) {
          try {
            long startTs = SystemClock.uptimeMillis();
            int limit;
            // A negative limit makes loadIndex track no characters, so nothing is locked;
            // otherwise Pro editions unlock the base level and every other edition the free level.
            if (promoDisabled) {
              limit = -1;
            } else {
              AppEdition edition = AppEdition.fromContext(context);
              limit = edition == AppEdition.HANPING_CHINESE_DICT_PRO
                  || edition == AppEdition.HANPING_CANTODICT_PRO
                      ? LicenseInfo.Level.BASE.getLevel()
                      : LicenseInfo.Level.FREE.getLevel();
            }
            IndexTables tables = loadIndex(limit, context);
            if (tables != null) {
              LicenseInfo addOns = LicenseInfo.current();
              AppLog.debug(TAG, "creating stroke index took: "
                  + (SystemClock.uptimeMillis() - startTs));
              // When an add-on licence is available, knownChars is passed as null so that no
              // character is locked.
              instance = new StrokeIndex((SparseArray) tables.offsets, addOns != null && addOns.isAvailable()
                  ? null : (Set) tables.knownChars, (Set) tables.proBaseChars, context.getAssets());
            }
          } catch (Throwable t) {
            AppLog.warningWithException(TAG, "Failed to instantiate stroke plugin", t);
          } finally {
            instanceLoadFailed = true;
          }
        }
      }
    }
    return instance;
  }

  /**
   * UNLOCKABLE gets the add-on text; the Pro states join a partial or full Pro text with a line
   * giving the base level and the extra count the extended level adds, separated by a space for
   * one-line toasts or a blank line for dialogs.
   */
  private static String getUnlockMessage(StrokeAvailability availability, boolean oneLine,
      Context context) {
    final String message;
    int baseAddOnLevel = LicenseInfo.Level.BASE.getLevel();
    int extendedAddOnLevel = LicenseInfo.Level.EXTENDED.getLevel() - baseAddOnLevel;
    if (availability == StrokeAvailability.UNLOCKABLE) {
      message = context.getString(R.string.stroke_add_on_unlocker);
    } else {
      int basicMessageId =
          availability == StrokeAvailability.PRO_BASE ? R.string.stroke_pro_partial_text_2
              : R.string.stroke_pro_unlock_text_2;
      message = context.getString(basicMessageId) + (oneLine ? " " : "\n\n")
          + context.getString(R.string.stroke_pro_unlock_text_3, baseAddOnLevel, extendedAddOnLevel);
    }
    return message;
  }

  /**
   * Locked means promo is on, a known-character set exists and it lacks this code point; a null
   * set locks nothing.
   */
  private boolean isLocked(int codepoint) {
    if (promoDisabled) {
      return false;
    }
    Set chars = knownChars;
    return chars != null && !chars.contains(codepoint);
  }

  private static Boolean packageFlag = null;

  public static boolean isPromoIconEnabled(Context context) {
    return AppPreferences.getInstance(context).getBoolean("strokeAddOnPromoIconEnabled", true);
  }

  /**
   * Computes the package check once and keeps the answer for the life of the process.
   */
  public static boolean isPackageFlagged(Context context) {
    if (packageFlag == null) {
      synchronized (StrokeIndex.class) {
        if (packageFlag == null) {
          packageFlag = AppEdition.isKnownPackage(context.getPackageName());
        }
      }
    }
    return packageFlag;
  }

  /**
   * Runs on its own high-priority looper so asset reads and parsing stay off the main thread;
   * results are posted back through the main handler.
   */
  private final class LoaderHandler extends Handler {

    private LoaderHandler() {
      super(AppUtils.createLooper("strokes"));
      // run the loader thread at maximum priority
      getLooper().getThread().setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void handleMessage(Message msg) {
      // Only what 1, as sent by requestStrokes, is handled.
      if (msg.what != 1) {
        AppLog.warning(TAG, "Nothing known about message type: " + msg.what);
        return;
      }
      int codepoint = msg.arg1;
      final StrokeListener listener = (StrokeListener) msg.obj;
      if (listener == null) {
        AppLog.info(TAG, "not proceeding with reading strokes, because no listener: "
            + TextHelper.codePointToString(codepoint));
        return;
      }

      // The cache is checked again because an earlier queued request for the same code point may
      // already have filled it.
      StrokeData strokes;
      synchronized (StrokeIndex.this.cache) {
        strokes = (StrokeData) StrokeIndex.this.cache.get(codepoint);
      }
      if (strokes == null) {
        strokes = StrokeIndex.this.readStrokes(codepoint);
        if (strokes != null) {
          synchronized (StrokeIndex.this.cache) {
            StrokeIndex.this.cache.put(codepoint, strokes);
          }
        }
      } else {
        AppLog.info(TAG, "informing listener with strokes from cache: "
            + TextHelper.codePointToString(codepoint));
      }

      // capture as final var so can be used as is in lambda below
      final StrokeData finalStrokes = strokes;
      // Delivery is always on the main thread, and a null result is delivered too, so the listener
      // learns that nothing could be loaded.
      AppUtils.getMainHandler().post(() -> deliver(listener, codepoint, finalStrokes));
    }

    private void deliver(StrokeListener listener, int codepoint, StrokeData strokes) {
      listener.onLoaded(codepoint, strokes);
    }
  }

  /**
   * @param limit
   *        maximum number of characters with strokes to treat as unlocked. If < 0, no characters
   *        are tracked and none are locked
   */
  private static IndexTables loadIndex(int limit, Context context) throws IOException {
    InputStream in = null;
    try {
      try {
        int bufferSize = 16 * 1024;
        in = new BufferedInputStream(
            context.getAssets().open(indexAssetName, AssetManager.ACCESS_STREAMING), bufferSize);
      } catch (IOException ioe) {
        AppLog.debug(TAG, "no stroke plugin in assets");
        return null;
      }
      // The Pro base set is tracked only when the caller's limit is below the base level, for
      // example in the free edition.
      int proBaseLimit = LicenseInfo.Level.BASE.getLevel();
      Set<Integer> knownChars = limit < 0 ? null : new HashSet<Integer>();
      Set<Integer> proBaseChars =
          limit < 0 ? null : (proBaseLimit <= limit ? null : new HashSet<Integer>());

      SparseArray<int[]> offsets = new SparseArray<int[]>();

      /*
       * the actual stroke data is laid out after byte number: (number of records) * (four bytes per
       * character) + 2 leading bytes
       */
      int totalBytesRead;
      int entryStartIndex = 0;

      // first read the number of entries; encoded using little-endian
      int lowByte = in.read();
      int highByte = in.read();
      if (lowByte < 0 || highByte < 0)
        throw new IllegalStateException("Could not read hanzi count from start of index");
      // The count is a 16-bit little-endian value; each entry then takes four bytes, so 3 entries
      // give a 12-byte table and stroke data starting at byte 14.
      int totalEntries = lowByte | (highByte << 8);
      totalBytesRead = totalEntries * 4;

      /*
       * this is used to track where the stroke string (of varying possible content-length) is
       * stored
       */
      int strokeDataOffsetTracker = totalBytesRead + 2;

      // The whole entry table is buffered and parsed as it arrives, so entries are handled as soon
      // as their four bytes are present.
      final byte[] inputBuffer = new byte[totalBytesRead];

      // read the index in blocks of bytes
      int inputBufferBytesRead = 0;
      while (inputBufferBytesRead < totalBytesRead) {
        int addBytes = in.read(inputBuffer, inputBufferBytesRead,
            totalBytesRead - inputBufferBytesRead);
        // On early end of stream the loop stops and the size check below throws.
        if (addBytes < 0)
          break;
        inputBufferBytesRead += addBytes;

        // parse every complete four-byte entry read so far
        while (entryStartIndex + 4 <= inputBufferBytesRead) {
          int nextEntryStartIndex = entryStartIndex + 4;

          // Each entry holds a 16-bit little-endian code point followed by a 16-bit little-endian
          // record length, so only code points up to 0xFFFF fit.
          int codePoint = ((inputBuffer[entryStartIndex + 1] & 0xff) << 8)
              | (inputBuffer[entryStartIndex] & 0xff);
          // then follows the length of the stroke data
          int stroke8Offset = ((inputBuffer[entryStartIndex + 3] & 0xff) << 8)
              | (inputBuffer[entryStartIndex + 2] & 0xff);
          // A zero length leaves the character indexed but without data, which getAvailability
          // reports as a Pro state when locked.
          if (stroke8Offset <= 0) {
            offsets.put(codePoint, null);
          } else {
            // Records sit back to back in entry order: if data starts at 14 and the first record
            // is 120 bytes, it maps to {14, 120} and the next starts at 134.
            offsets.put(codePoint, new int[] { strokeDataOffsetTracker, stroke8Offset });
            strokeDataOffsetTracker += stroke8Offset;
            // The first limit characters with data, in file order, become the unlocked set.
            if (knownChars != null && knownChars.size() < limit) {
              knownChars.add(codePoint);
            }
          }
          // The first base-level entries, whether or not they have data, form the Pro base set.
          if (proBaseChars != null && proBaseChars.size() < proBaseLimit) {
            proBaseChars.add(codePoint);
          }
          entryStartIndex = nextEntryStartIndex;
        }
      }

      if (inputBufferBytesRead < totalBytesRead) {
        throw new IllegalStateException("totalBytesRead: " + inputBufferBytesRead
            + " but index expected to have: " + totalBytesRead);
      }

      return IndexTables.create(offsets, knownChars, proBaseChars);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (final IOException ioe2) {
          AppLog.warning(TAG, "ignoring exception on close()");
        }
      }
    }
  }

  public static void setPromoIconEnabled(final boolean promoIconEnabled, Context context) {
    AppPreferences prefs = AppPreferences.getInstance(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("strokeAddOnPromoIconEnabled", promoIconEnabled);
    editor.apply();
  }

  /**
   * Storing the current time marks the hint as shown for one week; true stores Long.MAX_VALUE so
   * it counts as known for good. An unchanged value skips the write.
   */
  public static void setUserKnowsLongPress(final boolean userKnowsLongPress, Context context) {
    AppPreferences prefs = AppPreferences.getInstance(context);
    long newValue =
        userKnowsLongPress ? Long.MAX_VALUE : System.currentTimeMillis();
    if (prefs.getLong("userKnowsLongPressAnimateTimeMillis", -1) == newValue) {
      return;
    }
    AppLog.debug(TAG, "Setting that user knows about long-press animate: "
        + userKnowsLongPress);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("userKnowsLongPressAnimateTimeMillis",  newValue);
    editor.apply();
  }

  /**
   * Without an activity a long toast is shown; with one, nothing is shown unless the store
   * launcher reports the expected store.
   */
  public static void showUnlockSnackbar(StrokeAvailability availability,
      Context context) {
    Activity activity = AppUtils.getActivity(context);
    if (activity == null) {
      Toaster.showToastWithDuration(context, getUnlockMessage(availability, true, context),
          Toast.LENGTH_LONG);
      return;
    }
    AppStoreLauncher launcher = AppStoreLauncher.getInstance(context);
    if (launcher == null || launcher.store != AppStoreLauncher.AppStore.GOOGLE) {
      return;
    }
    View parentView = activity.findViewById(R.id.snackbar_parent);
    // Pro states get an upgrade action that starts the Pro purchase; other states need an add-on
    // licence and the application's billing executor, and silently show nothing if either is
    // missing.
    switch (availability) {
      case PRO_UNLOCKABLE:
      case PRO_BASE:
        AnnouncementHelper.showSnackbarOnView(parentView,
            getUnlockMessage(availability, true, context),
            Snackbar.LENGTH_LONG, R.string.upgrade, v -> onSnackbarAction(activity, v));
        break;

      default:
        LicenseInfo addOns = LicenseInfo.current();
        if (addOns == null) {
          AppLog.warning(TAG,
              "Extended add-on not available so don't bother showing snackbar");
          return;
        }
        BaseApplication app = BaseApplication.peekInstance();
        BillingHelperBase billing = app == null ? null : app.getExecutor();
        if (billing == null) {
          AppLog.warning(TAG, "billing not available so don't bother showing snackbar");
          return;
        }

        addOns.showPurchaseSnackbar(parentView, billing,
            context.getString(R.string.stroke_add_on_unlocker), activity);
    }
  }

  private static void onSnackbarAction(final Activity activity, View v) {
    AppEdition.HANPING_CHINESE_DICT_PRO.launchPurchase(false, activity);
  }

  /**
   * Shown only for the expected store; upgraded selects the partial Pro text, otherwise the full
   * unlock text.
   */
  public static void showUpgradeDialog(boolean upgraded, Activity activity) {
    AppStoreLauncher launcher = AppStoreLauncher.getInstance(activity);
    if (launcher == null || launcher.store != AppStoreLauncher.AppStore.GOOGLE) {
      return;
    }

    final AppEdition pro = AppEdition.HANPING_CHINESE_DICT_PRO;

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
    alertBuilder.setTitle(pro.shortNameResId);
    alertBuilder.setIcon(pro.iconResId);
    String message = getUnlockMessage(
        upgraded ? StrokeAvailability.PRO_BASE
            : StrokeAvailability.PRO_UNLOCKABLE,
        false, activity);
    alertBuilder.setMessage(message);
    alertBuilder.setPositiveButton(R.string.buy, (dialog, which) -> onUpgradeClick(pro, activity, dialog, which));
    alertBuilder.setNeutralButton(android.R.string.cancel, null);
    alertBuilder.show();
  }

  private static void onUpgradeClick(AppEdition pro, final Activity activity,
      final DialogInterface dialog, int which) {
    pro.launchPurchase(false, activity);
  }

  /** disables promotion of Pro features, so that all strokes are available */
  public static void disablePromo() {
    // isLocked also checks the flag, and clearing knownChars on an existing instance covers
    // characters checked after the flag was read.
    promoDisabled = true;
    synchronized (StrokeIndex.class) {
      if (instance != null) {
        instance.knownChars = null;
      }
    }
  }

  /**
   * Each variant returns false when it is shown only in the other script and that script's first
   * character is not AVAILABLE; segment.visit combines these answers.
   */
  public boolean canAnimate(final Segment segment, final HanziType hanziType) {
    return segment.visit(new VariantVisitor() {
      @Override
      public boolean onVariant(int i, Variant variant) {
        if (variant.isSimplifiedOnly() && (hanziType.isTraditional() || hanziType.isDualScript())) {
          if (getAvailability(variant.getSimplified().codePointAt(0)) != StrokeAvailability.AVAILABLE) {
            return false;
          }
        }
        if (variant.isTraditionalOnly() && (!hanziType.isTraditional() || hanziType.isDualScript())) {
          if (getAvailability(variant.getTraditional().codePointAt(0)) != StrokeAvailability.AVAILABLE) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /**
   * A cached record counts as available even if locked, and the lock check comes before the
   * null-entry check, so an unlocked zero-length entry still reports AVAILABLE.
   */
  public StrokeAvailability getAvailability(int codepoint) {
    synchronized (cache)  {
      if (cache.get(codepoint) != null) {
        return StrokeAvailability.AVAILABLE;
      }
    }
    if (offsets.indexOfKey(codepoint) < 0) {
      return StrokeAvailability.UNSUPPORTED;
    }
    if (!isLocked(codepoint)) {
      return StrokeAvailability.AVAILABLE;
    }
    // Locked entries without data are Pro-only: PRO_BASE when in the base set, otherwise
    // PRO_UNLOCKABLE; locked entries with data are UNLOCKABLE.
    if (offsets.get(codepoint) == null) {
      if (proBaseChars != null && proBaseChars.contains(codepoint)) {
        return StrokeAvailability.PRO_BASE;
      } else {
        return StrokeAvailability.PRO_UNLOCKABLE;
      }
    } else {
      return StrokeAvailability.UNLOCKABLE;
    }
  }

  /**
   * Returns the availability and chosen code point, or null when the variant has no
   * single-character info or the character is unsupported.
   */
  public Pair getAvailabilityPair(Variant variant, boolean simplified) {
    CharInfo charInfo = WordOps.asCodePointSyllable(variant);
    if (charInfo == null) {
      return null;
    }
    int codepoint = simplified ? charInfo.getSimplifiedCodePoint() : charInfo.getTraditionalCodePoint();
    StrokeAvailability availability = getAvailability(codepoint);
    if (availability == StrokeAvailability.UNSUPPORTED) {
      return null;
    }
    return Pair.create(availability, codepoint);
  }

  /**
   * A cached hit or a locked character answers the listener at once on this thread; otherwise the
   * request is queued, and repeated requests for one code point queue separate messages.
   */
  public void requestStrokes(int codepoint, StrokeListener listener) {
    StrokeData strokes;
    synchronized (cache) {
      strokes = (StrokeData) cache.get(codepoint);
    }
    if (strokes != null) {
      listener.onLoaded(codepoint, strokes);
      return;
    }
    if (isLocked(codepoint)) {
      listener.onLoaded(codepoint, null);
      return;
    }
    Message message =
        this.handler.obtainMessage(1, codepoint, 0, listener);
    this.handler.sendMessage(message);
  }

  /**
   * Removes only queued messages for this listener; a load already running still delivers.
   */
  public void cancelRequest(StrokeListener listener) {
    this.handler.removeMessages(1, listener);
  }

  /**
   * Hints only for multi-character segments that can be animated, outside the Lite edition, and at
   * most once a week, since showing it stores the current time; any exception is logged and counts
   * as not shown.
   */
  public boolean showLongPressHint(Segment segment, HanziType hanziType, Context context) {
    if (segment == null) {
      return false;
    }
    if (segment.length() <= 1) {
      return false;
    }
    if (userKnowsLongPressAnimate(context)) {
      return false;
    }
    if (AppEdition.fromContext(context) == AppEdition.HANPING_CHINESE_DICT_LITE) {
      return false;
    }
    try {
      if (!canAnimate(segment, hanziType)) {
        return false;
      }
      AppLog.debug(TAG, "Showing long-press animate hint for: " + segment);
      setUserKnowsLongPress(false, context);
      Toaster.showToast(context, "Long-tap a character to animate");
    } catch (Exception e) {
      AppLog.logException(TAG, "", e);
      return false;
    }
    return true;
  }
}
