/*
 * Keeps the open dictionary sessions of one language context, keyed by plugin. The map is never
 * changed in place. Each change builds a new TreeMap, wraps it as unmodifiable and swaps the
 * field, so a reader holding the old map keeps a stable view. reload() rebuilds the map from every
 * registered dictionary add-on, while loadSession() adds one plugin on demand. onStateChanged()
 * reacts to install, enable and disable events for this context's language, and clear() closes
 * every session.
 */
package app.dict;

import android.content.Context;
import android.net.Uri;

import app.analytics.AnalyticsFacade;
import app.core.PluginDictionary;
import app.search.AnkiCollection;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import app.plugin.AddOn;

public class DictManager {

    public static final String TAG = DictManager.class.getSimpleName();

    /**
     * The current snapshot. It is only ever an empty or unmodifiable map and is replaced whole,
     * never mutated.
     */
    private Map<DictPlugin, DictSession> dicts = Collections.emptyMap();

    private final AnkiCollection langContext;
    private final Context context;
    private final StorageManager storage;
    private final AppContext appContext;
    /**
     * Taken once at construction. When it is null, loadDicts skips the enabled check and loads
     * every available dictionary of the language.
     */
    private DictInstallReceiver receiver;

    public DictManager(AnkiCollection langContext) {
        this.langContext = langContext;
        this.context = langContext.getContext();
        this.storage = StorageManager.getInstance(context);
        this.appContext = langContext.getAppContext();
        this.receiver = appContext.getDictInstallReceiver();
    }

    /**
     * Maps the URI to its add-on entry, then its plugin, then the session; URIs that do not belong
     * to a dictionary add-on give null.
     */
    public DictSession getSessionForUri(Uri url) {
        DictPluginEntry pluginEntry = DictPluginEntry.fromUri(url);
        if (pluginEntry == null) {
            return null;
        }
        DictPlugin plugin = (DictPlugin) pluginEntry.getPlugin();

        return dicts.get(plugin);
    }

    public DictSession getSession(DictPlugin plugin) {
        return dicts.get(plugin);
    }

    /**
     * Builds a new set on each call, ordered by the sessions' compareTo, so callers may keep it
     * while the map changes.
     */
    public SortedSet<DictSession> getSortedSessions() {
        SortedSet<DictSession> sorted = new TreeSet<>();
        sorted.addAll(this.dicts.values());

        return sorted;
    }

    /**
     * Fills targetMap with sessions for this context's language and returns true when at least one
     * opened. It returns false at once when the default dictionary has no source. It throws when
     * the default dictionary's session fails to open.
     */
    private boolean loadDicts(Map<DictPlugin, DictSession> targetMap) {

        PluginDictionary defaultDict = (PluginDictionary) langContext.getDefaultDict();

        List<DictPluginEntry> pluginList = new ArrayList<>(AddOn.listByType(DictPluginEntry.class));

        // The default is only moved to the front if it was in the list. Handling it first means
        // its failure stops the load before other dictionaries are opened.
        if (pluginList.remove(defaultDict)) {
            // makes the default dict first.
            pluginList.add(0, defaultDict);
        }

        boolean readSuccess = false;

        for (DictPluginEntry dictPluginEntry : pluginList) {
            DictPlugin dictPlugin = (DictPlugin) dictPluginEntry.getPlugin();
            if (dictPlugin == null || dictPlugin.lang != langContext.getLanguage()) {
                // This is not failure but just a filter on the dicts that belong to this context.
                continue;
            }

            // Dictionaries that are disabled are skipped. The analytics event for an installed but
            // disabled dictionary fires at most once per process, because warned is static.
            if (receiver != null && !receiver.isEnabled(dictPlugin)) {
                if (dictPlugin.isInstalled(storage) && !warned) {
                    AnalyticsFacade.logEventWithLabel("_bli", "dictNpd:" + dictPluginEntry.getProductId());
                    warned = true;
                }
                continue;
            }

            PluginDictFactory dictFactory = dictPlugin.getSource(storage);
            if (dictFactory == null) {
                // The entry is compared by identity with the default. A missing default returns
                // false, and reload() then drops every session read so far and sets an empty map.
                if (defaultDict == dictPluginEntry) {
                    return false;
                } else {
                    // the dict is unavailable so attempt a reinstall.
                    appContext.installPlugin(dictPlugin, false);
                    continue;
                }
            }
            // createSession may return null; the steps below treat null as a failure to open.
            DictSession session = dictFactory.createSession(langContext);
            if (session == null) {
                String msg = "Unable to open dict: " + dictFactory;
                FileLog.warning(TAG, msg);
                if (defaultDict == dictPluginEntry) {
                    // Only a failed default dictionary aborts the load; others are logged and
                    // skipped.
                    throw new IllegalStateException("Unable to load default dict");
                } else {
                    continue;
                }
            }
            targetMap.put(dictPlugin, session);
            readSuccess = true;
        }

        return readSuccess;
    }

    /**
     * Static, so the warning above is shared by every DictManager, not tracked per language.
     */
    private static boolean warned;

    /**
     * Returns the cached session if there is one. Otherwise it opens the plugin's source and
     * publishes the new session in a fresh map. It returns null when the plugin is null or has no
     * source, or when the session fails to open; in that last case it also reports the error and
     * starts a reinstall.
     */
    public DictSession loadSession(DictPlugin dictPlugin) {
        if (dictPlugin == null) {
            return null;
        }
        DictSession rv = this.dicts.get(dictPlugin);
        if (rv != null) {
            return rv;
        }
        PluginDictFactory dictFactory = dictPlugin.getSource(storage);
        if (dictFactory == null) {
            return null;
        }
        rv = dictFactory.createSession(langContext);
        if (rv == null) {
            AnalyticsFacade.errorReporter("readDictNull").put("plugin", String.valueOf(dictPlugin))
                    .put("installationUrl", String.valueOf(dictFactory.getUrl())).send();
            // the dict could not be read so attempt a reinstall.
            appContext.installPlugin(dictPlugin, false);
            return null;
        }
        {
            // Copy, add, then swap, so that readers of the previous map never see a partial
            // update.
            Map<DictPlugin, DictSession> mapCopy = new TreeMap<>(this.dicts);
            mapCopy.put(dictPlugin, rv);
            this.dicts = Collections.unmodifiableMap(mapCopy);
        }
        return rv;
    }

    public void onStateChanged(final DictPlugin plugin, DictInstallReceiver.DictState state) {
        // Each language has its own manager, so events for other languages are ignored here.
        if (plugin.lang != langContext.getLanguage()) {
            // This is from another context so ignore
            return;
        }
        switch (state) {
            case INSTALLED:
                // An already loaded plugin is left alone. Otherwise the session is opened on the
                // background handler, not on the calling thread.
                if (dicts.containsKey(plugin)) {
                    return;
                }

                appContext.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadSession(plugin);
                    }
                });
                break;
            case ENABLED:
                appContext.installPlugin(plugin, false);
                break;
            // Disabling drops the session from the map and then closes it.
            case DISABLED:
                if (!this.dicts.containsKey(plugin)) {
                    return;
                }
                // The session is removed from a copy and the copy is published before close(), so
                // the new map never holds a closed session.
                Map<DictPlugin, DictSession> oldDicts = new TreeMap<>(this.dicts);
                DictSession removed = oldDicts.remove(plugin);
                dicts = Collections.unmodifiableMap(oldDicts);
                if (removed != null) {
                    removed.close();
                }
                break;
            default:
                // Only reached if DictState gains a value this switch does not handle.
                throw new IllegalStateException("Unexpected dict state: " + state);
        }

    }

    public void reload() {
        Map<DictPlugin, DictSession> readDicts = new TreeMap<>();
        // The map is only replaced after loadDicts finishes, so readers keep the previous snapshot
        // while loading runs.
        if (loadDicts(readDicts)) {
            dicts = Collections.unmodifiableMap(readDicts);
        } else {
            dicts = Collections.emptyMap();
        }
    }

    /**
     * Each session is closed before the map is emptied; afterwards getSession returns null for
     * every plugin.
     */
    public void clear() {
        for (DictSession dict : dicts.values()) {
            dict.close();
        }
        this.dicts = Collections.emptyMap();
    }
}
