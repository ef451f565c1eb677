/*
 * Routes dictionary install events to the language context that owns each dictionary. Once open()
 * registers it, the local broadcast receiver turns each broadcast's data URI into a DictPlugin and
 * passes it to handleState as INSTALLED. handleState forwards the event when the language's
 * context is loaded. Otherwise it asks for that context once per language and shows a toast on
 * later attempts. open() and close() register and unregister the receiver and are guarded by a
 * flag, so repeated calls do nothing. The lookup helpers search every language context the
 * AppContext holds.
 */
package app.dict;

import com.lannora.dictroid.util.DictionaryItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.search.AnkiCollection;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for dict install broadcasts and passes dict state changes on to the matching language context.
 */
public abstract class DictInstallReceiver {

    private static final String logTag = DictInstallReceiver.class.getSimpleName();

    protected final AppContext appContext;
    protected final Context context;

    /**
     * True between open() and close(); it stops the receiver from being registered or unregistered
     * twice.
     */
    private final AtomicBoolean open = new AtomicBoolean(false);

    public enum DictState {
        INSTALLED, ENABLED, DISABLED
    }

    public DictInstallReceiver(AppContext appContext) {
        this.appContext = appContext;
        this.context = appContext.context;
    }

    /**
     * Broadcasts with no intent, no data URI or a URI that matches no DictPlugin are dropped with
     * a log line; all others are handled as INSTALLED.
     */
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            FileLog.info(logTag, "received broadcast intent: " + intent.getAction());
            Uri uri = intent.getData();
            if (uri == null) {
                FileLog.warning(logTag, "Intent data not set: " + intent);
                return;
            }
            DictPlugin dictPlugin = DictPlugin.findPlugin(uri);
            if (dictPlugin == null) {
                FileLog.info(logTag, "Unable to get dictIdentifier for new dict install: " + uri);
                return;
            }
            handleState(dictPlugin, DictState.INSTALLED);
        }
    };
    /**
     * Languages for which a context has already been requested. Nothing here removes entries, so
     * any later event for such a language while its context is still missing shows the toast.
     */
    private final Set<Language> pendingInstalls = new HashSet<>();

    /**
     * Returns the first session found, checking contexts in the order getLangContexts yields them,
     * or null if none matches.
     */
    public DictSession findSessionForUri(Uri uri) {
        for (AnkiCollection context : this.appContext.getLangContexts()) {
            DictSession session = context.getDictManager().getSessionForUri(uri);
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    /**
     * Only contexts whose language equals the plugin's language are asked.
     */
    public DictSession findSession(DictPlugin dictPlugin) {
        for (AnkiCollection context : this.appContext.getLangContexts()) {
            if (context.getLanguage() != dictPlugin.lang) {
                continue;
            }
            DictSession session = context.getDictManager().getSession(dictPlugin);
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    public abstract boolean isEnabled(DictPlugin dictPlugin);

    public abstract Set<DictPlugin> getEnabledPlugins();

    /**
     * Collects the legal notices of every open session in every context. The TreeSet drops
     * duplicates and sorts by the items' natural order.
     */
    public Set<DictionaryItem> getAvailableLanguages() {
        TreeSet<DictionaryItem> rv = new TreeSet<>();
        for (AnkiCollection context : this.appContext.getLangContexts()) {
            for (DictSession session : context.getDictSessions()) {
                List<DictionaryItem> legalNotices = session.getInfo().getLegalNotices();
                rv.addAll(legalNotices);
            }
        }
        return rv;
    }

    /**
     * Returns 0 if no enabled plugins are known, 1 if the plugin is enabled, else 2.
     */
    public int getDictStatus(DictPlugin dictPlugin) {
        // A null set means the enabled state is unknown, giving 0. For example, with {A} enabled,
        // A gives 1 and B gives 2.
        Set<DictPlugin> enabledPlugins = getEnabledPlugins();
        if (enabledPlugins == null) {
            return 0;
        } else {
            return enabledPlugins.contains(dictPlugin) ? 1 : 2;
        }
    }

    public boolean isOpen() {
        return open.get();
    }

    protected void handleState(DictPlugin dictPlugin, DictState status) {
        Language lang = dictPlugin.lang;
        AnkiCollection langContext = appContext.findLangContext(lang);
        if (langContext == null) {
            // A request for this language was made before and the context is still missing, so
            // only a toast is shown.
            if (pendingInstalls.contains(lang)) {
                Toaster.showToast(context, "There was a problem. Please try restarting Hanping");
            } else if (status == DictState.INSTALLED) {
                pendingInstalls.add(lang);
                FileLog.warning(logTag, "Requesting langContext because not available: " + dictPlugin);

                // The host ignores messages and resets, and tryHandle always reports the context
                // as handled.
                AppContext.withLangContext(lang, context, new InstallHost() {
                    @Override
                    public boolean tryHandle(Object object, Callback callback) {
                        return accept((AnkiCollection) object, callback);
                    }

                    @Override
                    public void showMessage(CharSequence langContextString) {
                        // do nothing
                    }

                    @Override
                    public void reset() {
                        // do nothing
                    }

                    public boolean accept(AnkiCollection langContext, Callback callback) {
                        return true;
                    }
                });
            } else if (status == DictState.ENABLED) {
                // ENABLED without a context triggers an install. DISABLED without a context falls
                // through every branch and does nothing.
                appContext.installPlugin(dictPlugin, false);
            }
        } else {
            // With a loaded context, every state is passed on unchanged.
            langContext.onDictStateChanged(dictPlugin, status);
        }
    }

    public void open() {
        // A second open() only logs and returns, so the receiver is never registered twice.
        if (open.get()) {
            FileLog.debug(logTag, "not closed");
            return;
        }
        open.set(true);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // The receiver only gets broadcasts that match both this action and the data scheme.
        IntentFilter filter = new IntentFilter("com.brisavik.ACTION_INSTALLED");
        filter.addDataScheme("hanping");
        lbm.registerReceiver(installReceiver, filter);
    }

    public void close() {
        if (!open.get()) {
            FileLog.debug(logTag, "not open");
            return;
        }
        open.set(false);
        // The same receiver instance registered in open() is unregistered, so close() undoes
        // exactly one open().
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.installReceiver);
    }
}
