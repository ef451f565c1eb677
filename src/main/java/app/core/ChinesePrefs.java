/*
 * Stores and reads the Chinese dictionary's display settings (script, phonetic system, tone
 * colors, stroke mode, font) in a per-language ContextPrefs, sharing one ChinesePrefs per
 * Dictionary through a static map. getInstance creates that instance lazily through
 * createAndImport. When this app's own prefs for the language are empty, createAndImport copies
 * prefs from another installed edition whose content provider returns them. Each getter reads a
 * string under a ChinesePrefNames key, parses it into an enum or ToneColors, and falls back to a
 * language default when the value is missing or unreadable; setters store enum names. HanziType
 * also formats traditional/simplified word pairs for display.
 */
package app.core;

import cantonese.JyutpingSystem;
import app.analytics.AnalyticsFacade;
import font.FontLoader;
import app.mandarin.MandarinLanguage;
import app.mandarin.PinyinLanguage;
import app.mandarin.PinyinSystem;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.search.SearchLang;
import english.EnglishLanguage;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;

import com.lannora.dictroid.lang.zh.ui.ColorPickerActivity;
import com.lannora.dictroid.lang.zh.ui.ZhPreferenceActivity;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ContextPrefs;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LanguagePreferences;
import com.lannora.dictroid.util.ProviderUris;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.lib.common.AppResources;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChinesePrefs extends LanguagePreferences {

    private static final String TAG = ChinesePrefs.class.getSimpleName();

    /**
     * One instance per Dictionary. Entries are added only inside getInstance's synchronized block
     * and are never removed in this class, so later changes to the settings are seen through the
     * same object.
     */
    private static final Map<Dictionary,ChinesePrefs> instances = new ConcurrentHashMap<>();

    /**
     * Returns the prefs another edition exposes for this language. Returns null when the edition
     * has no store URI for it or its provider yields nothing. A "DEFAULT" font value is dropped
     * when this app cannot load a default font; with the key unset, getPrefsName then answers
     * "SYSTEM" instead of a font this app cannot show.
     */
    private static Map readImportablePrefs(AppEdition edition,
                                           Dictionary language, Context c) {
        Uri storeUri = edition.getStoreUriFor(language.getLanguage());
        if (storeUri == null) {
            return null;
        }
        final Map rval = queryPrefsProvider(storeUri, c);
        if (rval != null) {
            final String prefsFont = (String) rval.get("hanziFont");
            if ("DEFAULT".equals(prefsFont)) {
                if (!FontLoader.hasDefaultFont(c)) {
                    FileLog.debug(TAG, "removing default font pref because this app has no access to it");
                    rval.remove("hanziFont");
                }
            }
        }
        return rval;
    }

    /**
     * Reads a key/value table from a content provider into an insertion-ordered map. Returns null
     * when the query throws, the cursor is null or has no rows, or a column is missing. Rows with
     * a null key or null value are skipped. The URI must not be null. Once a cursor is obtained,
     * it is closed on every path.
     */
    private static Map queryPrefsProvider(Uri userDataProviderUri,
                                          Context context) {
        if (userDataProviderUri == null) {
            throw new NullPointerException("userDataProviderUri null");
        }
        final Cursor cursor;
        try {
            cursor = context.getContentResolver().query(userDataProviderUri, null, null, null, null);
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        final String KEY = "key", VALUE = "value";
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            final Map map = new LinkedHashMap();
            final int keyIndex = cursor.getColumnIndexOrThrow(KEY);
            final int valueIndex = cursor.getColumnIndexOrThrow(VALUE);
            while (cursor.moveToNext()) {
                final String value = cursor.getString(valueIndex);
                if (value == null) {
                    continue;
                }
                final String key = cursor.getString(keyIndex);
                if (key != null) {
                    map.put(key, value);
                }
            }
            return map;
        } catch (Exception e) {
            FileLog.errorWithException(TAG, "Failed to read zh prefs provider", e);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the instance for a language. If the app already has prefs for it, they are used as
     * they are. Otherwise the other installed editions are tried in the order
     * AppEdition.getOtherEditions gives; the first whose non-empty prefs are accepted by
     * putAllFromMap wins and ends the loop.
     */
    private static ChinesePrefs createAndImport(Dictionary language,
                                                Context context) {
        final Context appContext = AppUtils.getApplicationContextSafe(context);
        final ContextPrefs prefs = LanguagePreferences.forLanguage(language.getLanguage(), appContext);
        if (!prefs.isEmpty2()) {
            return new ChinesePrefs(language, prefs, appContext);
        }
        FileLog.info(TAG, "Are there some prefs to import from another Hanping app?");
        PackageManager packageManager = appContext.getPackageManager();
        for (AppEdition edition : AppEdition.getOtherEditions(appContext)) {
            if (edition.isInstalled(packageManager)) {
                Map importablePrefs = readImportablePrefs(edition, language, appContext);
                if (importablePrefs != null && !importablePrefs.isEmpty()) {
                    // The source's lastModified entry is removed before copying, so it enters
                    // neither these prefs nor the analytics event.
                    importablePrefs.remove("lastModified");
                    if (prefs.putAllFromMap(importablePrefs)) {
                        FileLog.info(TAG, "Imported " + edition + " " + language.getLanguage() + " prefs: " + importablePrefs);
                        AnalyticsFacade
                                .legacyEventBuilder(
                                        AnalyticsFacade.LogCategory.USER, "importPrefs")
                                .put("source", edition.packageName)
                                .put("destination", appContext.getPackageName())
                                .put("lang", language.getLanguage().getCode())
                                .putAll(importablePrefs)
                                .log();
                        break;
                    }
                }
            }
        }
        // A lastModified entry of 0 is stored so the store is not left empty after a search that
        // found nothing to import.
        if (prefs.isEmpty2()) {
            FileLog.info(TAG, "Could not find any prefs to import from other Hanping apps");
            prefs.edit().putLong("lastModified", 0).apply();
        }
        // Built through the two-argument constructor, which looks the language's prefs up again
        // with forLanguage rather than reusing the local prefs variable.
        return new ChinesePrefs(language, appContext);
    }

    /**
     * Returns a new instance for the context's current dictionary that is not cached in instances.
     * Its getPrefs is overridden to return the prefs looked up here with the given context, not
     * the application context that getInstance uses.
     */
    public static ChinesePrefs fromCurrentLanguage(Context context) {
        final Dictionary language = Dictionary.fromContext(context);
        final ContextPrefs prefs = LanguagePreferences.forLanguage(language.getLanguage(), context);
        return new ChinesePrefs(language, context) {
            @Override
            public ContextPrefs getPrefs() {
                return prefs;
            }
        };
    }

    // Entries whose class is assignable from cls come first; ties are ordered by name.
    private static Comparator comparatorFor(final Class cls) {
        return new Comparator<SearchLang>() {
            // Two equal entries compare as 0, and a null entry sorts before a non-null one. An
            // entry matches when cls is its class or a subclass of it. For example, with cls =
            // PinyinLanguage.class, a PinyinLanguage entry sorts before any entry whose class is
            // not a supertype of PinyinLanguage; entries on the same side are then ordered by
            // getName.
            public int compareLangs(SearchLang lhs, SearchLang rhs) {
                if (AppUtils.equalsNullSafe(lhs, rhs)) {
                    return 0;
                }
                if (lhs == null) {
                    return -1;
                }
                if (rhs == null) {
                    return 1;
                }
                final boolean lhsMatches = lhs.getClass().isAssignableFrom(cls);
                final boolean rhsMatches = rhs.getClass().isAssignableFrom(cls);
                if (lhsMatches && !rhsMatches) {
                    return -1;
                }
                if (!lhsMatches && rhsMatches) {
                    return 1;
                }
                return lhs.getName().compareTo(rhs.getName());
            }

            @Override
            public int compare(SearchLang lhs, SearchLang rhs) {
                return compareLangs(lhs, rhs);
            }
        };
    }

    /**
     * Loads this app's own prefs for the current dictionary from its user-data provider into a
     * store from ContextPrefs.createInMemory. The result is therefore neither the cached instance
     * nor backed by the language's regular prefs. With no provider data the store stays empty and
     * every getter returns its default.
     */
    public static ChinesePrefs importFromProvider(Context context) {
        final String localProviderAuthority = ProviderUris
                .getUserDataAuthority(context.getPackageName());
        final Dictionary language = Dictionary.fromContext(context);
        final Uri localProviderZhPrefsUri = ProviderUris
                .getLangPrefsUri(language.getLanguage(), localProviderAuthority);
        final Map map = queryPrefsProvider(localProviderZhPrefsUri, context);
        final ContextPrefs prefs = ContextPrefs.createInMemory(context);
        if (map != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            for (Object ob : map.entrySet()) {
                Map.Entry entry = (Map.Entry) ob;
                editor.putString((String) entry.getKey(), (String) entry.getValue());
            }
            editor.apply();
        }
        return new ChinesePrefs(language, prefs, context);
    }

    /**
     * Falls back to MandarinLanguage when the context yields no dictionary.
     */
    public static ChinesePrefs getInstance(Context context) {
        final Dictionary language = Dictionary.fromContext(context);
        return getInstance(language == null ? MandarinLanguage.getInstance() : language, context);
    }

    /**
     * Gets an instance.
     *
     * @param language the language to get the instance for
     * @param context  the context. <b>The result is not necessarily linked to this
     *                 app context!</b>
     * @return the instance
     */
    public static ChinesePrefs getInstance(Dictionary language, Context context) {
        ChinesePrefs instance = instances.get(language);
        if (instance == null) {
            // Double-checked lookup: the unlocked get serves the common case, and the second get
            // inside the lock ensures that concurrent first calls for one language create and
            // import only one instance.
            synchronized (instances) {
                instance = instances.get(language);
                if (instance == null) {
                    instance = createAndImport(language,
                            AppUtils.getApplicationContextSafe(context));
                    instances.put(language, instance);
                }
            }
        }
        return instance;
    }

    public static ChinesePrefs get(Context context) {
        return getInstance(context);
    }

    public Dictionary getDictionary() {
        return (Dictionary) language;
    }

    /**
     * The search languages of the language's hanzi, the hanzi one first.
     */
    public Set getSearchLangs() {
        return ChineseLanguage.getInstance(getDictionary().getLanguage()).getAltCodes();
    }

    public HanziType getPrimaryOption() {
        return getHanziType();
    }

    public PhoneticType getSecondaryOption() {
        return getPhoneticType();
    }

    /**
     * Applies changed settings: the font is loaded again and listeners are told of the change.
     */
    public void persist() {
        FontLoader.getInstance(this).reload();
        broadcastLanguageChange();
    }

    public void showChineseSettingsDialog(int requestCode, Fragment fragment) {
        startPreferenceActivity(requestCode, fragment);
    }

    /**
     * Formats using the stored phonetic type as is. Unlike getEffectivePhoneticType, a stored NONE
     * is passed through.
     */
    public String romanize(String word) {
        return PhoneticUtils.formatWords(word, getPhoneticType(),
                (Dictionary) language);
    }

    /**
     * Parses the stored name with the dictionary's parseSyllable. An unset value, a parse failure
     * (any Throwable, which is logged) or a null result all fall back to the dictionary's
     * getFirstSyllable.
     */
    public PhoneticType getPhoneticType() {
        final ContextPrefs prefs = getPrefs();
        String systemStr = prefs.getString(ChinesePrefNames.PHONETIC_TYPE, null);
        PhoneticType phoneticType = null;
        if (systemStr != null) {
            try {
                phoneticType = ((Dictionary) language).parseSyllable(systemStr);
            } catch (Throwable e) {
                FileLog.info(TAG, "Could not read phoneticType: " + systemStr);
            }
        }
        return phoneticType != null ? phoneticType : ((Dictionary) language)
                .getFirstSyllable();
    }

    /**
     * Similar to {@link #getPhoneticType()} except that if the user-specified
     * type is {@link PhoneticType#NONE} then the first syllable type is
     * returned.
     *
     * @return the effective phonetic type
     */
    public PhoneticType getEffectivePhoneticType() {
        final PhoneticType pt = getPhoneticType();
        return pt == PhoneticType.NONE ? ((Dictionary) language)
                .getFirstSyllable() : pt;
    }

    /**
     * Same read-parse-fallback scheme as getPhoneticType, using StrokeMode.valueOf and defaulting
     * to ANIMATED; a stored name that is no longer an enum constant also ends up as ANIMATED.
     */
    public StrokeMode getStrokeMode() {
        final ContextPrefs prefs = getPrefs();
        String strokeModeText = prefs.getString(ChinesePrefNames.HANZI_STROKE_MODE, null);
        StrokeMode strokeMode = null;
        if (strokeModeText != null) {
            try {
                strokeMode = StrokeMode.valueOf(strokeModeText);
            } catch (Throwable e) {
                FileLog.info(TAG, "Could not read strokeMode: " + strokeModeText);
            }
        }
        return strokeMode != null ? strokeMode : StrokeMode.ANIMATED;
    }

    /**
     * Defaults to enabled when the key was never written.
     */
    public boolean isBundledFontsEnabled() {
        return getPrefs().getBoolean(ChinesePrefNames.BUNDLED_FONTS_ENABLED, true);
    }

    public boolean isTraditional() {
        return getHanziType().isTraditional();
    }

    /**
     * Publishes the effective hanzi type, phonetic type, coloring type and color scheme as
     * analytics user properties. Each getter applies its own default before the value is sent.
     */
    public void logSettings() {
        AnalyticsFacade.setUserProperty("hanziType", getHanziType().name());
        AnalyticsFacade.setUserProperty("phoneticType", getPhoneticType().name());
        AnalyticsFacade.setUserProperty("coloringType", getColoringType().name());
        AnalyticsFacade.setUserProperty("coloringColors", getColorScheme().toHexString());
    }

    public void setBundledFontsEnabled(boolean enabled) {
        saveBoolPref(ChinesePrefNames.BUNDLED_FONTS_ENABLED, enabled);
    }

    /**
     * Returns false without writing when the scheme equals the current effective one. A scheme
     * equal to the colors of the language's first entry is saved as null rather than as hex; with
     * no string stored, getColorScheme falls back to that same language default.
     */
    public boolean setColorScheme(ToneColors colorScheme) {
        if (colorScheme == null) {
            throw new NullPointerException("coloring null");
        }
        if (colorScheme.equals(getColorScheme())) {
            return false;
        }
        final String colorStr;
        if (Arrays.equals(((Dictionary) getLanguage()).getFirstEntry().getColors(),
                colorScheme.colors)) {
            FileLog.info(TAG, "Setting coloring pref to default");
            colorStr = null;
        } else {
            colorStr = colorScheme.toHexString();
            FileLog.info(TAG, "Setting coloring pref to: " + colorStr);
        }
        savePref(ChinesePrefNames.COLORING_COLORS, colorStr);
        return true;
    }

    /**
     * Each of these setters stores the enum constant's name, which the matching getter turns back
     * with valueOf. A null argument is passed to savePref as null.
     */
    public void setColoringType(ColoringStrategy coloringType) {
        savePref(ChinesePrefNames.COLORING_TYPE, coloringType == null ? null : coloringType.name());
    }

    public void setHanziType(HanziType hanziType) {
        savePref(ChinesePrefNames.HANZI_TYPE, hanziType == null ? null : hanziType.name());
    }

    public void setPhoneticType(PhoneticType phoneticType) {
        savePref(ChinesePrefNames.PHONETIC_TYPE,
                phoneticType == null ? null : phoneticType.name());
    }

    public void setStrokeMode(StrokeMode strokeMode) {
        savePref(ChinesePrefNames.HANZI_STROKE_MODE,
                strokeMode == null ? null : strokeMode.name());
    }

    public boolean isDualScript() {
        return getHanziType().isDualScript();
    }

    /**
     * Both activity launchers pass the dictionary's language code in the langCode extra; the
     * result comes back to the fragment under requestCode.
     */
    public void startColorPicker(int requestCode, Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ColorPickerActivity.class);
        intent.putExtra("langCode", ((Dictionary) language).getLanguage().getCode());
        fragment.startActivityForResult(intent, requestCode);
    }

    public void startPreferenceActivity(int requestCode, Fragment fragment) {
        final Intent intent = new Intent(fragment.getActivity(), ZhPreferenceActivity.class);
        intent.putExtra("langCode", ((Dictionary) language).getLanguage().getCode());
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Stores the hanzi font choice. When it is unset, the result is "DEFAULT" if FontLoader reports
     * a default font and "SYSTEM" otherwise. "DEFAULT" is also the value readImportablePrefs
     * drops.
     */
    @Override
    public String getPrefsName() {
        final String systemStr = getPrefs().getString(ChinesePrefNames.HANZI_FONT, null);
        return systemStr != null ? systemStr : (FontLoader.hasDefaultFont(context)
                ? "DEFAULT" : "SYSTEM");
    }

    /**
     * Stores the font choice that getPrefsName reads back; a null name is passed on to savePref.
     */
    @Override
    public void setPrefsName(String name) {
        savePref(ChinesePrefNames.HANZI_FONT, name);
    }

    /**
     * Picks the class whose search-language entries sort first: JyutpingSystem for Cantonese
     * (YUE), EnglishLanguage when marked Zhuyin is chosen, and PinyinLanguage otherwise. The
     * phonetic type is read at call time, so a comparator obtained before a phonetic change keeps
     * the old order.
     */
    public Comparator getComparator() {
        final Class cls;
        if (((Dictionary) language).getLanguage() == Language.YUE) {
            cls = JyutpingSystem.class;
        } else if (getPhoneticType() == PinyinSystem.ZHUYIN_MARKED) {
            cls = EnglishLanguage.class;
        } else {
            cls = PinyinLanguage.class;
        }
        return comparatorFor(cls);
    }

    /**
     * Parses the stored hex string against the dictionary's tone count. When nothing is stored, or
     * parseColors returns null (which is logged), it returns the colors of the dictionary's first
     * entry, the same default setColorScheme compares with.
     */
    public ToneColors getColorScheme() {
        final ContextPrefs prefs = getPrefs();
        String str = prefs.getString(ChinesePrefNames.COLORING_COLORS, null);
        ToneColors colors = null;
        if (str != null) {
            colors = ToneColors.parseColors(str, ((Dictionary) language).getToneCount());
            if (colors == null) {
                FileLog.info(TAG, "Could not read coloring: " + str);
            }
        }
        return colors != null ? colors
                : new ToneColors(((Dictionary) language).getFirstEntry().getColors());
    }

    /**
     * Defaults to HANZI when the value is unset or is not a ColoringStrategy name.
     */
    public ColoringStrategy getColoringType() {
        final ContextPrefs prefs = getPrefs();
        String coloringStr = prefs.getString(ChinesePrefNames.COLORING_TYPE, null);
        ColoringStrategy coloringStrategy = null;
        if (coloringStr != null) {
            try {
                coloringStrategy = ColoringStrategy.valueOf(coloringStr);
            } catch (Throwable e) {
                FileLog.info(TAG, "Could not read coloringStrategy: " + coloringStr);
            }
        }
        return coloringStrategy != null ? coloringStrategy : ColoringStrategy.HANZI;
    }

    /**
     * Delegates to the current hanzi type's formatVariants, so dual-script types append the other
     * script in brackets.
     */
    public String pickVariant(String tradDef, String simpDef) {
        return getHanziType().formatVariants(tradDef, simpDef);
    }

    /**
     * With ifTraditional set, the pair is not formatted: tradDef is returned only for a
     * traditional type and when it is non-null, otherwise simpDef, which may itself be null. With
     * ifTraditional unset, the call is the same as pickVariant.
     */
    public String pickVariantIf(String tradDef, String simpDef, boolean ifTraditional) {
        return ifTraditional ? (isTraditional() && tradDef != null) ? tradDef : simpDef
                : getHanziType().formatVariants(tradDef, simpDef);
    }

    /**
     * Only TRAD and TRAD_SIMP count as traditional, so SIMP_TRAD yields the simplified Chinese
     * locale.
     */
    public Locale getLocale() {
        return isTraditional() ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * Falls back to the dictionary's createSettings when nothing valid is stored, so the default
     * script can depend on the context.
     */
    public HanziType getHanziType() {
        final ContextPrefs prefs = getPrefs();
        String systemStr = prefs.getString(ChinesePrefNames.HANZI_TYPE, null);
        HanziType hanziType = null;
        if (systemStr != null) {
            try {
                hanziType = HanziType.valueOf(systemStr);
            } catch (Throwable e) {
                FileLog.info(TAG, "Could not read hanziType: " + systemStr);
            }
        }
        return hanziType != null ? hanziType : ((Dictionary) language).createSettings(context);
    }

    /**
     * Comes from the FontLoader tied to this instance, which persist reloads.
     */
    public Typeface getTypeface() {
        return FontLoader.getInstance(this).getTypeface();
    }

    private ChinesePrefs(Dictionary language, Context context) {
        this(language, LanguagePreferences.forLanguage(language.getLanguage(), context), context);
    }

    private ChinesePrefs(Dictionary language, ContextPrefs prefs,
                         Context context) {
        super(language, prefs, context);
    }

    /**
     * Keys under which the settings are stored, also used when reading other editions' prefs;
     * readImportablePrefs names "hanziFont" literally. Changing a key leaves values already saved
     * or imported under the old key unread.
     */
    public static class ChinesePrefNames {
        public static final String
                PHONETIC_TYPE = "phoneticType";
        public static final String
                COLORING_COLORS = "coloringColors";
        public static final String
                COLORING_TYPE = "coloringType";
        public static final String
                HANZI_FONT = "hanziFont";
        public static final String
                HANZI_TYPE = "hanziType";
        public static final String
                HANZI_STROKE_MODE = "hanziStrokeMode";
        public static final String
                BUNDLED_FONTS_ENABLED = "bundledFontsEnabled";
    }

    /**
     * Stored by name, so a renamed or removed constant makes saved values fall back to ANIMATED in
     * getStrokeMode. Each constant carries the string resource of its label.
     */
    public enum StrokeMode {

        PLAIN(AppResources.StringRes.stroke_mode_plain),
        NUMBERED(AppResources.StringRes.stroke_mode_numbered),
        ANIMATED(AppResources.StringRes.stroke_mode_animated);

        private final int labelRes;

        StrokeMode(int labelRes) {
            this.labelRes = labelRes;
        }

        public CharSequence getLabelText(Context c) {
            return c.getText(labelRes);
        }

    }

    /**
     * Stored by name, so a saved value that no longer matches a constant reads back as HANZI in
     * getColoringType. Each constant carries its label's string resource.
     */
    public enum ColoringStrategy {

        HANZI(AppResources.StringRes.coloring_hanzi),
        PHONETIC(AppResources.StringRes.coloring_phonetic),
        NONE(AppResources.StringRes.coloring_none);

        private final int labelRes;

        ColoringStrategy(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context c) {
            return c.getString(labelRes);
        }
    }

    /**
     * SIMP and TRAD show one script. SIMP_TRAD and TRAD_SIMP show the first-named script as main
     * and the other in brackets. Values are stored by name through setHanziType.
     */
    public enum HanziType {

        SIMP,
        SIMP_TRAD,
        TRAD,
        TRAD_SIMP;

        /**
         * When one side is blank, the other side is returned alone, bracketed when it is not this
         * type's main script: for TRAD with a blank trad and simp "x" the result is "[x]". When
         * both sides are present, a dual type whose forms differ appends the other script in
         * brackets. At equal length, each character that equals main's character at the same index
         * becomes '-', except '/'. Example for SIMP_TRAD with trad "AB" and simp "aB": the result
         * is "aB [A-]".
         */
        private String formatVariants(String trad, String simp) {
            if (TextHelper.isBlank(trad)) {
                return isTraditional() ? "[" + simp + "]" : simp;
            }
            if (TextHelper.isBlank(simp)) {
                return isTraditional() ? trad : "[" + trad + "]";
            }
            final String main = isTraditional() ? trad : simp;
            if (isDualScript() && !trad.equals(simp)) {
                // the script that is not shown as main
                String other = trad;
                if (isTraditional()) {
                    other = simp;
                }
                StringBuilder builder = new StringBuilder();
                // Strings of different lengths cannot be compared index by index, so the whole
                // other form is shown.
                if (main.length() != other.length()) {
                    return builder
                            .append(main).append(" ")
                            .append('[')
                            .append(other)
                            .append(']')
                            .toString();
                }
                builder.append(main)
                        .append(" ")
                        .append('[');
                for (int i = 0; i < other.length(); i++) {
                    char rest = other.charAt(i);
                    if (rest == main.charAt(i) && rest != '/') {
                        builder.append("-");
                    } else {
                        builder.append(rest);
                    }
                }
                return builder.append(']')
                        .toString();
            } else {
                // Single-script types, and dual types whose two forms are equal, show main alone.
                return main;
            }
        }

        /**
         * Drops the secondary script: TRAD_SIMP gives TRAD, and SIMP_TRAD gives SIMP.
         */
        public HanziType toBaseScript() {
            return isTraditional() ? TRAD : SIMP;
        }

        public boolean isTraditional() {
            return this == TRAD || this == TRAD_SIMP;
        }

        public boolean isDualScript() {
            return this == TRAD_SIMP || this == SIMP_TRAD;
        }
    }

}
