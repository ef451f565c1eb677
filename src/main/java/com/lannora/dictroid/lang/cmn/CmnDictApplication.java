package com.lannora.dictroid.lang.cmn;

import core.AppEnvironment;
import com.lannora.dictroid.util.Language;
import core.Logger;
import core.Preferences;

import data.DataSource;

import license.LicenseManager;

import settings.SettingsProvider;

import android.net.Uri;

import com.lannora.dictroid.framework.DictContext;
import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;
import com.lannora.dictroid.lang.zh.galnorel.GalnorelPlugin;

import update.Downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import dict.DictionaryLoader;
import dict.ModelFactory;
import dict.PluginRegistry;
import dict.SettingsAdapter;
import dict.VocabFilter;

import app.analytics.BaseApplication;
import base.Dictionary;
import base.SearchSettings;

import bundled.BundledDictionary;

import content.ContentItem;
import content.ContentProvider;
import content.ItemFactory;

import catalog.CatalogManager;

import handwriting.PluginHolder;

import app.mandarin.CoreVocabManager;

/**
 * Application extension for initializing global stuff
 */
public class CmnDictApplication extends BaseApplication {

    private static final String LOG_TAG = "CmnDictApplication";

    /**
     * These static instances are created once at class load and shared by install, catalog and
     * search code; the catalog is built on this same galnorelPlugin.
     */
    public static final GalnorelPlugin galnorelPlugin = new GalnorelPlugin(Language.CMN);

    //example sentences
    public static final ZhExamplesPlugin examplesPlugin = new ZhExamplesPlugin(Language.CMN);

    //CC-CEDICT dictionary
    public static final Dictionary ccCedictDict = new Dictionary(Language.CMN,
            "cccedict",
            "cc", false);

    //Meiqi Dictionary
    public static final BundledDictionary meiqiDict = new BundledDictionary(Language.CMN,
            "meiqi",
            "base", false);

    //free license
    public static final LicenseManager freeLicense = createLicenseManager(LicenseManager.Type.FREE);

    /**
     * Creates a vocab filter backed by the core vocab manager of this language
     *
     * @param enabledDictionaries the list handed to the filter
     * @return the vocab filter
     */
    @Override
    protected VocabFilter createVocabFilter(final List enabledDictionaries) {
        return new VocabFilter(enabledDictionaries, this) {
            @Override
            protected List select(final List dictionaries, int min, int max) {
                // The manager is looked up on every call, not cached, so it reflects the registry
                // at the time of selection.
                CoreVocabManager coreVocab = CmnDictApplication.this.getCoreVocabRegistry()
                        .getManager(CmnDictApplication.this.getLanguage());
                // Returns null rather than an empty list when no manager is registered for this
                // language, so callers of select must handle null.
                if (coreVocab == null) {
                    Logger.warn(LOG_TAG, "coreVocabManager null");
                    return null;
                }
                return coreVocab.select(dictionaries, min, max);
            }
        };
    }

    @Override
    public boolean allowsPurchases() { return false; }

    @Override
    public DictionaryLoader createDictionaryLoader(Language lang, DictContext ctx) {
        return new DictionaryLoader(ctx);
    }

    //content items are created without an id
    public static final ItemFactory itemFactory = new ItemFactory(examplesPlugin) {

        @Override
        public ContentItem createItem(final DataSource source, final String name,
                                      Uri uri) {
            // Every item gets the same -1L id, so the id cannot tell items apart.
            return new ContentItem(-1L, source, name, uri);
        }
    };

    /**
     * Installs the bundled plugins, recording the outcome of each one in the given map
     *
     * @param results the install outcomes, keyed by plugin
     * @return true if any of the install calls returned true
     */
    @Override
    public boolean installPlugins(Map results) {
        AppEnvironment app = AppEnvironment.getInstance(this);

        // Each install below is OR-ed in with |=, never ||, so every plugin's install call still
        // runs after an earlier one has returned true.
        boolean isInstalled = false;

        boolean handwritingInstalled =
                FirstTimeInstallService.install(PluginHolder.handwritingPlugin, false,
                        results, app);
        isInstalled |= handwritingInstalled;
        isInstalled |= FirstTimeInstallService.install(PluginRegistry.coreVocabPlugin, false,
                results, app);

        isInstalled |=  FirstTimeInstallService.install(galnorelPlugin, false,
                results, app);

        // This is the only install call passed true; the plugin comes from the dictionary that
        // getDefaultDictionary returns.
        boolean cccIsInstalled = FirstTimeInstallService.install(ccCedictDict.getPlugin(), true,
                results, app);
        isInstalled |= cccIsInstalled;

        isInstalled |= FirstTimeInstallService.install(examplesPlugin, false,
                results, app);

        boolean promptUser = FirstTimeInstallService.isInteractive(
                Preferences.load(app.getPreferences()));
        // In interactive mode, every results entry whose value equals Boolean.FALSE is removed;
        // entries with other values stay. Otherwise the map keeps the false entries too.
        if (promptUser) {
            //drop the entries of plugins that failed to install
            results.values().removeAll(Collections
                    .singleton(Boolean.FALSE));
        }
        return isInstalled;
    }

    @Override
    protected ContentProvider createContentManager() {
        return ContentProvider.create(this, itemFactory);
    }

    @Override
    public Downloader createUpdater(final DictContext ctx) {
        return new Downloader(ctx);
    }

    @Override
    protected SettingsProvider createSettingsProvider() {
        return new SettingsAdapter(this);
    }

    @Override
    protected CatalogManager createCatalog() {
        return CatalogManager.create(galnorelPlugin, this);
    }

    @Override
    public Dictionary getDefaultDictionary() {
        return ccCedictDict;
    }

    @Override
    public CoreVocabPlugin getCoreVocabPlugin() {
        // Returns the same instance that installPlugins installs.
        return PluginRegistry.coreVocabPlugin;
    }

    @Override
    public SearchSettings createSearchSettings() {
        return ModelFactory.createSearchSettings();
    }

    @Override
    public Language getLanguage() {
        return Language.CMN;
    }
}
