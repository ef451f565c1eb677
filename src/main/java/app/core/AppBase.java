/*
 * Serves as the application object that the rest of the code reaches through static accessors,
 * holding app-wide services. It gates paid features by edition and purchased SKUs, builds audio
 * players from installed audio plugins and listens for new installs, and lazily creates shared
 * databases and panels with double-checked locking on volatile fields. Subclasses supply
 * edition-specific pieces through abstract factory methods. Clipboard handling keeps the last seen
 * clipboard text URL-encoded in preferences so only new text is offered, and billing SKU lists can
 * gain a SKU owned by a paired installed edition.
 */
package app.core;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsTracker;
import app.analytics.BaseApplication;
import app.analytics.FirebaseAnalyticsTracker;
import app.dict.DictInstallReceiver;
import app.plugin.AddOn;
import app.plugin.Plugin;
import app.plugin.PluginManifest;
import app.search.AnkiCollection;
import app.search.SearchLang;
import app.tags.TagManager;
import billing.iab.BillingHelperBase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import examples.ExampleDb;

import app.stroke.LicenseInfo;
import tts.TtsManager;
import tts.ZhAudioSource;
import galnorel.radicals.RadicalsDatabase;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.lannora.dictroid.audio.PluginAudioProvider;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.framework.MarkerInterface;
import com.lannora.dictroid.framework.TextFormatter;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.lang.zh.galnorel.GalnorelPlugin;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.word.zh.stroke.ZhStrokePlugin;
import com.brisavik.soundboard.SoundboardPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base application class.
 */

public abstract class AppBase extends BaseApplication {
    /**
     * Log tag passed to every FileLog call in this class.
     */
    private static final String TAG12 = "g";

    private volatile RadicalsDatabase cacheStore;
    private volatile ExampleDb vocabIndex;
    private TextFormatter framework;
    /**
     * Set once checkAccess has shown the rating prompt and never reset, so later denied calls fall
     * through to the toast instead.
     */
    private boolean promptShown = false;
    private volatile SoundboardPanel soundboard = null;
    /**
     * Receiver registered by the last loadPlugins call, if any; kept so the next call can
     * unregister it before possibly registering a new one.
     */
    private BroadcastReceiver pluginReceiver;

    public abstract PluginDictionary getEdition();

    public abstract CoreVocabPlugin getCoreVocab();

    public abstract AppEdition getProductType();

    public abstract Dictionary getSettingsStore();

    public abstract Language getDictionaryStore();

    /**
     * Grants access when no application instance exists yet; otherwise defers to checkAccess.
     */
    public static boolean checkFeatureAccess(int messageResId, Activity
            activity) {
        AppBase appInst = instance();
        return appInst == null || appInst.checkAccess(messageResId, activity);
    }

    public static boolean checkAccessDefault(Activity activity) {
        // A zero resource id makes checkAccess choose its default message by edition.
        return checkFeatureAccess(0, activity);
    }

    /**
     * @param activity     activity used to show the prompt, or null if not
     *                     in an activity
     * @param messageResId string resource id to show if access not granted
     * @return true if use is allowed, false otherwise
     */
    public boolean checkAccess(int messageResId, Activity activity) {
        //the prompt is shown at most once per process
        boolean isPro = AppEdition.isProApp(this);

        // Pro editions pass only when the rate prompter is enabled; the first denied call that has
        // an activity shows the prompt instead of a toast and returns false.
        if (isPro) {
            if (RatePrompter.getInstance(this).isEnabled()) {
                return true;
            } else if (activity != null && !promptShown) {
                promptShown = true;
                RatePrompter.showDefault(activity);
                return false;
            }
        }

        // Zero or negative ids are replaced by one of two fixed string resources, chosen by
        // whether the app is pro.
        if (messageResId <= 0) {
            messageResId = isPro ? 2131952108 : 2131952329;
        }

        // Every denial that does not show the prompt ends in a long toast at the top of the
        // screen.
        Toaster.showToastWithGravity(this,
                getString(messageResId), Toast.LENGTH_LONG,
                Gravity.TOP);

        return false;
    }

    /**
     * The second constructor flag is true only for the EXTENDED level. Availability is resolved on
     * each call through isPluginAvailable on the running application, so it throws
     * IllegalStateException if no instance exists.
     */
    protected static LicenseInfo createLanguageOption(final LicenseInfo.Level level) {
        return new LicenseInfo(level, level == LicenseInfo.Level.EXTENDED) {
            @Override
            public boolean isAvailable() {
                return AppBase.getInstance().isPluginAvailable
                        (this);
            }

            @Override
            public String getLevelProductId() {
                return level.getProductId();
            }
        };
    }

    /**
     * Free add-ons are always available. Paid ones need a billing helper, taken from the current
     * AppContext or, when there is none, built from the edition's license; they are available only
     * if that helper holds the add-on's product id. A missing edition or helper means unavailable.
     */
    public boolean isPluginAvailable(AddOn addOn) {
        if (!addOn.isPaidAddOn()) {
            return true;
        }

        AppContext appContext = AppContext.getCurrent();
        BillingHelperBase dictMgr;
        if (appContext == null) {
            FileLog.info(TAG12, "appContext null so creating iab helper");
            final AppEdition appEdition = AppEdition
                    .fromContext(this);
            dictMgr = appEdition == null ? null : appEdition.getLicense(this);
        } else {
            dictMgr = appContext.getDictManagerInstance();
        }
        if (dictMgr == null) {
            return false;
        }

        return dictMgr.containsSku(addOn.getProductId());
    }

    /**
     * Collects usable audio plugins and wraps them in a TTS player. Unavailable sources are
     * skipped; sources not yet installed get an install started, with the activity or this
     * application when activity is null, and are left out of this player, to be handed to it later
     * through the install broadcast.
     */
    public TtsManager loadPlugins(Activity activity) {
        Collection<ZhAudioSource> audioSrcs =
                AddOn.listByType
                        (ZhAudioSource.class);

        StorageManager storageManager = StorageManager.getInstance(this);

        List<ZhAudioPlugin>
                plugins = new ArrayList<>();
        //setup each plugin
        boolean pluginInstalled = false;
        for (ZhAudioSource audioSource : audioSrcs) {
            //check option selected
            if (!isPluginAvailable(audioSource)) {
                continue;
            }
            //check installed
            if (!audioSource.isInstalled(storageManager)) {
                //install plugin
                InstallService.installPluginRef
                        (audioSource, false, activity != null ?
                                activity : this);
                pluginInstalled = true;
                continue;
            }
            // A source that reports itself installed can still yield no plugin; that case is
            // logged and skipped.
            ZhAudioPlugin plugin = audioSource.getPlugin();
            if (plugin == null) {
                FileLog.warning(TAG12, "plugin null");
            } else {
                plugins.add(plugin);
            }
        }

        TtsManager player = createPlayer(plugins);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Unregistering the previous receiver first keeps at most one registered, so an older
        // player stops receiving install notices.
        if (pluginReceiver != null) {
            broadcaster.unregisterReceiver(pluginReceiver);
            pluginReceiver = null;
        }
        //register plugin installed intent
        if (pluginInstalled) {
            //enable newly installed plugins
            IntentFilter filter = new IntentFilter(
                    "com.brisavik.ACTION_INSTALLED");
            filter.addDataScheme("hanping");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    FileLog.info(TAG12, "received broadcast intent: " + intent
                            .getAction());

                    Uri uri = intent.getData();
                    if (uri == null) {
                        FileLog.warning(TAG12, "Intent data not set: " +
                                intent);
                        return;
                    }

                    Plugin plugin = Plugin.forUri(uri);
                    if (!(plugin instanceof ZhAudioPlugin)) {
                        //not an audio plugin
                        return;
                    }

                    ZhAudioPlugin audioPlugin = (ZhAudioPlugin) plugin;
                    try {
                        // An IllegalStateException from the player is reported as an analytics
                        // error rather than escaping the receiver.
                        player.onPluginInstalled(audioPlugin);
                    } catch ( IllegalStateException e) {
                        AnalyticsFacade.
                                errorBuilder("notifyPluginInstalled", e).build()
                                .send();
                    }
                }
            };
            broadcaster.registerReceiver(receiver, filter);
            pluginReceiver = receiver;
        }

        return player;
    }

    /**
     * The returned player also releases its audio provider when disabled, tying the provider's
     * lifetime to the player.
     */
    private TtsManager createPlayer(List plugins) {
        Language dict = getDictionaryStore();
        final PluginAudioProvider source = createAudioSource(plugins);
        return new TtsManager(source, dict, this) {
            @Override
            public void disable() {
                super.disable();
                source.release();
            }
        };

    }

    protected abstract PluginAudioProvider createAudioSource(
            List
            plugins);

    /**
     * Picks one of two style resources by night mode, applies it to the activity and returns the
     * chosen id.
     */
    public static int applyThemeDefault(Activity activity) {
        int theme = UiViewUtils.isNightMode(activity) ?
                2132017166 : 2132017175;
        activity.setTheme(theme);
        return theme;
    }

    /**
     * Same scheme as applyThemeDefault, with its own pair of styles.
     */
    public static int applyThemeDark(Activity activity) {
        int theme = UiViewUtils.isNightMode(activity) ?
                2132017167 : 2132017176;
        activity.setTheme(theme);
        return theme;
    }

    /**
     * Licensed means either no application yet, which counts as licensed, or a pro edition whose
     * rate prompter is enabled; non-pro editions always return false here.
     */
    public static boolean isLicensed() {
        AppBase app = instance();
        if (app == null) {
            return true;
        }

        if (!AppEdition.isProApp(app)) {
            return false;
        }

        return RatePrompter.getInstance(app).isEnabled();
    }

    public abstract DictInstallReceiver createFrameworkHelper(AppContext appContext);

    public abstract AnkiCollection createLoader(
            Language language, AppContext appContext);

    public abstract boolean isTrialActive();

    /**
     * May return null before the application is created; getInstance is the variant that throws
     * instead.
     */
    public final static AppBase instance() {
        return (AppBase) peekInstance();
    }

    public static AppBase getInstance() {
        AppBase instance = instance();
        if (instance == null) {
            throw new IllegalStateException("Application not yet " +
                    "instantiated!");
        }
        return instance;
    }

    /**
     * @return processed theme
     */
    public static int applyThemeTransparent(Activity ownerActivity) {
        // Same scheme as applyThemeDefault, with a third pair of styles.
        int theme = UiViewUtils.isNightMode(ownerActivity) ?
                2132017165 : 2132017174;
        ownerActivity.setTheme(theme);
        return theme;
    }

    public static AppBase getInstance(Context context) {
        return (AppBase) BaseApplication.getInstance(context);
    }

    /**
     * The base version offers no optional framework; subclasses may override it.
     */
    public MarkerInterface getOptionalFramework() {
        return null;
    }

    public abstract boolean handleBillingResult(int requestCode, int
            responseCode, Activity mainActivity);

    /**
     * Claims any result carrying the billing request code and returns true even when no billing
     * helper exists to receive it; other request codes return false so callers can handle them.
     */
    public boolean handleActivityResult(int requestCode, int
            resultCode, Intent data, Activity activity) {
        if (requestCode != BillingHelperBase.REQUEST_CODE) {
            return false;
        } else {
            FileLog.debug(TAG12, "handlePResult for activity: " +
                    activity);
            BillingHelperBase billingHelper = AppContext.getDictManager();
            if (billingHelper == null) {
                FileLog.warning(TAG12, "iabHelper null so cannot handle");
            } else {
                billingHelper.handleActivityResult(resultCode, data, activity);
            }
            return true;
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    public void addPreferences(PreferenceScreen rootScreen) {
        //do nothing
    }

    protected abstract ExampleDb createVocabIndex();

    /**
     * Double-checked locking on the volatile field creates the index at most once; if
     * createVocabIndex returns null, the next call tries again.
     */
    public final ExampleDb getVocabIndex() {
        if (vocabIndex == null) {
            synchronized (this) {
                if (vocabIndex == null) {
                    vocabIndex = createVocabIndex();
                }
            }
        }
        return vocabIndex;
    }

    /**
     * Created lazily on the first call, without locking.
     */
    public TextFormatter getFramework() {
        if (framework == null) {
            framework = new DefaultTextFormatter();
        }
        return framework;
    }

    /**
     * Null when no Language is registered for this package; otherwise the ChineseLanguage instance
     * for that Language.
     */
    public ChineseLanguage
    getDictionaryInfo() {
        Language dict = Language.forPackage(this);
        return dict == null ? null : ChineseLanguage
                .getInstance(dict);
    }

    /**
     * Reads the last seen clipboard text, stored URL-encoded by saveClipboard; a blank or absent
     * value gives null. If reading or decoding throws, the stored value is removed so the failure
     * does not repeat, and null is returned.
     */
    public String getSavedClipboard() {
        AppPreferences prefs = AppPreferences.getInstance
                (this);
        try {
            //stored encoded
            String str = prefs.getString
                    ("#lastClipboard", null);
            return TextHelper.isBlank(str) ? null : Uri.decode(str);
        } catch (Exception e) {
            FileLog.errorWithException(getClass().getSimpleName(),
                    "Unable to get clipboardStr", e);
            prefs.edit().remove("#lastClipboard").apply();
            return null;
        }
    }

    /**
     * Null when the clipboard is empty or blank, or when its label contains a fixed lowercase
     * marker compared case-insensitively; the label saveWordFromClipboard uses contains that
     * marker, so the app's own copies are filtered out here.
     */
    public String getClipboardText() {
        Pair<String, String> grpTxtAndLabel = AppUtils
                .getClipboardTextAndLabel(
                        false, this);
        if (grpTxtAndLabel == null) {
            return null;
        }
        String grpText = grpTxtAndLabel.first;
        if (TextHelper.isBlank(grpText)) {
            return null;
        }
        String label = grpTxtAndLabel.second;
        //if from Hanping, ignore
        if (label != null && label.toLowerCase(Locale.US).contains("hanping")) {
            return null;
        }
        return grpText;
    }

    /**
     * Returns clipboard text only once: when it equals the saved value, two nulls counting as
     * equal, null is returned; otherwise it is saved and returned. Example: clipboard "ni" with
     * saved "hao" returns "ni", and an immediate second call returns null.
     */
    public String getClipboardIfNew() {
        final String clipboardStr = getClipboardText();
        if (AppUtils.equalsNullSafe(clipboardStr, getSavedClipboard())) {
            return null;
        }

        saveClipboard(clipboardStr);

        return clipboardStr;
    }

    /**
     * Marks the clipboard as seen without returning it; blank text is not saved, so the previously
     * saved value stays.
     */
    public void saveCurrentClipboard() {
        String clipboardStr = AppUtils.getClipboardText(false, this);
        if (!TextHelper.isBlank(clipboardStr)) {
            saveClipboard(clipboardStr);
        }
    }

    /**
     * Gathers entries into a TreeSet, so they end up sorted by natural order with duplicates
     * collapsed: the install receiver's list (only when an AppContext is given), each TTS plugin's
     * legal notices, the example database's sorted tags when it exists, the stroke plugin's
     * notices when its manifest loads, and one descriptor from GalnorelPlugin.
     */
    public SortedSet
    getAvailableLanguages(AppContext appContext) {
        SortedSet availableLangs = new
                TreeSet<>();
        if (appContext != null) {
            availableLangs.addAll(appContext.getInstallReceiver()
                    .getAvailableLanguages());
        }
        List<PluginManifest> ttsPlugins = TtsManager.getPlugins(this);
        for (PluginManifest plugin : ttsPlugins) {
            availableLangs.addAll(plugin.getLegalNotices());
        }
        ExampleDb exampleDb = getVocabIndex();
        if (exampleDb != null) {
            availableLangs.addAll(exampleDb.getSortedTags());
        }
        PluginManifest strokeProvider = ZhStrokePlugin.STROKE
                .loadManifest(this);
        if (strokeProvider != null) {
            availableLangs.addAll(strokeProvider.getLegalNotices());
        }
        availableLangs.add(GalnorelPlugin.createPluginDescriptor(this));
        return availableLangs;
    }

    /**
     * Same lazy, locked creation as getVocabIndex, with the creation time measured in uptime
     * milliseconds for a debug log.
     */
    public SoundboardPanel getSoundboard() {
        if (soundboard == null) {
            synchronized (this) {
                if (soundboard == null) {
                    long start = SystemClock.uptimeMillis();
                    soundboard = createSoundboard();
                    FileLog.debug(TAG12,
                            "starting soundboard manager took:" +
                                    (SystemClock.uptimeMillis() - start) +
                                    "ms");
                }
            }
        }
        return soundboard;
    }

    /**
     * @return loader for current language, or if not set, core vocab.
     */
    public TagManager getVocabLoader() {
        // Uses the tracker of the current AppContext when one exists, otherwise a TagManager for
        // the core vocabulary.
        AppContext context = AppContext.getCurrent();
        return context == null ? TagManager.getInstance
                (getCoreVocab(), this) :
                context.getTracker();
    }

    protected abstract RadicalsDatabase createCacheStore();

    protected abstract SoundboardPanel createSoundboard();

    /**
     * Same lazy, locked creation as getVocabIndex; a null result is retried on the next call.
     */
    public final RadicalsDatabase getCacheStore() {
        if (cacheStore == null) {
            synchronized (this) {
                if (cacheStore == null) {
                    cacheStore = createCacheStore();
                }
            }
        }
        return cacheStore;
    }

    public abstract boolean applyOptions(Map prefs);

    /**
     * @return true if save successful
     */
    public boolean saveWordFromClipboard(String savedWord) {
        // Null input is rejected with a NullPointerException. The word is copied under a label
        // carrying the marker getClipboardText filters, and saved as seen only when the copy
        // succeeded; a failed copy shows a toast and returns false.
        if (savedWord == null) {
            throw new NullPointerException("str null");
        }
        if (AppUtils.copyToClipboardWithLabel(savedWord,
                "hanping word", this)) {
            saveClipboard(savedWord);
        } else {
            Toaster.showResToast(this, 2131951805);
            return false;
        }
        return true;
    }

    /**
     * Copies the text to the clipboard, labelled with this package so the app does not offer its
     * own copy back, and marks it as seen.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied or saved.
        if (clipboard == null) {
            return;
        }
        // The label is the package name, and the text is saved as seen so getClipboardIfNew does
        // not return it.
        clipboard.setPrimaryClip(ClipData.newPlainText(getPackageName(), text));
        saveClipboard(text);
    }

    /**
     * Marks the current clipboard as seen when the app goes to the background.
     */
    public void checkClipboardOnStart() {
        // Marks whatever is on the clipboard now as already seen, exactly as updateState does.
        saveCurrentClipboard();
    }

    public void updateState() {
        saveCurrentClipboard();
    }

    /**
     * The methods from here through getWordFactory each delegate to one existing method with no
     * logic of their own.
     */
    public static AppBase get() {
        return getInstance();
    }

    public static AppBase from(Context context) {
        return getInstance(context);
    }

    /**
     * Applies the theme before the activity is created.
     */
    public static int initActivity(Activity activity) {
        return applyThemeDefault(activity);
    }

    public static int prepareActivity(Activity activity) {
        return applyThemeDefault(activity);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data,
            Activity activity) {
        return handleActivityResult(requestCode, resultCode, data, activity);
    }

    public TtsManager createAudioPlayerFactory(Activity activity) {
        return loadPlugins(activity);
    }

    public AppEdition getAppEdition() {
        return getProductType();
    }

    public ExampleDb getExampleDb() {
        return getVocabIndex();
    }

    public Language getLangCode() {
        return getDictionaryStore();
    }

    public RadicalsDatabase getRadicalsDatabase() {
        return getCacheStore();
    }

    /**
     * The search language that text shared into the app is searched in.
     */
    public SearchLang getSearchContext() {
        // May return null, as getDictionaryInfo does when no Language matches this package.
        return getDictionaryInfo();
    }

    public Dictionary getWordFactory() {
        return getSettingsStore();
    }

    /**
     * Stores the text URL-encoded under the same key getSavedClipboard reads and decodes; for
     * example "a b" is stored as "a%20b".
     */
    private void saveClipboard(String clipboardStr) {
        AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.edit().putString("#lastClipboard", Uri.encode(clipboardStr))
                .apply();

    }

    @Override
    public Language getSettings() {
        return getDictionaryStore();
    }

    @Override
    public AnalyticsTracker getAnalyticsTracker() {
        return FirebaseAnalyticsTracker.create(this);
    }

    /**
     * Scans from the cursor's current position to the end and returns true at the first row whose
     * sku column equals the given sku; a null cursor or a missing sku column gives false.
     */
    private static boolean cursorHasSku(String sku, Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        int skuColumn = cursor.getColumnIndex("sku");
        if (skuColumn < 0) {
            return false;
        }
        while (cursor.moveToNext()) {
            if (AppUtils.equalsNullSafe(cursor
                    .getString(skuColumn), sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sku product id
     * @return true if this is a sku we accept even though the user didn't buy
     * it in this app
     */
    private boolean isSkuInOtherApp(String sku) {
        // Only the two paired pro editions check each other; every other edition returns false at
        // once. The paired app must be installed and expose a store URI, which is queried as a
        // content provider; any exception from the query or scan counts as not owned.
        FileLog.debug(TAG12, "Checking other app for sku: " + sku);
        AppEdition thisProduct = AppEdition.fromContext(
                this);
        AppEdition targetApp;
        switch (thisProduct) {
            case HANPING_CHINESE_DICT_PRO:
                targetApp = AppEdition.HANPING_CANTODICT_PRO;
                break;
            case HANPING_CANTODICT_PRO:
                targetApp = AppEdition.HANPING_CHINESE_DICT_PRO;
                break;
            default:
                return false;
        }

        if (!targetApp.isInstalled(getPackageManager())) {
            return false;
        }
        Uri storeUri = targetApp.getStoreUri();
        if (storeUri == null) {
            return false;
        }

        try {
            Cursor cursor = getContentResolver().query(
                    storeUri, null, null, null, null);
            if (cursorHasSku(sku, cursor)) {
                FileLog.debug(TAG12, "Accepted SKU: "
                        + sku + " from: " + targetApp);
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * add the extended stroke sku if the other installed app has it
     */
    @Override
    public List transformList(List productIds,
                              BillingHelperBase billing) {
        // Returns the given list unchanged unless the extended stroke SKU is missing and the
        // paired app owns it; then a copy with that SKU appended is returned, leaving the caller's
        // list untouched. Example: [a] becomes a new list [a, zh_stroke_extended].
        List transformedList =
                productIds;
        if ((!transformedList.contains
                ("zh_stroke_extended") &&
                isSkuInOtherApp
                        ("zh_stroke_extended"))) {
            //copy to new list and add
            transformedList =
                    new ArrayList(productIds);
            transformedList.add("zh_stroke_extended");
        }
        return transformedList;
    }

    /**
     * The base edition is never lite; subclasses may override this.
     */
    public boolean isLiteEdition() {
        return false;
    }

    /**
     * Returns the current billing helper, which can be null, as handleActivityResult checks.
     */
    @Override
    public BillingHelperBase getExecutor() {
        return AppContext.getDictManager();
    }
}
