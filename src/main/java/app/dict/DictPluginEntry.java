/*
 * Registry entry for one dictionary product. Its URI is built from the language's store and the
 * product id suffix, and the same suffix gives the product id "dict." plus suffix. fromUri looks
 * up the add-on registry and keeps only dictionary entries. A clickable span starts a purchase of
 * this entry from the clicked view's activity. loadPlugin creates the matching DictPlugin by
 * reflection, using a class name built from the URI's encoded path.
 */
package app.dict;

import android.app.Activity;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import app.analytics.AnalyticsFacade;

import billing.iab.BillingHelper;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

import app.plugin.AddOn;

public abstract class DictPluginEntry extends AddOn {
    private static final String logTag = DictPluginEntry.class.getSimpleName();

    protected final String dictName;
    protected final Uri dictUri;
    protected final String displayName;

    public DictPluginEntry(Language lang, String productIdSuffix, String fullDisplayName, boolean addOnPaid) {
        // The same store URI is built twice: once for the AddOn superclass and once kept as
        // dictUri.
        super(lang.getStore().buildDictUri(productIdSuffix), addOnPaid);
        this.dictName = productIdSuffix;
        this.dictUri = lang.getStore().buildDictUri(productIdSuffix);
        this.displayName = fullDisplayName;
    }

    public static DictPluginEntry fromUri(Uri uri) {
        AddOn card = AddOn.forUri(uri);
        // Any other add-on type, or no add-on at all, gives null.
        if (card instanceof DictPluginEntry) {
            return (DictPluginEntry) card;
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getDictUri() {
        return dictUri;
    }

    @Override
    public String getProductId() {
        // For example, the suffix "abc" gives the product id "dict.abc".
        return "dict." + this.dictName;
    }

    public ClickableSpan createClickableSpan(final BillingHelper billingHelper) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Activity activity = AppUtils.getActivity(view.getContext());
                // A view whose context does not resolve to an activity only logs a warning; no
                // purchase starts.
                if (activity == null) {
                    FileLog.warning(logTag, "context is not an activity");
                } else {
                    AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.PROMO, "promoMsgClicked", getProductId());
                    billingHelper.purchase(DictPluginEntry.this, activity);
                }
            }
        };
    }

    protected DictPlugin loadPlugin(Uri uri) {
        // the plugin class name is built from the uri path
        String classPath = "com.brisavik.plugin" + uri.getEncodedPath().replaceAll("/", ".") + ".Plugin";
        try {
            // For example, encoded path "/a/b" gives "com.brisavik.plugin.a.b.Plugin".
            Class<?> pluginChildClass = Class.forName(classPath);
            Class<? extends DictPlugin> pluginClass = pluginChildClass.asSubclass(DictPlugin.class);
            // The plugin class needs a public no-argument constructor. Any failure, such as a
            // missing class, a class that is not a DictPlugin, or a failed constructor, is caught,
            // logged and returned as null.
            return pluginClass.getConstructor().newInstance();
        } catch (Exception e) {
            FileLog.warning(logTag, "failed to load plugin " + classPath + ": " + e);
            return null;
        }
    }

}
