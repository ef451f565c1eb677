/*
 * Base for dictionary metadata that works without an open session: it keeps the dictionary's file,
 * its plugin manifest and the language context, and most getters pass straight through to the
 * manifest. Two values are worked out with fallbacks. The display name tries the manifest
 * abbreviation, then the registered add-on's display name, then "?". The target language comes
 * from the manifest's "contentTargetLang" attribute. If that attribute is missing or unknown, the
 * lookup is logged to analytics and the app's default language is used instead.
 */
package app.dict;

import com.lannora.dictroid.util.DictionaryItem;

import android.net.Uri;

import app.analytics.AnalyticsFacade;
import app.search.AnkiCollection;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.UriBuilder;

import app.plugin.PluginManifest;

import java.io.File;
import java.util.List;

public abstract class AbstractDictInfo implements DictInfo {

    protected final AnkiCollection langContext;
    protected final File file;
    protected final PluginManifest pluginInfo;

    protected AbstractDictInfo(File file, PluginManifest pluginInfo, AnkiCollection langContext) {
        this.langContext = langContext;
        this.file = file;
        this.pluginInfo = pluginInfo;
    }

    /**
     * Returns null when there is no manifest or the manifest has no URI, instead of throwing.
     */
    protected final String getLastPathSegment() {
        Uri uri = pluginInfo == null ? null : pluginInfo.getUri();
        return uri != null ? uri.getLastPathSegment() : null;
    }

    @Override
    public final String getDictName() {
        String dictName = pluginInfo.getAbbrev();
        if (dictName == null) {
            // The manifest URI is resolved through the add-on registry; a URI whose add-on is not
            // a DictPluginEntry yields null, so the name becomes "?".
            DictPluginEntry pluginEntry = DictPluginEntry.fromUri(pluginInfo.getUri());
            if (pluginEntry == null) {
                dictName = "?";
            } else {
                dictName = pluginEntry.displayName;
            }
        }

        return dictName;
    }

    @Override
    public PluginManifest getPluginInfo() {
        return pluginInfo;
    }

    @Override
    public Uri getUri() {
        return pluginInfo.getUri();
    }

    @Override
    public AnkiCollection getLangContext() {
        return langContext;
    }

    @Override
    public final List<DictionaryItem> getLegalNotices() {
        return pluginInfo.getLegalNotices();
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public Language getTargetLang() {
        // The attribute is cast to String, so a value of another type throws ClassCastException
        // here.
        String langCode = (String) pluginInfo.attributes.get("contentTargetLang");
        Language lang = null;
        if (langCode != null) {
            // "zh" maps straight to CMN and returns early, so it never reaches Language.fromCode
            // or the fallback below.
            if ("zh".equals(langCode)) {
                return Language.CMN;
            }
            lang = Language.fromCode(langCode);
        }
        // This covers both a missing attribute and a code that fromCode does not recognise; in the
        // first case a null code is logged.
        if (lang == null) {
            AnalyticsFacade.logLegacyErrorWithParams("unknownTargetLang", langCode);
            lang = langContext.getAppContext().getDefaultLang();
        }
        return lang;
    }

    @Override
    public Uri buildEntryUri(long entryId) {
        // An entry URI is the dictionary URI with the entry id appended, so entries of different
        // dictionaries get distinct URIs.
        return UriBuilder.appendId(pluginInfo.getUri(), entryId);
    }

    @Override
    public final String toString() {
        return pluginInfo.getName();
    }
}
