/*
 * Turns a dictionary Word into menu actions that open external web pages or in-app activities for
 * that word, listed in the order the user last used them. Each LinkSite constant builds its own
 * Intent from the word's simplified or traditional text, decides whether it applies to the word
 * and the current ChinesePrefs, and says whether tracking query parameters may be added. The
 * constructor loads a saved order for the dictionary's language from preferences. linksFor then
 * filters that order through isApplicable and wraps each remaining constant in a MenuAction. When
 * an action's intent is created, its link moves to the front of the shared order list and the new
 * order is written back, so the next linksFor call lists it first.
 */
package app.core;

import app.dict.words.CharInfo;
import app.dict.words.Variant;
import app.dict.words.Word;
import app.dict.words.WordOps;

import app.phonetic.PhoneticUtils;

import app.analytics.AnalyticsFacade;

import app.lookup.LookupItem;

import app.core.ChinesePrefs.HanziType;

import com.lannora.dictroid.framework.PreferenceStore;
import com.lannora.dictroid.ui.EStrokeActivity;
import com.lannora.dictroid.ui.ExternalLinksDialogActivity;
import com.lannora.dictroid.ui.WenlinCDLActivity;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

import static com.lannora.dictroid.util.TextHelper.isBlank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builds the external link {@link MenuAction}s for a word and remembers the order in which the
 * user last used the links.
 */
public class ExternalLinks implements PreferenceStore {

    /**
     * Tag passed to FileLog.d when moveToFront rewrites the saved order.
     */
    private final static String logTag = "i";

    /**
     * Taken from settings in the constructor. getTitle uses it to resolve label strings, and
     * createIntent uses it to look up the app edition for utm_source.
     */
    protected final Context context;

    /**
     * Hanzi preference and language source. Every buildIntent and isApplicable call receives it,
     * and prefsKey uses it to choose the per-language preference key.
     */
    protected final ChinesePrefs settings;

    /**
     * Preference store that loadOrder reads at construction and moveToFront writes on each
     * reorder.
     */
    protected final AppPreferences prefs;

    /**
     * Holds every LinkSite constant, most recently used first. moveToFront changes it in place,
     * and linksFor iterates it, so all actions built by this instance share one ordering.
     */
    private final List<LinkSite> order;

    /**
     * Contract that each LinkSite constant fulfils. buildIntent may return null when the word
     * yields no usable text, and createIntent then returns null too. labelResId is an Android
     * string resource id that getTitle resolves through the context.
     */
    public interface LinkIntentBuilder {
        /**
         * dictionaryId is copied onto the intent extras by createIntent, and SKRITTER_ADD_WORD
         * also sends it as a query value. listener is passed through but no constant in this enum
         * reads it.
         */
        public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                Activity listener);

        public int labelResId();
    }

    /**
     * Declaration order matters. loadOrder appends any constant missing from the saved list in
     * this order, so a constant added here appears after all saved ones. Constants override
     * addsUtmParams, isApplicable and isEnabled only where they differ from the defaults declared
     * after the last constant.
     */
    public enum LinkSite implements LinkIntentBuilder {

        /**
         * The name starts with an underscore because a Java identifier cannot begin with a digit.
         */
        _51240_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Passes SIMP as the primary type to chooseText rather than forcing simplified
                // text. A word that is traditional-only but not simplified-only still yields its
                // traditional form, whatever primary is.
                final String hanzi = variantText(word, HanziType.SIMP);
                final Uri uri = Uri.parse("https://cidian.51240.com/" + hanzi + "__cidian/");
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951624;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Hidden only when the preferred hanzi type is exactly TRAD; every other HanziType
                // value keeps the link.
                return prefs.getHanziType() != HanziType.TRAD;
            }
        },

        BAIDU_BAIKE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Same SIMP-primary selection as _51240_DICTIONARY, inserted raw into the query
                // string.
                final String hanzi = variantText(word, HanziType.SIMP);
                final Uri uri = Uri.parse("https://baike.baidu.com/search?word=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951751;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                return prefs.getHanziType() != HanziType.TRAD;
            }
        },

        BAIDU_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Same SIMP-primary text as the two constants above. Its isApplicable uses the
                // same TRAD test.
                final String hanzi = variantText(word, HanziType.SIMP);
                final Uri uri = Uri.parse("https://dict.baidu.com/s?wd=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951752;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                return prefs.getHanziType() != HanziType.TRAD;
            }
        },

        BAIDU_IMAGES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Unlike the three constants above, this follows the user's hanzi preference
                // through variantTextFor. With no isApplicable override, it is offered for every
                // word that passes the hasText gate in linksFor.
                final String hanzi = variantTextFor(word, settings);
                final Uri uri = Uri
                        .parse("https://image.baidu.com/search/index?tn=baiduimage&word=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951753;
            }

        },

        BAIDU_TRANSLATE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Percent-encoded with Uri.encode because the text goes into the URL fragment
                // after the fixed language pair.
                final String hanzi = encodedTextFor(word, settings);
                final Uri uri = Uri.parse("https://fanyi.baidu.com/#zh/en/" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951754;
            }

        },

        BING_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // The encoded text is placed before the fixed market and language parameters, so
                // those parameters always come last in the query.
                String encoded = encodedTextFor(word, settings);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.bing.com/dict/search?q=" + encoded
                                + "&mkt=zh-CN&setlang=ZH"));
            }

            @Override
            public int labelResId() {
                return 2131951755;
            }

        },

        CANTODICT {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // encodedTextFor supplies percent-encoded text for the text parameter. It is built
                // from the user's preferred variant.
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.cantonese.sheik.co.uk/dictionary/search/"
                                + "?searchtype=1&text=" + encodedTextFor(word, settings)));
            }

            @Override
            public int labelResId() {
                return 2131951779;
            }
        },

        CCCEDICT_EDITOR {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text appended as the last query value.
                final String hanzi = variantTextFor(word, settings);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://cc-cedict.org/editor/editor.php"
                                + "?handler=QueryDictionary&querydictionary_search=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131951781;
            }
        },

        CCCEDICT_GERMAN_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // appendPath percent-encodes the text as a new path segment, so no encodedText
                // call is needed here.
                final Uri uri = Uri.parse("https://handedict.zydeo.net/de/search").buildUpon()
                        .appendPath(hanzi).build();
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951782;
            }

            // The enum default is true. Returning false stops createIntent from appending
            // utm_source, utm_medium and utm_campaign to this URL.
            @Override
            public boolean addsUtmParams() {
                return false;
            }

        },

        CCCEDICT_HUNGARIAN_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Built like CCCEDICT_GERMAN_DICTIONARY, with appendPath encoding the segment. UTM
                // parameters are also suppressed.
                final Uri uri = Uri.parse("https://chdict.zydeo.net/en/search").buildUpon()
                        .appendPath(hanzi).build();
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951783;
            }

            @Override
            public boolean addsUtmParams() {
                return false;
            }

        },

        CHARACTER_POP {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Encoded text becomes the last path segment of the page.
                final String encoded = encodedTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://characterpop.com/explode/"
                        + encoded));
            }

            @Override
            public int labelResId() {
                return 2131951787;
            }

        },

        CHINESE_GRAMMAR_WIKI {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Encoded SIMP-primary text. As with _51240_DICTIONARY, a traditional-only,
                // non-simplified-only word still yields traditional characters.
                final String hanzi = encodedVariantText(word, HanziType.SIMP);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://resources.allsetlearning.com/chinese/grammar/" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131951790;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Hidden whenever ChinesePrefs.isTraditional() returns true. This tests
                // isTraditional, not getHanziType against TRAD as the first three constants do.
                return !prefs.isTraditional();
            }

        },

        CHINESE_POD_SENTENCES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Raw preferred-variant text appended to the glossary path.
                final Uri uri = Uri.parse("https://chinesepod.com/tools/glossary/entry/" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951791;
            }
        },

        CTEXT {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Raw preferred-variant text placed in the searchu query value.
                final Uri uri = Uri.parse("https://ctext.org/searchbooks.pl?searchu=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951793;
            }
        },

        DICTIONARIST {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                final Uri uri = Uri.parse("https://www.dictionarist.com/chinese-english/" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951877;
            }
        },

        EON {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Pair.first is the simplified flag and Pair.second is the romanized string from
                // resolveTextVariant. A null pair means romanization came back blank, and no
                // intent is built.
                Pair<Boolean, String> variant = resolveTextVariant(word, settings.getHanziType());
                if (variant == null) {
                    return null;
                }
                // Explicit component intent to EStrokeActivity with no data Uri. createIntent
                // therefore skips UTM parameters, even though this constant keeps addsUtmParams at
                // true.
                Intent intent = new Intent(settings.getContext(), EStrokeActivity.class);
                intent.putExtra("hanzi", variant.second);
                intent.putExtra("simplified", variant.first);
                return intent;
            }

            @Override
            public int labelResId() {
                return 2131951918;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Returns the same true as the default, so every word that passes hasText gets
                // this link regardless of length or language.
                return true;
            }
        },

        ETYMOLOGY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // The preferred-variant text goes into the URL fragment, not the path or query.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://hanziyuan.net/#" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131951919;
            }

            @Override
            public boolean addsUtmParams() {
                return false;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Offered only when the Word reports a length() of 1. FILEFORMAT_INFO_CHARACTER,
                // GLYPH_WIKI, GRAPHEMICA, HANZI_WRITER, MAKEMEAHANZI, GALNOREL and WENLIN_CDL
                // share this test.
                return word.length() == 1;
            }
        },

        FILEFORMAT_INFO_CHARACTER {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Only the first code point is used, and codePointAt reads a full surrogate pair
                // for characters outside the BMP. For example, code point 20013 becomes the
                // lowercase hex string 4e2d.
                final String hexChar = Integer.toHexString(hanzi.codePointAt(0));
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.fileformat.info/info/unicode/char/" + hexChar
                                + "/index.htm"));
            }

            @Override
            public int labelResId() {
                return 2131951943;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                return word.length() == 1;
            }
        },

        FORVO {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Words whose language is Language.YUE get the yue fragment; every other language
                // falls back to zh.
                final String lang = word.getLanguage() == Language.YUE ? "yue" : "zh";
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://forvo.com/word/" + hanzi
                        + "/#" + lang));
            }

            @Override
            public int labelResId() {
                return 2131951953;
            }
        },

        GLYPH_WIKI {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Same hex conversion as FILEFORMAT_INFO_CHARACTER, prefixed with u to form the
                // page name. For example, 20013 gives u4e2d.
                String hexChar = Integer.toHexString(hanzi.codePointAt(0));
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.glyphwiki.org/wiki/u"
                        + hexChar));
            }

            @Override
            public int labelResId() {
                return 2131951960;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                return word.length() == 1;
            }
        },

        GOOGLE_IMAGES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                final Uri uri = Uri.parse("https://www.google.com/search?tbm=isch&q=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951969;
            }

        },

        GOOGLE_MAPS {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Starts from the user's hanzi type. It changes only when AppUtils reports a
                // network country that ChineseText classifies as a traditional or simplified
                // region.
                HanziType type = settings.getHanziType();
                String countryCode = AppUtils.getNetworkCountryIso(settings.getContext());
                // A blank country code leaves the user's preference in place. A country that is in
                // neither region set also keeps it.
                if (!isBlank(countryCode)) {
                    // prefer the country's canonical hanzi
                    if (ChineseText.isTraditionalRegion(countryCode)) {
                        type = HanziType.TRAD;
                    } else if (ChineseText.isSimplifiedRegion(countryCode)) {
                        type = HanziType.SIMP;
                    }
                }
                // variantText still applies chooseText's rule, so choosing TRAD here yields
                // simplified text for any word that is not traditional-only.
                final String hanzi = variantText(word, type);
                final Uri uri = Uri.parse("https://www.google.com/maps/search/" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951970;
            }

            @Override
            public boolean addsUtmParams() {
                // No UTM parameters are appended to the maps search path.
                return false;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Offered only when AppUtils.isNewerBuild returns false for the settings context.
                return !AppUtils.isNewerBuild(prefs.getContext());
            }

        },

        GOOGLE_NEWS {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                final Uri uri = Uri.parse("https://www.google.com/search?tbm=nws&q=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131951971;
            }

        },

        GOOGLE_TRANSLATE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                Pair<Boolean, String> variant = resolveTextVariant(word, settings.getHanziType());
                if (variant == null) {
                    // occurs when unable to romanize
                    return null;
                }
                // The simplified flag from resolveTextVariant picks the source language: true
                // sends auto, false sends zh-CN.
                String langCode = variant.first ? "auto" : "zh-CN";
                // Uri.encode is applied here to the romanized string before it goes into the
                // fragment after the language pair.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://translate.google.com/#"
                        + langCode + "|en|" + Uri.encode(variant.second)));
            }

            @Override
            public int labelResId() {
                return 2131951977;
            }

        },

        GRAPHEMICA {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text used directly as the page path.
                final String hanzi = variantTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://graphemica.com/" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131951979;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Single-length words only, like the other per-character sites.
                return word.length() == 1;
            }
        },

        HANZI_WRITER {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // normalizeWord runs first, then firstSyllable takes its first syllable. A null
                // syllable, or one with no code-point form from asCodePointSyllable, ends with no
                // intent.
                Variant syllable = WordOps.firstSyllable(WordOps.normalizeWord(word));
                if (syllable == null) {
                    return null;
                }
                CharInfo charSyllable = WordOps.asCodePointSyllable(syllable);
                if (charSyllable == null) {
                    return null;
                }
                // The fragment takes the decimal code point, for example 20013, not the hex form
                // used by GLYPH_WIKI. The traditional or simplified code point follows
                // ChinesePrefs.isTraditional().
                int codePoint = settings.isTraditional() ? charSyllable.getTraditionalCodePoint()
                        : charSyllable.getSimplifiedCodePoint();
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://chanind.github.io/hanzi-writer-data/#" + codePoint));
            }

            @Override
            public int labelResId() {
                return 2131952030;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                return word.length() == 1;
            }

        },

        HANZICRAFT {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text, despite the local name, appended to the character
                // path.
                String encoded = variantTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://hanzicraft.com/character/" + encoded));
            }

            @Override
            public int labelResId() {
                return 2131952031;
            }

            @Override
            public boolean isApplicable(Word item, ChinesePrefs settings) {
                // Returns the same true as the default. Unlike the per-character constants around
                // it, this one is offered for words of any length.
                return true;
            }

        },

        HUMANUNM_CHARACTER_DATABASE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // TRAD is passed as the primary type, but a word that is not traditional-only
                // still returns simplified text from chooseText.
                final String str = variantText(word, HanziType.TRAD);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://humanum.arts.cuhk.edu.hk/Lexis/lexi-mf/bronzePiece.php?piece="
                                + str));
            }

            @Override
            public int labelResId() {
                return 2131952046;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Requires both a hanzi type other than SIMP and a word length() of 1.
                return prefs.getHanziType() != HanziType.SIMP && word.length() == 1;
            }
        },

        ICIBA {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text used as the page path.
                final String str = variantTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iciba.com/" + str));
            }

            @Override
            public int labelResId() {
                return 2131952049;
            }
        },

        JUKUU_SENTENCES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Percent-encoded preferred-variant text placed in the q parameter.
                final String hanzi = encodedTextFor(word, settings);
                final Uri uri = Uri.parse("http://www.jukuu.com/search.php?q=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952095;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Offered for Mandarin words only, and hidden when the hanzi type is exactly TRAD.
                // LANCASTER_CORPUS, LINE, LINE_SENTENCES and WORDREFERENCE use the same two
                // checks.
                if (!isMandarin(word)) {
                    return false;
                }
                if (settings.getHanziType() == HanziType.TRAD) {
                    return false;
                }
                return true;
            }
        },

        LANCASTER_CORPUS {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Text is percent-encoded before String.format runs. Any % signs it contains are
                // argument content and are never read as format specifiers.
                final String simpChars = encodedVariantText(word, HanziType.SIMP);
                // The only specifier in the template is the single %s for the search string. Every
                // other corpus setting is fixed.
                final String url = String.format(
                        "http://corpus.leeds.ac.uk/cgi-bin/cqp.pl?searchstring=%s"
                                + "&corpuslist=LCMC&searchtype=conc&contextsize=60c&"
                                + "sort1=word&sort2=right&terminate=100&llstat=on&cleft=0&"
                                + "cright=1&cfilter=", simpChars);
                final Uri uri = Uri.parse(url);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952098;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                if (settings.getHanziType() == HanziType.TRAD) {
                    return false;
                }
                return true;
            }
        },

        LEIDEN_WEIBO_CORPUS {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Percent-encoded preferred-variant text placed in the word2 parameter.
                final String hanzi = encodedTextFor(word, settings);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://lwc.daanvanesch.nl/words.php?word2=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952107;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Mandarin words only; the hanzi type is not checked.
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        LINE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Same encoded SIMP-primary text as LINE_SENTENCES. The two differ only in the
                // route after the hash.
                final String simpStr = encodedVariantText(word, HanziType.SIMP);
                final Uri uri = Uri
                        .parse("https://dict.naver.com/linedict/zhendict/#/cnen/search?query="
                                + simpStr);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952111;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                if (settings.getHanziType() == HanziType.TRAD) {
                    return false;
                }
                return true;
            }

        },

        LINE_SENTENCES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // The example route of the same site, fed the same text as LINE.
                final String simpStr = encodedVariantText(word, HanziType.SIMP);
                final Uri uri = Uri
                        .parse("https://dict.naver.com/linedict/zhendict/#/cnen/example?query="
                                + simpStr);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952112;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                if (settings.getHanziType() == HanziType.TRAD) {
                    return false;
                }
                return true;
            }

        },

        LINGUEE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text as the query value.
                String chars = variantTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.linguee.com/english-chinese/search?source=chinese&query="
                                + chars));
            }

            @Override
            public int labelResId() {
                return 2131952113;
            }
        },

        MAKEMEAHANZI {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String encoded = variantTextFor(word, settings);
                // Decimal code point of the first character, for example 20013, placed after the
                // codepoint route.
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://makemeahanzi.herokuapp.com/#/codepoint/"
                                + encoded.codePointAt(0)));
            }

            @Override
            public int labelResId() {
                return 2131952139;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                return word.length() == 1;
            }
        },

        MDBG_CHARACTER_DICT {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Percent-encoded preferred-variant text in the cdqchi parameter.
                final String hanzi = encodedTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.mdbg.net/chindict/chindict.php?page=chardict&cdqchi="
                                + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952165;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Mandarin words only, as for MDBG_WORD_DICT.
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        MDBG_WORD_DICT {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // wdrst is 1 when ChinesePrefs.isTraditional() is true and 0 otherwise. It is sent
                // alongside the encoded text in wdqb.
                final String trad = settings.isTraditional() ? "1" : "0";
                final String hanzi = encodedTextFor(word, settings);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.mdbg.net/chindict/chindict.php?page=worddict&wdrst="
                                + trad + "&wdqb=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952166;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        NAVER {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // SIMP-primary raw text, with the same chooseText fallback as _51240_DICTIONARY.
                final String hanzi = variantText(word, HanziType.SIMP);
                return new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://zh.dict.naver.com/#/search?query=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952239;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Hidden whenever ChinesePrefs.isTraditional() returns true.
                return !prefs.isTraditional();
            }

        },

        POPUP_CHINESE {

            // Declared before buildIntent here; member order inside a constant body has no effect.
            @Override
            public int labelResId() {
                return 2131952322;
            }

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Raw preferred-variant text used as the search path.
                final String hanzi = variantTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://popupchinese.com/search/" + hanzi));
            }

        },

        SKRITTER {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final Context context = settings.getContext();
                // getSystemService returns null when the telephony service is unavailable. In that
                // case iso stays null and the default host is used.
                final TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                final String iso = tm == null ? null : tm.getNetworkCountryIso();
                // Only an exact match on cn picks the China-specific host; any other value,
                // including null, picks the default.
                final String host = "cn".equals(iso) ? "skritter.cn" : "skritter.com";
                // appendPath percent-encodes the word text as a path segment, and
                // appendQueryParameter encodes the referral value.
                final Uri.Builder builder = new Uri.Builder().scheme("https").authority(host)
                        .appendEncodedPath("practice/zh").appendPath(variantTextFor(word, settings))
                        .appendQueryParameter("siteref", "lannora");
                return new Intent(Intent.ACTION_VIEW, builder.build());
            }

            @Override
            public int labelResId() {
                return 2131952416;
            }
        },

        SKRITTER_ADD_WORD {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings, Activity listener) {
                final Context context = settings.getContext();
                final TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                final String iso = tm == null ? null : tm.getNetworkCountryIso();
                final String host = "cn".equals(iso) ? "skritter.cn" : "skritter.com";
                final Uri.Builder builder = new Uri.Builder().scheme("https").authority(host)
                        .appendEncodedPath("vocab/api/add").appendQueryParameter("from", "Hanping")
                        .appendQueryParameter("siteref", "lannora")
                        .appendQueryParameter("lang", "zh");
                // All three conditions on the Word must hold before both character forms, the
                // plain-text reading from PhoneticUtils and the definition source are sent.
                // Otherwise only one word value is added.
                if (word.isTraditionalOnly() && word.isSimplifiedOnly() && word.hasPhonetic()) {
                    builder.appendQueryParameter("word", word.getSimplified())
                            .appendQueryParameter("trad", word.getTraditional())
                            .appendQueryParameter("rdng", PhoneticUtils.toPlainText(word.getPhonetic()));
                    // A blank dictionaryId is replaced with the literal placeholder <unknown>.
                    builder.appendQueryParameter("defn", isBlank(dictionaryId) ? "<unknown>" : dictionaryId);
                } else {
                    // only a single version of the word can be sent, so use the user's preference
                    builder.appendQueryParameter("word", variantTextFor(word, settings));
                }
                return new Intent(Intent.ACTION_VIEW, builder.build());
            }

            @Override
            public int labelResId() {
                return 2131952414;
            }

            @Override
            public boolean isEnabled() {
                // Disabled. linksFor still lists this action, but its MenuAction reports isEnabled
                // as false.
                return false;
            }
        },

        SPREAD_THE_SIGN {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // SIMP-primary raw text for the simplified-Chinese search page.
                String hanzi = variantText(word, HanziType.SIMP);
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.spreadthesign.com/zh.hans.cn/search/?q=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952419;
            }

            @Override
            public boolean addsUtmParams() {
                return false;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Hidden whenever ChinesePrefs.isTraditional() returns true.
                return !prefs.isTraditional();
            }
        },

        STACKEXCHANGE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings, Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Raw preferred-variant text as the search query.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://chinese.stackexchange.com/search?q=" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952423;
            }
        },

        TATOEBA_SENTENCES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // The search pair is fixed to Mandarin-to-English, and isApplicable limits the
                // link to Mandarin words.
                final Uri uri = Uri.parse("https://tatoeba.org/eng/sentences/search?from=cmn&to=eng&query=" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952475;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        GALNOREL {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // The codepoint parameter receives the percent-encoded character text itself, not
                // a numeric code point.
                final String hanzi = encodedTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.unicode.org/cgi-bin/GetGalnorelData.pl?codepoint="
                                + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952553;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Single-length words only.
                return word.length() == 1;
            }
        },

        WENLIN_CDL {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // A null text yields no intent, and createIntent then returns null.
                if (hanzi == null) {
                    return null;
                }
                // Explicit in-app intent with no data Uri; addsUtmParams is also false here.
                Intent intent = new Intent(settings.getContext(), WenlinCDLActivity.class);
                intent.putExtra("hanzi", hanzi);
                return intent;
            }

            @Override
            public int labelResId() {
                return 2131952601;
            }

            @Override
            public boolean addsUtmParams() {
                return false;
            }

            @Override
            public boolean isApplicable(Word item, ChinesePrefs settings) {
                // Single-length words only, checked on the item parameter.
                return item.length() == 1;
            }

        },

        WIKIPEDIA {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = variantTextFor(word, settings);
                // Raw preferred-variant text used as the article path.
                final Uri uri = Uri.parse("https://zh.wikipedia.org/wiki/" + hanzi);
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952605;
            }
        },

        WIKTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final String hanzi = encodedTextFor(word, settings);
                // The fragment picks the Mandarin section for CMN words and the Cantonese section
                // for every other language.
                final Uri uri = Uri.parse("https://en.wiktionary.org/wiki/" + hanzi + "#"
                        + (isMandarin(word) ? "Mandarin" : "Cantonese"));
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            @Override
            public int labelResId() {
                return 2131952606;
            }
        },

        WORDREFERENCE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // SIMP-primary raw text used as the page path.
                final String hanzi = variantText(word, HanziType.SIMP);
                return new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.wordreference.com/zhen/" + hanzi));
            }

            @Override
            public int labelResId() {
                return 2131952612;
            }

            @Override
            public boolean addsUtmParams() {
                return false;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Mandarin only, and hidden when the hanzi type is exactly TRAD.
                if (!isMandarin(word)) {
                    return false;
                }
                if (prefs.getHanziType() == HanziType.TRAD) {
                    return false;
                }
                return true;
            }

        },

        WWWJDIC {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Boolean.FALSE makes chooseText return getTraditional whatever the hanzi
                // preference. A null traditional form gives no intent.
                String trad = chooseText(word, Boolean.FALSE, HanziType.TRAD);
                if (trad == null) {
                    return null;
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.edrdg.org/cgi-bin/wwwjdic?1MUJ"
                        + trad));
            }

            @Override
            public int labelResId() {
                return 2131952614;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs prefs) {
                // Shown only when ChinesePrefs.isTraditional() returns true, the opposite of the
                // SIMP-leaning constants.
                return prefs.isTraditional();
            }
        },

        YELLOWBRIDGE {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final Uri.Builder builder = Uri.parse("https://www.yellowbridge.com/chinese")
                        .buildUpon();
                // A length() of 1 uses the character search page with the zi parameter; longer
                // words use the dictionary page with word. appendQueryParameter encodes both
                // values.
                if (word.length() == 1) {
                    builder.appendEncodedPath("charsearch.php").appendQueryParameter("zi",
                            variantTextFor(word, settings));
                } else {
                    builder.appendEncodedPath("dictionary.php").appendQueryParameter("word",
                            variantTextFor(word, settings));
                }
                // characterMode is t or s according to isTraditional, set separately from which
                // text variantTextFor chose.
                builder.appendQueryParameter("characterMode", settings.isTraditional() ? "t" : "s");
                return new Intent(Intent.ACTION_VIEW, builder.build());
            }

            @Override
            public int labelResId() {
                return 2131952621;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        YELLOWBRIDGE_SENTENCES {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                final Uri.Builder builder = Uri.parse("https://www.yellowbridge.com/chinese")
                        .buildUpon().appendEncodedPath("sentsearch.php").appendQueryParameter("word",
                                variantTextFor(word, settings));
                // Same characterMode rule as YELLOWBRIDGE, applied to the sentence search page.
                builder.appendQueryParameter("characterMode", settings.isTraditional() ? "t" : "s");
                return new Intent(Intent.ACTION_VIEW, builder.build());
            }

            @Override
            public int labelResId() {
                return 2131952622;
            }

            @Override
            public boolean isApplicable(Word word, ChinesePrefs settings) {
                // Mandarin words only.
                if (!isMandarin(word)) {
                    return false;
                }
                return true;
            }
        },

        YOUDAO_DICTIONARY {

            @Override
            public Intent buildIntent(Word word, String dictionaryId, ChinesePrefs settings,
                    Activity listener) {
                // Percent-encoded preferred-variant text in the q parameter.
                final String encoded = encodedTextFor(word, settings);
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://dict.youdao.com/search?q="
                        + encoded));
            }

            @Override
            public int labelResId() {
                return 2131952624;
            }

        };

        /**
         * Compares only with Language.CMN, so YUE and every other language count as non-Mandarin.
         */
        private static boolean isMandarin(Word word) {
            return word.getLanguage() == Language.CMN;
        }

        /**
         * Default true: createIntent appends three UTM query parameters to the intent's data Uri.
         * Constants that return false keep their URL unchanged.
         */
        public boolean addsUtmParams() {
            return true;
        }

        /**
         * Default: offered for every word. linksFor has already dropped words with no text for the
         * preferred hanzi type before this runs.
         */
        public boolean isApplicable(Word word, ChinesePrefs prefs) {
            return true;
        }

        /**
         * Default enabled. SKRITTER_ADD_WORD is the one constant that overrides this.
         */
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String toString() {
            // Keeps the string form equal to the constant name, which is the form LinkSite.valueOf
            // parses in loadOrder.
            return name();
        }

    }

    /**
     * Reads the saved order immediately, so settings must already report the language that
     * prefsKey needs. That order then lasts for the life of this instance.
     */
    public ExternalLinks(ChinesePrefs settings) {
        this.context = settings.getContext();
        this.settings = settings;
        this.prefs = AppPreferences.getInstance(context);
        // prefsKey() is evaluated here and again on each moveToFront, so a language change in
        // settings moves later writes to a different key.
        this.order = loadOrder(prefsKey());
    }

    /**
     * Saved names come first, in saved order, and any constant not among them is appended in
     * declaration order. For example, a saved list of WIKIPEDIA then BAIDU_BAIKE gives WIKIPEDIA,
     * BAIDU_BAIKE, _51240_DICTIONARY, BAIDU_DICTIONARY, BAIDU_IMAGES and so on.
     */
    private List<LinkSite> loadOrder(String prefsKey) {
        List<LinkSite> savedOrder = AppUtils.loadEnumListFromPrefs(prefsKey,
                new AppUtils.EnumParser<LinkSite>() {

                    @Override
                    public LinkSite parse(String value) {
                        // valueOf throws IllegalArgumentException for a name matching no constant.
                        // Renaming or removing a constant therefore changes how stored lists
                        // parse.
                        return LinkSite.valueOf(value);
                    }

                }, prefs);
        // A new mutable list, because moveToFront later removes and inserts entries in it.
        List<LinkSite> order = new ArrayList<LinkSite>();
        order.addAll(savedOrder);
        // Makes every constant present even when the stored list is empty or lacks constants
        // declared since it was saved.
        for (LinkSite link : LinkSite.values()) {
            if (!order.contains(link)) {
                order.add(link);
            }
        }
        return order;
    }

    /**
     * The returned action captures link, word and dictionaryId. Nothing is reordered, logged or
     * built until createIntent runs.
     */
    private MenuAction buildAction(final LinkSite link, final Word word, final String dictionaryId) {
        return new MenuAction() {

            @Override
            public Intent createIntent(Activity listener) {
                // Reordering and the outgoing_link analytics event happen before buildIntent. They
                // take place even when the link then returns a null intent.
                moveToFront(link);
                AnalyticsFacade.eventBuilder("outgoing_link").withParam("referrer", link.name())
                        .withWordParam("simpleWord", word).send();
                final Intent intent = link.buildIntent(word, dictionaryId, settings, listener);
                if (intent == null) {
                    return null;
                }
                // Runs only when the link allows UTM parameters and the intent has a data Uri.
                // In-app intents such as EON's have none and pass through unchanged.
                if (link.addsUtmParams()) {
                    final Uri data = intent.getData();
                    if (data != null) {
                        final Uri.Builder builder = data.buildUpon();
                        // utm_source is the AppEdition key for this context; medium and campaign
                        // are fixed strings.
                        builder.appendQueryParameter("utm_source",
                                AppEdition.fromContext(context).key);
                        builder.appendQueryParameter("utm_medium", "android");
                        builder.appendQueryParameter("utm_campaign", "hanping_links");
                        intent.setData(builder.build());
                    }
                }
                // Word details and dictionaryId are attached as extras on every non-null intent,
                // whether it targets a web page or an in-app activity.
                ExternalLinksDialogActivity.putWordExtras(word, dictionaryId, intent);
                return intent;
            }

            @Override
            public CharSequence getTitle() {
                int labelResId = link.labelResId();
                // The label is resolved through the context on each getTitle call, not cached.
                return context.getString(labelResId);
            }

            @Override
            public boolean isEnabled() {
                // Delegates to the constant, so SKRITTER_ADD_WORD reports false and every other
                // link true.
                return link.isEnabled();
            }

        };
    }

    /**
     * The flag uses the same rule as chooseText. The && binds tighter than ||, so it is true when
     * the word is not traditional-only, or when primary is not traditional and the word is
     * simplified-only. Romanization uses SIMP when the flag is true and TRAD otherwise. A blank
     * romanization returns null, and callers then return no intent.
     */
    protected static Pair<Boolean, String> resolveTextVariant(Word word, HanziType primary) {
        boolean isSimp = !word.isTraditionalOnly() || !primary.isTraditional()
                && word.isSimplifiedOnly();
        String romanized = WordOps.romanize(word, isSimp ? HanziType.SIMP : HanziType.TRAD);
        if (isBlank(romanized)) {
            return null;
        }
        return Pair.create(isSimp, romanized);
    }

    /**
     * simplified works as three states. Boolean.TRUE returns getSimplified, Boolean.FALSE returns
     * getTraditional, and null falls back to the word's only-flags and primary. Both tests use ==,
     * so only the Boolean.TRUE and Boolean.FALSE instances take the first two branches.
     */
    protected static String chooseText(Word word, Boolean simplified, HanziType primary) {
        if (simplified == Boolean.TRUE) {
            return word.getSimplified();
        } else if (simplified == Boolean.FALSE) {
            return word.getTraditional();
        }
        // don't know whether simplified is desired or not
        if (!word.isTraditionalOnly() || !primary.isTraditional() && word.isSimplifiedOnly()) {
            // omit the traditional variant
            return word.getSimplified();
        }
        // Reached only when the word is traditional-only and either primary.isTraditional() is
        // true or the word is not simplified-only. For example, a word that is traditional-only
        // but not simplified-only always lands here, whatever primary is.
        return word.getTraditional();
    }

    /**
     * Returns raw, unencoded text. Callers that need percent-encoding use encodedTextFor or let
     * Uri.Builder encode through appendPath or appendQueryParameter.
     */
    protected static String variantText(Word word, HanziType hanziType) {
        return chooseText(word, null, hanziType);
    }

    /**
     * Uses the user's current HanziType as the primary for chooseText's null-preference rule.
     */
    protected static String variantTextFor(Word word, ChinesePrefs settings) {
        return variantText(word, settings.getHanziType());
    }

    private String prefsKey() {
        // The cast requires settings.getLanguage() to return a Dictionary. Each dictionary
        // language then gets its own saved order, keyed by its lower name plus the
        // ExternalLinkList suffix.
        Language lang = ((Dictionary) settings.getLanguage()).getLanguage();
        return lang.getLowerName() + "ExternalLinkList";
    }

    /**
     * The Boolean goes to chooseText as its simplified argument, so TRUE selects simplified text
     * despite this parameter's name. Blank text gives null; otherwise Uri.encode percent-encodes
     * every character outside the unreserved set, so a space becomes %20.
     */
    protected static String encodedText(Word word, Boolean prefersTraditional, HanziType hanziType) {
        String text = chooseText(word, prefersTraditional, hanziType);
        if (isBlank(text)) {
            return null;
        }
        return Uri.encode(text);
    }

    /**
     * Encoded counterpart of variantText, with no forced variant.
     */
    protected static String encodedVariantText(Word word, HanziType hanziType) {
        return encodedText(word, null, hanziType);
    }

    /**
     * Encoded counterpart of variantTextFor, following the user's hanzi preference.
     */
    protected static String encodedTextFor(Word word, ChinesePrefs settings) {
        return encodedVariantText(word, settings.getHanziType());
    }

    /**
     * linksFor uses this as a gate: with no text for the preferred type, no links are built at
     * all.
     */
    protected static boolean hasText(Word word, HanziType hanziPref) {
        return !isBlank(variantText(word, hanziPref));
    }

    private void moveToFront(LinkSite link) {
        // order always holds every constant, so index 0 exists. Clicking the current first entry
        // writes nothing.
        if (order.get(0) == link) {
            return;
        }
        // Example: order A, B, C and a click on C gives C, A, B, which is then joined with commas
        // and stored under prefsKey.
        order.remove(link);
        order.add(0, link);
        FileLog.d(logTag, "Updating prefs with new ordering of external links...");
        SharedPreferences.Editor editor = prefs.edit();
        String text = AppUtils.joinWithCommas(order);
        editor.putString(prefsKey(), text);
        // apply() writes to disk asynchronously. The in-memory order is already updated, so later
        // linksFor calls on this instance see it at once.
        editor.apply();
    }

    @Override
    public LinkedHashSet<MenuAction> loadItems(LookupItem item, String results) {
        // The LookupItem must be a Word, or the cast throws ClassCastException. The results string
        // is forwarded as the dictionary id.
        return linksFor((Word) item, results);
    }

    /**
     * Builds a fresh action set from the current order on each call, so a link used from an
     * earlier set comes first in the next one. Disabled links are included and report isEnabled as
     * false.
     */
    public LinkedHashSet<MenuAction> linksFor(Word word, String results) {
        LinkedHashSet<MenuAction> actions = new LinkedHashSet<MenuAction>();
        // The gate uses the user's hanzi type, while constants that pass SIMP or TRAD as primary
        // may still choose the other form later.
        if (!hasText(word, settings.getHanziType())) {
            return actions;
        }
        // links are offered in the user's most recently used order
        for (LinkSite link : order) {
            if (!link.isApplicable(word, settings)) {
                continue;
            }
            // The LinkedHashSet keeps the iteration order of order, so the menu follows most
            // recent use.
            actions.add(buildAction(link, word, results));
        }
        return actions;
    }
}
