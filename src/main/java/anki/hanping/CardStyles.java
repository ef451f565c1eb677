package anki.hanping;

import android.content.Context;

import app.core.ChinesePrefs;
import app.core.ToneColors;
import app.notetype.NoteType;
import app.notetype.Tags;
import app.phonetic.PhoneticType;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class CardStyles {
    private static final String TAG = CardStyles.class.getSimpleName();

    /**
     * the pattern used to extract version number from CSS metadata
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\nversion\\s+(\\d+)\n",
            Pattern.CASE_INSENSITIVE);

    private static final int CARD_TEMPLATE_VERSION = 6;

    private static String classPattern(Language lang, String key) {
        return String.format("(?<=\\.%s_%s\\.)[A-Za-z_]+", lang.getLowerName(), key);
    }

    public static String buildPreferencesCss(ChinesePrefs prefs) {
        final Context context = prefs.getContext();
        final String prefsCss = readAsset("prefs.css", context);
        final String template = applyTemplateColors(prefs, prefsCss);
        final String stylesStr = readAsset("template.css", context);
        final long versionCode = AppUtils.getVersionCode(context);
        return String.format("/* START OF HANPING PREFERENCES */\n" +
                "%s" +
                "/* END OF HANPING PREFERENCES */\n\n" +
                ""
                + "%s\n" +
                "/* DO NOT EDIT:\n" +
                "\n" +
                "VERSION %d\n" +
                "HANPING VERSION %d\n" +
                "TIMESTAMP %s\n" +
                "*/", template, stylesStr, CARD_TEMPLATE_VERSION, versionCode, AppUtils.getDateTimeStamp());
    }

    public static String loadHeader(Context context) {
        return readAsset("header.txt", context);
    }

    public static String loadScript(String suffix, Context context) {
        return readAsset(suffix + ".js", context);
    }

    private static String readAsset(String path, Context context) {
        try {
            return TextHelper.readStream(context.getAssets().open("anki/" + path));
        } catch (IOException e) {
            FileLog.warningWithException(CardStyles.TAG, "Unable to read source: " + path, e);
            return null;
        }
    }

    public static boolean refreshCss(NoteType noteType, ChinesePrefs prefs) {
        final String oldCss = noteType.getCss();
        final String newCss;
        if (TextHelper.isBlank(oldCss)) {
            FileLog.warning(CardStyles.TAG, "CSS blank (so rebuilding): " + noteType);
            newCss = buildPreferencesCss(prefs);
        } else {
            newCss = applyTemplateColors(prefs, oldCss);
            if (AppUtils.equalsNullSafe(oldCss, newCss)) {
                // no changes needed
                return false;
            }
        }
        return noteType.updateDisplayKey(newCss);
    }

    public static String applyTemplateColors(ChinesePrefs prefs, String template) {
        String prefsCss = template;
        final PhoneticType phonUtils = prefs.getPhoneticType();
        final Language lang = Language.forPackage(prefs.getContext());
        String pattern = classPattern(lang, "hanzi_type");
        prefsCss = prefsCss.replaceAll(pattern, prefs.getHanziType().name().toLowerCase(Locale.US));
        pattern = classPattern(lang, "phonetic_type");
        prefsCss = prefsCss.replaceAll(pattern, phonUtils.name().toLowerCase(Locale.US));
        pattern = classPattern(lang, "coloring_strategy");
        prefsCss = prefsCss.replaceAll(pattern, prefs.getColoringType().name().toLowerCase(Locale.US));
        final ToneColors scheme = prefs.getColorScheme();
        final int max = scheme.getColors().length;
        for (int tone = 1; tone <= max; ++tone) {
            final String hexPrefixed = String.format("%06X", scheme.getColor(tone));
            final String hex = hexPrefixed.substring(2); // strip alpha
            pattern = "(?<=\\." + lang.getLowerName() + "_tone" + tone + "\\s?\\{color:\\s?#)[0-9a-fA-F]{6}";
            prefsCss = prefsCss.replaceAll(pattern, hex);
        }
        return prefsCss;
    }

    public static boolean containsAllTags(Set allTags, Set tags) {
        if (tags.isEmpty()) {
            return true;
        } else if (allTags.size() < tags.size()) {
            // optimization
            return false;
        }
        for (Object obj : tags) {
            String tag = (String) obj;
            tag = Tags.normalizeTag(tag);
            if (!allTags.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param css CSS of an Anki note type
     * @return true if version is missing or older than {@link #CARD_TEMPLATE_VERSION}
     */
    public static boolean isVersionOutdated(String css) {
        final Matcher matcher = VERSION_PATTERN.matcher(css);
        return !matcher.find() || Integer.parseInt(matcher.group(1)) < CARD_TEMPLATE_VERSION;
    }
}
