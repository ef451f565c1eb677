/*
 * Loads typefaces for Chinese text from three sources: a font resource named gukai in this app or,
 * from API 26, in an AppEdition package; a bundled asset; or a user-chosen font file. Static
 * helpers build FontProviders that chain GlyphCheckers, so each string resolves to the first
 * typeface that really defines it. Instances are kept per Language and load the configured font on
 * a Handler thread. startInit raises the initializing flag, and initTypeface clears it and
 * notifies waiters. waitForInit and applyTo wait on that same monitor up to a timeout. Some
 * failures reset the stored font name, so later loads use the platform font.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.content.res.ResourcesCompat;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ContextPrefsSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.PrefsSource;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.R;

import app.analytics.AnalyticsFacade;
import app.analytics.BaseApplication;
import app.core.ChinesePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FontLoader {

    private static final String TAG = "d";

    /**
     * Holds one loader per Language. It is read and filled only inside the synchronized
     * getOrCreateInstance.
     */
    private static final Map<Language, FontLoader> instances = new HashMap();

    /**
     * Maps resource ID's which have caused errors to the number of times the
     * errors have occurred
     */
    private static final SparseArray failedResourceIds =
            new SparseArray<>();

    /**
     * Holds typefaces loaded by name. Null results are stored too, and getCachedTypeface tests
     * containsKey rather than get, so a name that failed to load is not tried again.
     */
    private static final Map<Object, Typeface> typefaceCache = Collections
            .synchronizedMap(new HashMap<Object, Typeface>());

    private final Context context;

    /**
     * This is the shared handler given at creation. When it is null, startInit starts a new thread
     * for each load and initTypeface quits that thread afterwards.
     */
    private final Handler handler;

    /**
     * getOrCreateInstance replaces this in place when a different prefs object asks for the same
     * language.
     */
    private PrefsSource prefs;

    /**
     * Only initTypeface, disableCustomFont and reload write this field. getTypeface, waitForInit
     * and applyTo read it without holding the initializing monitor.
     */
    private Typeface typeface = null;

    /**
     * This is false when the configured name is "SYSTEM", and applyTo then leaves paints
     * untouched. initTypeface sets it to true whenever a typeface loads.
     */
    private boolean enabled;

    /**
     * Serves as both the busy flag and the monitor. startInit sets it, initTypeface clears it and
     * calls notifyAll, and waitForInit waits on it.
     */
    private AtomicBoolean initializing =
            new AtomicBoolean(false);

    private FontLoader(PrefsSource prefs, Context appContext, Handler handler) {
        this.handler = handler;
        this.prefs = prefs;
        this.context = appContext;
        enabled = !"SYSTEM".equals(prefs.getPrefsName());
    }

    /**
     * Maps a font name to a typeface: "SYSTEM" gives null for the platform font, "DEFAULT" the
     * gukai resource, "HANPING_OBSCURE" the bundled asset, and any other name is looked up as a
     * font file. A null result means the platform font is used, either by choice or because
     * loading gave nothing.
     */
    public static Typeface loadTypeface(final String name,
            final Context context) {
        if ("SYSTEM".equals(name)) {
            return null;
        } else if ("DEFAULT".equals(name)) {
            Typeface defaultTypeface = getDefaultTypeface(context);
            if (defaultTypeface == null) {
                FileLog.d(TAG, "Unable to get default typeface");
            }
            return defaultTypeface;
        } else if ("HANPING_OBSCURE".equals(name)) {
            return loadAssetTypeface("hanpingob.dat", context.getAssets());
        } else {
            return loadCustomTypeface(name, context);
        }
    }

    /**
     * resolve walks the checkers in order, skipping nulls, and returns the typeface of the first
     * one that reports DEFINED. If none does, the last non-null checker's status decides. FALLBACK
     * gives a reference holding null, meaning the system font. UNDEFINED gives a null return.
     * getTypeface reports the first checker's typeface, or null for an empty chain.
     */
    public static FontProvider createChainedProvider(
            final GlyphChecker... checkers) {
        return new FontProvider() {

            @Override
            public AtomicReference<Typeface> resolve(String text) {
                // Only the status of the last non-null checker survives the loop. For example,
                // with gukai reporting FALLBACK and obscure reporting UNDEFINED, the result is a
                // warning and a null return.
                GlyphDefiner.DefinitionStatus lastStatus = null;
                for (GlyphChecker checker : checkers) {
                    if (checker == null) {
                        continue;
                    }
                    GlyphDefiner.DefinitionStatus status = checker
                            .getStatus(text);
                    lastStatus = status;
                    if (status == GlyphDefiner.DefinitionStatus.DEFINED) {
                        if (checker != checkers[0]) {
                            FileLog.d(TAG,
                                    "Using non-primary (and non-system) typeface for: "
                                            + text);
                        }
                        // The result is wrapped so that a null inside can mean "use the system
                        // font", while a null return means nothing can show the text.
                        return new AtomicReference<>(checker.getTypeface());
                    }
                }
                // This is reached only when every checker is null or there are none, as with the
                // empty chain from forContext. The system paint's hasGlyph then chooses between
                // the system font and a null return.
                if (lastStatus == null) {
                    // if no status, check with default system font
                    GlyphChecker defaultChecker = GlyphCheckerCache
                            .getChecker(null);
                    if (defaultChecker.hasGlyph(text)) {
                        return new AtomicReference<Typeface>(null);
                    }
                } else if (lastStatus == GlyphDefiner.DefinitionStatus.FALLBACK) {
                    FileLog.d(TAG, "Using system typeface for: " + text);
                    return new AtomicReference<Typeface>(null);
                } else {
                    FileLog.w(TAG,
                            "Unavailable in system/hanpingob/gukai: " + text);
                }
                return null;
            }

            @Override
            public Typeface getTypeface() {
                return checkers.length == 0 ? null : checkers[0].getTypeface();
            }
        };
    }

    /**
     * Null typefaces, such as a missing gukai resource, are dropped. The first remaining typeface
     * becomes the primary one that getTypeface returns; if all are null the chain is empty.
     */
    public static FontProvider fromTypefaces(Typeface... typefaces) {
        List<GlyphChecker> list = new ArrayList<>();
        for (Typeface t : typefaces) {
            if (t == null) {
                continue;
            }
            GlyphChecker checker = GlyphCheckerCache.getChecker(t);
            list.add(checker);
        }
        return createChainedProvider(list.toArray(new GlyphChecker[list.size()]));
    }

    /**
     * The default typeface is looked up again on each call, whereas the obscure asset goes through
     * typefaceCache.
     */
    public static FontProvider forContext(Context context) {
        if (!ChinesePrefs.getInstance(context).isBundledFontsEnabled()) {
            return createChainedProvider();
        }
        Typeface defaultTypeface = getDefaultTypeface(context);
        Typeface obscureTypeface = getCachedTypeface("HANPING_OBSCURE", context);
        return fromTypefaces(defaultTypeface, obscureTypeface);
    }

    /**
     * This runs from initTypeface's background thread and from applyTo. It shows a toast, reports
     * the error, and clears both the loaded typeface and the stored font name.
     */
    private void disableCustomFont(Throwable t) {
        int msgResId = R.string.failure_using_font;
        Toaster.showResToast(context, msgResId);
        AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.FONT,
                "disable", t, prefs.getPrefsName());
        typeface = null;
        prefs.setPrefsName(null);
    }

    /**
     * Finds the gukai resource and then loads it. Below API 26 the resource can only come from
     * this app's own package and is loaded with ResourcesCompat. An ID that threw
     * NotFoundException is counted in failedResourceIds and skipped for the rest of the process.
     * From API 26, Resources.getFont loads it directly, possibly from another package's resources.
     * Returns null when no resource exists or the load failed.
     */
    private static Typeface getDefaultTypeface(Context context) {
        Pair<Resources, Integer> pair = findDefaultFontResource(context);
        if (pair == null) {
            return null;
        }

        long startTime = SystemClock.uptimeMillis();
        Typeface tf = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (failedResourceIds.get(pair.second) != null) {
                FileLog.i(TAG, "not retrying font because failed earlier: "
                        + pair.first.getResourcePackageName(pair.second) + ":"
                        + pair.second);
                return null;
            }
            try {
                tf = ResourcesCompat.getFont(context, pair.second);
            } catch (Resources.NotFoundException nfe) {
                long availableCacheSpace = FileUtils
                        .getAvailableSpace(context.getCacheDir());
                AnalyticsFacade.logStatsValue("fontNotFoundException",
                        availableCacheSpace);
                String eventName;
                // 52428800 bytes is 50 MiB. With less free cache space than that, the toast
                // suggests freeing storage.
                if (availableCacheSpace < 52428800L) {
                    eventName = "resourcesCompatGetFontLowStorageSpace";
                    Toaster.showToast(context,
                            "Unable to load font - consider freeing up some storage space");
                } else {
                    eventName = "resourcesCompatGetFont";
                    Toaster.showToast(context, "Unable to load font");
                }
                AnalyticsFacade.errorBuilder(eventName, nfe)
                        .prepare()
                        .putString("package", pair.first.getResourcePackageName(pair.second))
                        .putBoolean("movedToStorage",
                                AppUtils.isInstalledOnExternalStorage(context))
                        .putLong("availableCacheSpace", availableCacheSpace)
                        .putLong("availableExternalCacheSpace",
                                FileUtils.getAvailableSpace(context.getExternalCacheDir()))
                        .putLong("gpsVersion", AppUtils.getLibraryCode(context)).send();
                // Locked because this static method can run on several threads, and SparseArray
                // has no locking of its own.
                synchronized (failedResourceIds) {
                    Integer errCount = (Integer) failedResourceIds
                            .get(pair.second);
                    if (errCount == null) {
                        errCount = 0;
                    }
                    failedResourceIds.put(pair.second, errCount + 1);
                }
                return null;
            }
        } else {
            // Uses the Resources of the package that owns the ID, since the ID may belong to
            // another installed package.
            tf = pair.first.getFont(pair.second);
        }

        FileLog.d(
                TAG, "getDefaultTypefaceInternal() took: "
                        + (SystemClock.uptimeMillis() - startTime) + "ms"
        );
        return tf;
    }

    /**
     * Searches this app's package first. After that, and only from API 26, the search goes on when
     * this package is not a known AppEdition package and a BaseApplication exists. It then tries
     * the edition packages for the current language: YUE uses one package, and others try pro
     * before lite.
     */
    private static Pair<Resources, Integer> findDefaultFontResource(
            Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        Pair<Resources, Integer> pair = findFontResource(resources, packageName);
        if (pair != null) {
            return pair;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (AppEdition.isKnownPackage(packageName)) {
            return null;
        }

        BaseApplication app = BaseApplication.peekInstance();
        if (app == null) {
            return null;
        }

        Language lang = app.getSettings();
        if (lang == Language.YUE) {
            return findFontInPackages(context,
                    AppEdition.HANPING_CANTODICT_PRO.packageName);
        } else {
            return findFontInPackages(context,
                    AppEdition.HANPING_CHINESE_DICT_PRO.packageName,
                    AppEdition.HANPING_CHINESE_DICT_LITE.packageName);
        }
    }

    /**
     * Packages that are not installed are skipped, and the first one with a gukai font wins. For
     * example, with pro missing and lite present, lite's Resources and ID are returned.
     */
    private static Pair<Resources, Integer> findFontInPackages(Context context,
            String... packages) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        for (String packageName : packages) {
            Resources r;
            try {
                r = context.getPackageManager()
                        .getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            Pair<Resources, Integer> pair = findFontResource(r, packageName);
            if (pair != null) {
                FileLog.i(TAG, "using default typeface from: " + packageName);
                return pair;
            }
        }
        return null;
    }

    /**
     * getIdentifier returns 0 when the package has no font resource named gukai.
     */
    private static Pair<Resources, Integer> findFontResource(Resources r,
            String packageName) {
        @SuppressWarnings ("ResourceType")
        int resId = r.getIdentifier("gukai", "font", packageName);
        if (resId == 0) {
            return null;
        }
        return Pair.create(r, resId);
    }

    public static Typeface getObscureTypeface(Context context) {
        if (!ChinesePrefs.getInstance(context).isBundledFontsEnabled()) {
            return null;
        }
        return getCachedTypeface("HANPING_OBSCURE", context);
    }

    /**
     * An existing instance keeps the context and handler it was created with; only its prefs
     * reference is updated. The context is reduced to the application context before any instance
     * is built.
     */
    private synchronized static FontLoader getOrCreateInstance(
            PrefsSource prefs, Context context, Handler handler) {
        context = AppUtils.getApplicationContextSafe(context);
        Language key = prefs == null ? null : prefs.getLanguage().getLanguage();
        FontLoader instance = instances.get(key);
        if (instance == null) {
            instance = new FontLoader(prefs, context, handler);
            instances.put(key, instance);
        } else if (instance.prefs != prefs) {
            FileLog.w(TAG, "Updating reference to font prefs: " + prefs);
            instance.prefs = prefs;
        }
        return instance;
    }

    public synchronized static FontLoader getInstance(ContextPrefsSource prefs) {
        return getInstanceWithHandler(prefs, null);
    }

    private synchronized static FontLoader getInstanceWithHandler(
            ContextPrefsSource prefs, Handler handler) {
        return getOrCreateInstance(prefs, prefs.getContext(), handler);
    }

    /**
     * Prefers gukai when showDefaultFont is set and gukai loads. Otherwise returns the cached
     * obscure asset, or null when bundled fonts are turned off.
     */
    public static Typeface getTypefaceWithDefault(boolean showDefaultFont,
            Context context) {
        if (!ChinesePrefs.getInstance(context).isBundledFontsEnabled()) {
            return null;
        }
        if (showDefaultFont) {
            Typeface typeface = getDefaultTypeface(context);
            if (typeface != null) {
                return typeface;
            }
        }
        return getCachedTypeface("HANPING_OBSCURE", context);
    }

    /**
     * The containsKey fast path takes no explicit lock. Loading happens under the map's own lock,
     * so concurrent loads run one at a time.
     */
    private static Typeface getCachedTypeface(String name, Context context) {
        if (typefaceCache.containsKey(name)) {
            return typefaceCache.get(name);
        }
        synchronized (typefaceCache) {
            Typeface typeface = loadTypeface(name, context);
            typefaceCache.put(name, typeface);
            return typeface;
        }
    }

    public static boolean hasDefaultFont(Context context) {
        return findDefaultFontResource(context) != null;
    }

    /**
     * Runs on the handler thread for each task startInit posts. The finally block clears the flag
     * and wakes waiters even if loading threw, so they need not run out their full timeout. A
     * loader without a shared handler quits the looper of the thread startInit made, which ends
     * that thread after this single task.
     */
    private void initTypeface(Handler handler) {
        Typeface result = null;
        try {
            result = loadConfiguredTypeface();
        } catch (Exception e) {
            disableCustomFont(e);
        } finally {

            synchronized (initializing) {
                if (result != null) {
                    enabled = true;
                }
                typeface = result;
                initializing.set(false);
                initializing.notifyAll();
                if (this.handler == null) {
                    handler.getLooper().quit();
                }
            }

        }
    }

    /**
     * Logs and returns null when the asset is missing or cannot be read.
     */
    private static Typeface loadAssetTypeface(String filename,
            AssetManager assets) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(assets, filename);
            if (tf == null) {
                FileLog.d(TAG, "Typeface null for asset: " + filename);
            }
        } catch (Exception e) {
            FileLog.d(TAG, "Could not find typeface for asset: " + filename);
        }
        return tf;
    }

    /**
     * Called from initTypeface. A name whose file cannot be loaded resets the stored name to null.
     */
    private Typeface loadConfiguredTypeface() {
        String name = prefs.getPrefsName();

        if ("DEFAULT".equals(name)) {
            return getFallbackTypeface();
        } else if ("SYSTEM".equals(name)) {
            return null;
        }

        Typeface typeface = loadCustomTypeface(name, context);
        if (typeface == null) {
            prefs.setPrefsName(null);
        }
        return typeface;
    }

    /**
     * Times only the findFontFile lookup. A lookup taking 1000 ms or more sends a fontSlow
     * performance event recording whether the font's folder exists; that flag stays null if the
     * check threw. Any exception, including one from creating the typeface, is logged and gives
     * null.
     */
    private static Typeface loadCustomTypeface(String name, Context context) {
        try {
            long start = SystemClock.uptimeMillis();
            File file = StorageManager.getInstance(context)
                    .findFontFile(name, true);
            if (file != null && file.exists()) {
                long slowThresholdMs = 1000;
                long duration = SystemClock.uptimeMillis() - start;
                if (duration < slowThresholdMs) {
                    FileLog.d(TAG, "custom typeface: " + name + " (took "
                            + duration + "ms)");
                } else {
                    Boolean parentExist = null;
                    try {
                        File parent = file.getParentFile();
                        parentExist = parent == null ? false : parent.exists();
                    } catch (Exception e) {
                        FileLog.e(TAG, "fontsDirExistsError", e);
                    }
                    AnalyticsFacade
                            .performanceBuilder("fontSlow", duration)
                            .putBoolean("fontsDirExists", parentExist).putFile("fontFile", file)
                            .send();
                }
                return AppUtils.createTypefaceFromFile(file);
            } else {
                FileLog.w(TAG, "could not find file from filename: " + name);
                return null;
            }
        }
        catch (Exception e) {
            FileLog.w(TAG, "Unable to read custom font file: " + name, e);
            return null;
        }
    }

    /**
     * Runs at most one load at a time: initializing is checked and set under its monitor, so a
     * second caller sees the flag and returns. It also returns early when disabled, when the name
     * is "SYSTEM", or when a typeface is already loaded.
     */
    public void startInit() {
        if (!enabled) {
            return;
        }

        final String name = prefs.getPrefsName();

        if ("SYSTEM".equals(name)) {
            return;
        }

        synchronized (initializing) {
            if (initializing.get()) {
                FileLog.w(TAG, "already initializing!");
                return;
            } else if (typeface != null) {
                FileLog.i(TAG, "already initialised: " + name);
                return;
            }
            initializing.set(true);
        }

        // Without a shared handler, each load gets its own "customFont" thread, and initTypeface
        // quits that thread's looper when done.
        Handler h = handler;
        if (h == null) {
            HandlerThread handlerThread = new HandlerThread("customFont");
            handlerThread.start();
            h = new Handler(handlerThread.getLooper());
        }
        final Handler handler = h;

        h.post(new Runnable() {

            @Override
            public void run() {
                initTypeface(handler);
            }

        });
    }

    /**
     * Returns true only when a load is still running after the wait, which applyTo treats as a
     * timeout. It returns false at once if a typeface is loaded or no load is running. There is a
     * single wait, so an early wakeup ends it. A maxWaitMs of 0 would wait with no limit, but
     * applyTo passes only positive values.
     */
    public boolean waitForInit(long maxWaitMs) {
        if (typeface != null) {
            return false;
        }
        synchronized (initializing) {
            if (initializing.get()) {
                try {
                    initializing.wait(maxWaitMs);
                }
                catch (Exception e) {/* do nothing */}
            }
        }
        return initializing.get();
    }

    /**
     * Loads gukai. If gukai is missing while the stored name is "DEFAULT", the name is reset to
     * null.
     */
    public Typeface getFallbackTypeface() {
        Typeface fallbackTypeface = getDefaultTypeface(context);
        if (fallbackTypeface == null
                && "DEFAULT".equals(prefs.getPrefsName())) {
            FileLog.w(TAG, "...switching to system font instead");
            prefs.setPrefsName(null);
        }
        return fallbackTypeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Clears the typeface under the monitor so that startInit will load again, then recomputes
     * enabled from the stored name.
     */
    public void reload() {
        synchronized (initializing) {
            typeface = null;
        }
        enabled = !"SYSTEM".equals(prefs.getPrefsName());
        if (enabled) {
            FileLog.i(TAG, "Attempting to enable custom font");
            startInit();
        } else {
            FileLog.i(TAG, "Disabled custom font");

        }
    }

    /**
     * Returns false only when a wait was asked for and the load was still running when it ended;
     * the paint is then left unchanged. Otherwise the paint gets the current typeface, which may
     * be null for the platform font. With a timeout of 0 there is no wait, so a load that has just
     * started leaves the paint on null. A disabled loader returns true without touching the paint.
     */
    public boolean applyTo(TextPaint paintToApply, long initTypefaceTimeOutMs) {
        if (!enabled) {
            return true;
        }

        if (typeface == null) {
            startInit();
            if (initTypefaceTimeOutMs > 0
                    && waitForInit(initTypefaceTimeOutMs)) {
                FileLog.d(TAG, "custom font init timed out (waited: "
                        + initTypefaceTimeOutMs + "ms)");
                return false;
            }
        }

        if (paintToApply != null) {
            try {
                paintToApply.setTypeface(typeface);
            }
            catch (Throwable t) {
                disableCustomFont(t);
            }
        }
        return true;
    }

}
