/*
 * Enumerates the supported dictionary languages (English, Mandarin, Cantonese) and gives each its
 * locale, text processor, language handler, field and key names, and the conversions between
 * lookup items, uris, bundles and ContentValues. Each constant overrides the abstract per-language
 * steps, while the shared base methods route bundles and uris through WordUris using the names
 * from getFieldNames. YUE reuses CMN for uri extraction, value building, search arguments and key
 * names. Constants are found from a package's edition, from a code string, or from the first two
 * segments of a uri path.
 */
package com.lannora.dictroid.util;

import cantonese.CantoneseLanguage;
import cantonese.JyutpingSystem;
import app.core.ChineseText;
import english.EnglishExtraLanguage;
import english.EnglishTextUtil;
import app.entry.SimpleWordEntry;
import app.lookup.LookupItem;
import app.lookup.WordUris;
import app.mandarin.MandarinLanguage;
import app.mandarin.PinyinLanguage;
import app.mandarin.EvriRoSoundProvider;
import search.LanguageHandler;
import app.search.SearchLang;
import search.TagUtils;
import app.dict.words.Word;
import app.dict.words.SingleSyllable;
import app.dict.words.WordOps;
import com.lannora.dictroid.audio.PluginAudioProvider;
import com.lannora.lib.common.AppResources;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.Locale;

/**
 * Supported languages
 */
public enum Language {
    EN("english", "en", AppResources.StringRes.lang_english, AppUtils.BLUE_COLOR) {
        @Override
        public Locale getLocale() {
            return Locale.ENGLISH;
        }

        @Override
        public String[] getFieldNames(boolean debug) {
            // debug selects EnglishExtraLanguage.keyNames, otherwise its INTENT_EXTRAS; the base
            // bundle and uri methods read fields under whichever set is returned.
            return debug ? EnglishExtraLanguage.keyNames : EnglishExtraLanguage.INTENT_EXTRAS;
        }

        @Override
        public ContentValues toValues(LookupItem item, boolean debug) {
            SimpleWordEntry entry = (SimpleWordEntry) item;
            // Headword and suffix are each wrapped in single spaces, so "run" becomes " run ".
            String query = " " + entry.getHeadword() + " ";
            String alt = entry.getSuffix();
            if (alt != null) {
                alt = " " + alt + " ";
            }
            // Only the tag form is built for English; the other form throws
            // UnsupportedOperationException.
            if (debug) {
                return TagUtils.buildKeyValues(query, alt, null);
            } else {
                throw new UnsupportedOperationException("non-generic form not yet supported for: " + this);
            }
        }

        @Override
        public SearchLang getTextProcessor() {
            // English has no text processor, so callers get null.
            return null;
        }

        @Override
        public EnglishExtraLanguage getLanguageHandler() {
            return EnglishExtraLanguage.getInstance();
        }

        @Override
        public String[] extractFromUri(Uri uri) {
            String[] values = super.extractFromUri(uri);
            if (values == null) {
                return null;
            }
            String word = values[0];
            // A uri whose first field is blank yields null instead of an array with an empty word.
            if (TextHelper.isBlank(word)) {
                return null;
            }
            return values;
        }

        @Override
        public String[] extractValues(LookupItem item, String[] keyValues) {
            return EnglishTextUtil.padHeadwords(item, keyValues);
        }

        @Override
        public String[] getSearchArgs(LookupItem item) {
            // Items that are not SimpleWordEntry are rejected before the headword pair is built.
            if (!(item instanceof SimpleWordEntry)) {
                throw new IllegalArgumentException("expected SimpleWordEntry: " + item);
            }
            return EnglishTextUtil.headwordPair((SimpleWordEntry) item);
        }

        // Two keys, so toContentValues for English needs exactly two values.
        private final String[] keyNames = {"prefixless", "prefix"};

        @Override
        public String[] getKeyNames() {
            return keyNames;
        }
    },
    CMN("\u4e2d\u6587", "\u4e2d\u6587", AppResources.StringRes.lang_mandarin, AppUtils.RED_COLOR) {
        @Override
        public Locale getLocale() {
            return Locale.CHINA;
        }

        @Override
        public String[] getFieldNames(boolean debug) {
            return debug ? MandarinLanguage.SCRIPT_CODES : MandarinLanguage.INTENT_EXTRAS;
        }

        @Override
        public SearchLang getTextProcessor() {
            return PinyinLanguage.getInstance();
        }

        @Override
        public MandarinLanguage getLanguageHandler() {
            return MandarinLanguage.getInstance();
        }

        @Override
        public String[] extractFromUri(Uri uri) {
            String[] values = super.extractFromUri(uri);
            if (values == null) {
                return null;
            }
            String traditional = values[0], simplified = values[1];
            // The uri counts only when ChineseText.containsHanzi accepts the first or the second
            // field; otherwise null is returned.
            if (!ChineseText.containsHanzi(traditional) && !ChineseText.containsHanzi(simplified)) {
                return null;
            }
            return values;
        }

        @Override
        public ContentValues toValues(LookupItem item, boolean forTags) {
            // The three values read here line up with the trad, simp and phonetic key names, and
            // toContentValues requires exactly that count.
            String[] keyValues = extractValues(item, null);
            if (forTags) {
                return TagUtils.buildKeyValues(keyValues[0], keyValues[1], keyValues[2]);
            } else {
                return toContentValues(keyValues);
            }
        }

        @Override
        public PluginAudioProvider createAudioPlayer(List syllables,
                                                      Context context) {
            // Uses EvriRoSoundProvider with getAlternatives returning null for every syllable.
            return new EvriRoSoundProvider(syllables, context) {
                @Override
                protected List getAlternatives(List syllableFiles,
                                               int syllableIndex, int numSyllables) {
                    return null;
                }
            };
        }

        @Override
        public String[] getSearchArgs(LookupItem item) {
            // Only Word items are accepted; anything else is rejected before conversion.
            if (!(item instanceof Word)) {
                throw new IllegalArgumentException("expected Word: " + item);
            }
            return WordOps.toKeyArray((Word) item);
        }

        @Override
        public String[] extractValues(LookupItem item, String[] keyValues) {
            return WordOps.toSearchKeys(item, keyValues);
        }

        // CMN shares these three key names with YUE, which reaches them through getKeyNames.
        private final String[] keyNames = {"trad", "simp", "phonetic"};

        @Override
        public String[] getKeyNames() {
            return keyNames;
        }
    },
    YUE("\u5ee3\u5dde\u8a71", "\u5e7f\u5dde\u8bdd", AppResources.StringRes.lang_cantonese, AppUtils.RED_COLOR) {
        @Override
        public Locale getLocale() {
            // Built from language "yue" and region "HK", since no Locale constant covers it.
            return new Locale("yue", "HK");
        }

        @Override
        public String[] getFieldNames(boolean debug) {
            return debug ? CantoneseLanguage.TYPE_CODES : CantoneseLanguage.EXTRA_KEYS;
        }

        @Override
        public SearchLang getTextProcessor() {
            return JyutpingSystem.getInstance();
        }

        @Override
        public CantoneseLanguage getLanguageHandler() {
            return CantoneseLanguage.getInstance();
        }

        @Override
        public String[] extractFromUri(Uri uri) {
            // Delegates to CMN, so uri fields are read with the Mandarin field names rather than
            // the Cantonese ones, and CMN's hanzi check applies.
            return Language.CMN.extractFromUri(uri);
        }

        @Override
        public ContentValues toValues(LookupItem item, boolean forTags) {
            // Runs CMN's toValues, whose extractValues call uses WordOps.toSearchKeys just as
            // YUE's own does.
            return Language.CMN.toValues(item, forTags);
        }

        @Override
        public String[] getSearchArgs(LookupItem item) {
            // Shares CMN's check, so only Word items are accepted.
            return Language.CMN.getSearchArgs(item);
        }

        @Override
        public String[] extractValues(LookupItem item, String[] keyValues) {
            return WordOps.toSearchKeys(item, keyValues);
        }

        @Override
        public String[] getKeyNames() {
            return Language.CMN.getKeyNames();
        }
    };
    public static final String TAG = Language.class.getSimpleName();

    /**
     * Carries the colour passed to the constructor; getFlags and getColor both return it.
     */
    private final int flags;
    private final String lowerName;
    private final String code;
    /**
     * One UriBuilder per language, built from the lowercase name and handed out by all five store
     * getters.
     */
    private final UriBuilder store;

    private final int nameResId;

    final private String title;

    /**
     * Maps the app's package name to an edition and returns that edition's language, or null when
     * AppEdition.fromPackageName finds no edition.
     */
    public static Language forPackage(Context context) {
        String packageName = context.getPackageName();
        AppEdition edition = AppEdition.fromPackageName(packageName);
        if (edition == null) {
            return null;
        }
        return edition.getLanguage();
    }

    public static Language fromContext(Context context) {
        return forPackage(context);
    }

    /**
     * Looks for a language code in the first two path segments of the uri.
     */
    public static Language fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no path segments yields null.
        List<String> paths = uri.getPathSegments();
        if (paths.isEmpty()) {
            return null;
        }
        // Scans at most two segments. For the path "/dict/cmn/x", the segment "dict" matches
        // nothing and "cmn" gives CMN.
        for (int i = 0; i < Math.min(paths.size(), 2); i++) {
            Language language = fromCode(paths.get(i));
            if (language != null) {
                return language;
            }
        }
        return null;
    }

    public static Language fromCode(String language) {
        // Blank codes return null without attempting valueOf.
        if (TextHelper.isBlank(language)) {
            return null;
        }

        try {
            // Constant names are matched case-insensitively, so "yue" or "En" resolve directly.
            // valueOf throws for anything else, and then only the aliases "zh" and "eng" are
            // accepted.
            return Language.valueOf(language.toUpperCase(Locale.US));
        } catch (Exception e) {
            if ("zh".equals(language)) {
                return CMN;
            } else if ("eng".equals(language)) {
                return EN;
            } else {
                return null;
            }
        }
    }

    public UriBuilder getStore() {
        return store;
    }

    /*
     * The store under the names its callers use: it builds the uris of plugins, add-ons and tags.
     */
    public UriBuilder getCatalog() {
        return store;
    }

    public UriBuilder getLinkBuilder() {
        return store;
    }

    public UriBuilder getPluginNamespace() {
        return store;
    }

    public UriBuilder getDictionary() {
        return store;
    }

    public LanguageHandler getDictionaryContext() {
        return getFileInfo();
    }

    public boolean isChineseVariant() {
        return this == Language.CMN || this == Language.YUE;
    }

    public abstract String[] getFieldNames(boolean debug);

    public String[] readFromBundle(Bundle bundle, boolean debug) {
        return WordUris.fromBundle(bundle, getFieldNames(debug));
    }

    /**
     * Always uses the debug field names, whatever form the bundle methods are asked for.
     */
    public String[] extractFromUri(Uri uri) {
        return WordUris.fromUri(uri, getFieldNames(true));
    }

    public void writeToBundle(String[] keyValues, Bundle bundle, boolean debug) {
        WordUris.toBundle(keyValues, bundle, getFieldNames(debug));
    }

    private Language(String title, String code, int nameResId, int flags) {
        this.title = title;
        this.code = code;
        this.nameResId = nameResId;
        this.flags = flags;
        // Lowercase constant name, e.g. "en" for EN. toString returns it, so prefsNameFor in
        // LanguagePreferences yields "en_preferences".
        this.lowerName = this.name().toLowerCase(Locale.US);
        this.store = new UriBuilder(lowerName);
    }

    public abstract Locale getLocale();

    public abstract SearchLang getTextProcessor();

    public String getDisplayName(Context context) {
        // Resolves the name through nameResId on each call, so it follows the context's current
        // locale.
        return context.getString(nameResId);
    }

    public String getCode() {
        return code;
    }

    public String getLowerName() {
        return lowerName;
    }

    public abstract LanguageHandler getLanguageHandler();

    /**
     * The language's dictionary data; the same object as getLanguageHandler.
     */
    public LanguageHandler getFileInfo() {
        return getLanguageHandler();
    }

    /**
     * EN and YUE use this default player, which resolves no sound for any syllable; CMN replaces
     * it with its own provider.
     */
    public PluginAudioProvider createAudioPlayer(List syllables,
                                                  Context context) {
        return new PluginAudioProvider(syllables, this, context) {
            @Override
            protected Pair resolveSound(String text, SingleSyllable syllable,
                                         SingleSyllable nextSyllable) {
                return null;
            }
        };
    }

    /**
     * Maps the given values onto the key names of this language, in order.
     */
    public ContentValues toContentValues(String... keyValues) {
        // Values are put in key order, so for CMN the array {t, s, p} maps to trad=t, simp=s,
        // phonetic=p. Any other length throws IllegalArgumentException.
        String[] keys = getKeyNames();
        if (keyValues.length != keys.length) {
            throw new IllegalArgumentException("invalid number of keyValues: " + keyValues);
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < keys.length; ++i) {
            values.put(keys[i], keyValues[i]);
        }
        return values;
    }

    public abstract ContentValues toValues(LookupItem item, boolean forTags);

    abstract public String[] extractValues(LookupItem entry, String[] keyValues);

    public abstract String[] getKeyNames();

    abstract public String[] getSearchArgs(LookupItem entry);

    @Override
    public String toString() {
        // Lowercase name, so string concatenation of a constant gives e.g. "cmn".
        return lowerName;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The colour the language is marked with, such as the circle of its add-ons; the same value as
     * getFlags.
     */
    public int getColor() {
        return flags;
    }
}
