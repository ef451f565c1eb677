/*
 * Turns CC-CEDICT definition text into display text. Runs of slashes become a separator, and
 * Chinese word references (simplified form, optional |traditional form, optional [pinyin]) become
 * the preferred variant followed by formatted pinyin in parentheses. linkifyText handles those
 * references and passes each stretch of text between them to linkifyBrackets, which reformats any
 * other bracketed pinyin. When spans are requested, each rewritten part gets a clickable span that
 * opens a search. format keeps all senses on one line, while formatWithBullets puts each sense on
 * its own bulleted line and also reports whether any link was added.
 */
package app.dictionary;

import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.mandarin.PinyinLanguage;
import app.mandarin.PinyinText;
import app.mandarin.ZhDictProvider;
import app.phonetic.PhoneticUtils;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;

import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;


import search.DictQuery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats references in CC-CEDICT strings
 */
public class ReferenceFormatter {

    /**
     * Group 1 is the headword, group 2 an optional traditional form after a pipe, and group 3
     * optional pinyin in square brackets, which may follow spaces. Uppercase letters and digits
     * are accepted in the character groups, so plain words such as "CL" can match too; those are
     * filtered out later.
     */
    private static final Pattern ENTRY_PATTERN = Pattern.compile(
            "([A-Z0-9\\p{InCJK_COMPATIBILITY}"
                    + "\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}"
                    + "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}"
                    + "\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}"
                    + "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}"
                    + "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}"
                    + "\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007\uff0c\u00b7]+)"
                    + "(?:\\|" // pipe followed by traditional might be present
                    + "([A-Z0-9\\p{InCJK_COMPATIBILITY}"
                    + "\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}"
                    + "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}"
                    + "\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}"
                    + "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}"
                    + "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}"
                    + "\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007\uff0c\u00b7]+))?" // end the traditional
                    // group
                    + "(?:" // optional pinyin in square brackets
                    + "\\s*" // spaces may come before the bracket
                    + "\\["
                    + "([a-zA-Z1-5 ,·]+)"
                    + "\\]"
                    + ")?"
    );

    /**
     * Matches a bracket whose pinyin starts with a letter and ends with a digit, such as [ni3
     * hao3], and captures the inner text; a bracket without a final digit is left alone.
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile(
            "\\[([a-zA-Z](?:[a-zA-Z1-5 ])*\\d)\\]");

    private final ChinesePrefs prefs;
    private final MandarinLanguage language;
    /**
     * Base content URI of the CEDICT provider, passed to every link span.
     */
    private final Uri baseUri;

    ReferenceFormatter(ChinesePrefs prefs) {
        this.prefs = prefs;
        language = MandarinLanguage.getInstance();
        baseUri = ZhDictProvider.CEDICT.getUri();
    }

    /**
     * Builds a colored span that, when clicked, searches the raw bracket text as pinyin and opens
     * the result through UriBuilder.
     */
    private static ClickableSpan makeLinkSpan(final String escapedKeyword, Uri baseUri) {
        return new ColoredClickableSpan(0xFFBA68C8) {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                UriBuilder.canOpenDetails(UriBuilder.buildSearchUriFor(
                        escapedKeyword, true, PinyinLanguage.getInstance(), context), context);
            }
        };
    }

    private Pair linkifyText(String text, String newSeparator, boolean addSpans, Word wordEntry) {
        if (TextHelper.isBlank(text))
            return Pair.create("", false);
        // With " • " as separator, "to walk/to run" becomes "to walk • to run"; any "CL:" also
        // gains a following space.
        String newText = text.replaceAll("/+", newSeparator);
        if (newText.indexOf("CL:") >= 0)
            newText = newText.replaceAll("CL:", "CL: ");
        Matcher matcher = ENTRY_PATTERN.matcher(newText);
        int prevEnd = 0;
        SpannableStringBuilder b = new SpannableStringBuilder();
        CharSequence trimmed = b;
        boolean anyLink = false;
        while (matcher.find()) {
            String simplified = matcher.group(1);
            String traditional = matcher.group(2);
            String pinyinText = matcher.group(3);
            // A match with no hanzi and neither a traditional form nor pinyin, such as a bare
            // uppercase word, is skipped. Because prevEnd does not move, its text is carried into
            // the next gap unchanged.
            if (!(ChineseText.containsHanzi(simplified) || traditional != null || pinyinText != null))
                continue;
            // linkifyBrackets returns the same String when it finds no bracket, so a non-String
            // result with spans on means a link was added.
            CharSequence gap = linkifyBrackets(newText.substring(prevEnd, matcher.start()),
                    addSpans, wordEntry);
            if (!(gap instanceof String) && addSpans)
                anyLink = true;
            b.append(gap);
            // The traditional form is the search keyword when present, while the user preference
            // decides which variant is shown.
            String keyword = traditional != null ? traditional : simplified;
            String displayKeyword = prefs.pickVariantIf(simplified, keyword, false);
            PinyinText parsedPinyin = TextHelper.isBlank(pinyinText) ? null :
                    language.createTokenizer(pinyinText);
            prevEnd = matcher.end();
            int start = b.length();
            b.append(displayKeyword);
            if (parsedPinyin != null && !parsedPinyin.isEmpty()) {
                String prettyPinyin = PhoneticUtils.toText(parsedPinyin, prefs.getPhoneticType());
                b.append(" (");
                b.append(prettyPinyin);
                b.append(')');
            }
            int end = b.length();
            // The span covers the shown keyword and its parenthesized pinyin.
            if (addSpans) {
                ClickableSpan linkSpan = LinkSpanFactory.create(
                        simplified, keyword, parsedPinyin, DictQuery.SearchType.DEFAULT, baseUri);
                b.setSpan(linkSpan, start, end, 0);
                anyLink = true;
            }
        }
        CharSequence endingGap = linkifyBrackets(newText.substring(prevEnd), addSpans, wordEntry);
        if (!(endingGap instanceof String) && addSpans)
            anyLink = true;
        b.append(endingGap);
        // trimmed starts as the builder itself and is narrowed with subSequence to drop trailing
        // whitespace, such as the space a trailing separator leaves.
        while (trimmed.length() > 0 && Character.isWhitespace(
                trimmed.charAt(trimmed.length() - 1)))
            trimmed = trimmed.subSequence(0, trimmed.length() - 1);
        return Pair.create(trimmed, anyLink);
    }

    /**
     * @param wordEntry may be null
     */
    private CharSequence linkifyBrackets(String text, boolean addSpans, Word wordEntry) {
        // Returns the input String itself when no bracket matches and a new builder otherwise;
        // linkifyText relies on that difference in type.
        Matcher matcher = BRACKET_PATTERN.matcher(text);
        int prevEnd = 0;
        SpannableStringBuilder b = null;
        while (matcher.find()) {
            if (b == null)
                b = new SpannableStringBuilder();
            b.append(text.subSequence(prevEnd, matcher.start()));
            int gapStart = prevEnd;
            prevEnd = matcher.end();
            PinyinText pinyinText = language.createTokenizer(matcher.group(1));
            b.append(" (");
            int start = b.length();
            b.append(PhoneticUtils.toText(pinyinText, prefs.getPhoneticType()));
            if (addSpans) {
                // a pronunciation after "also pr" links to the current entry
                if (text.lastIndexOf("also pr", matcher.start()) >= gapStart) {
                    ClickableSpan span = wordEntry==null?null:LinkSpanFactory.create(wordEntry.getTraditional(),
                            wordEntry.getSimplified(), pinyinText, DictQuery.SearchType.DEFAULT, baseUri);
                    if (span != null)
                        b.setSpan(span, start, b.length(), 0);
                } else {
                    // Any other bracket links to a pinyin search for its raw text.
                    ClickableSpan span = makeLinkSpan(matcher.group(1), baseUri);
                    b.setSpan(span, start, b.length(), 0);
                }
            }
            b.append(')');
        }
        if (b == null)
            return text;
        b.append(text.substring(prevEnd));
        return b;
    }

    public CharSequence format(String something, Word entry, boolean addSpans) {
        // Puts all senses on one line separated by bullets, and ignores the link flag.
        CharSequence seq =
                (CharSequence) linkifyText(something, " \u2022 ", addSpans, entry).first;
        while (seq.length() > 0 && Character.isWhitespace(seq.charAt(seq.length() - 1)))
            seq = seq.subSequence(0, seq.length() - 1);
        return seq;
    }

    public Pair formatWithBullets(String something, Word entry) {
        Pair ret = linkifyText(something, '\n' + "\u2022 ", true, entry);
        CharSequence text = (CharSequence) ret.first;
        // The first sense has no slash before it, so its bullet is added here: "a/b" becomes "• a"
        // followed by a new line "• b". The returned Boolean tells whether any clickable span was
        // added.
        if (!TextHelper.isBlank(text)) {
            text = new SpannableStringBuilder("\u2022 ").append(text);
        }

        return Pair.create(text, (Boolean) ret.second);
    }
}
