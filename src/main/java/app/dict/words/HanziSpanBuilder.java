/*
 * Renders a word's hanzi into up to two SpannableStringBuilders, a simplified (primary) line and a
 * traditional (secondary) line, and forwards its phonetics to an optional PhoneticVisitor that
 * builds a ruby line. create decides which lines exist and which phonetic writer to use, then
 * passes the builder to the word, whose callbacks into the add methods write through shared append
 * helpers. A character both forms share can appear as a dash on one line, with a span that records
 * the real character. After building, applyCustomTypeface and stripUnnecessaryBrackets may each
 * run once. In clickable mode each styled character gets a ClickableHanziSpan whose onClick reads
 * the text from that character onward and opens a word lookup.
 */
package app.dict.words;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.ToneColors;
import app.phonetic.Pinyin;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.PhoneticTextWriter;
import app.phonetic.PhoneticVisitor;
import app.phonetic.Phonetic;
import app.phonetic.SpannedPhoneticWriter;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;
import font.CustomTypefaceSpan;
import search.DictQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the hanzi text of a word as spannable text in up to two scripts (primary and secondary),
 * passing the phonetics on to an optional {@link PhoneticVisitor}.
 */
public class HanziSpanBuilder extends BaseWordBuilder {

    private static final String TAG = "G";

    /**
     * Simplified line; null when create decided this line is not shown, and the append paths then
     * leave it out.
     */
    private final SpannableStringBuilder primaryText;

    /**
     * Traditional line; null when it is not shown.
     */
    private final SpannableStringBuilder secondaryText;

    /**
     * Builds the phonetic text; null when create found no phonetic to show.
     */
    private final PhoneticVisitor listener;

    /**
     * When set, each styled character gets a ClickableHanziSpan followed by a one-pixel space,
     * which extractText skips.
     */
    private final boolean clickable;

    /**
     * Maps tone numbers to colours; when null, hanzi get no ForegroundColorSpan and clickable
     * spans are given colour 0.
     */
    private final ToneColors colorSource;

    /**
     * Chooses which line dashes the characters both forms share (see appendPair).
     */
    private final boolean hasDistinctVariant;

    private final Typeface customTypeface;

    private final ChinesePrefs.HanziType script;
    /**
     * Set once a multi-form alternate list was written into an empty line, so its brackets can
     * enclose the whole line.
     */
    private boolean needsBracketStrip = false;
    /**
     * One-shot guards: each finishing step logs a warning and does nothing on a second call.
     */
    private boolean bracketsStripped = false;
    private boolean customTypefaceApplied = false;

    public HanziSpanBuilder(SpannableStringBuilder primary, SpannableStringBuilder alt,
                            PhoneticVisitor listener, ChinesePrefs.HanziType script, Typeface typeface,
                            ToneColors colorSource, Language language, boolean clickable) {
        super(language);
        this.colorSource = colorSource;
        this.primaryText = primary;
        this.secondaryText = alt;
        // Taken from the raw argument, so a null script gives false even though the field then
        // defaults to SIMP_TRAD.
        this.hasDistinctVariant = script != null && script.isTraditional();
        this.script = script == null ? ChinesePrefs.HanziType.SIMP_TRAD : script;
        this.customTypeface = typeface;
        this.listener = listener;
        this.clickable = clickable;
    }

    /**
     * Requires a non-null word; the builder it returns already holds the word's text, while
     * typeface and bracket stripping are left to the caller.
     */
    public static HanziSpanBuilder create(ZhMatcher word, ChinesePrefs.HanziType script, Typeface typeface,
                                          PhoneticType phoneticType, Typeface phoneticTypeface,
                                          ChinesePrefs.ColoringStrategy colors, ToneColors toneColors,
                                          boolean clickable) {
        if (word == null)
            throw new NullPointerException("word null");
        final PhoneticType rubyStyle = phoneticType == null ? PhoneticType.NONE : phoneticType;
        final Language fallback = word.getLanguage();
        final boolean simplifiedForm = WordOps.hasSimplified(word);
        final boolean traditionalForm = WordOps.hasTraditional(word);
        final boolean dual = WordOps.hasDistinctForms(word);
        // A simplified line is kept if the script is not traditional, if there is no traditional
        // form instead, or if a dual script shows two distinct forms; hasTrad mirrors this. E.g.
        // isTraditional() true and isDualScript() false on a word with both forms gives hasSimp
        // false and hasTrad true, so only the secondary line is built.
        final boolean hasSimp = simplifiedForm && (!script.isTraditional() || !traditionalForm
                || (script.isDualScript() && dual));
        final boolean hasTrad = traditionalForm && (script.isTraditional() || !simplifiedForm
                || (script.isDualScript() && dual));
        final boolean hasPh = word.hasPhonetic() && rubyStyle != PhoneticType.NONE;
        final SpannableStringBuilder primary = hasSimp ? new SpannableStringBuilder() : null;
        final SpannableStringBuilder alt = hasTrad ? new SpannableStringBuilder() : null;
        // Hanzi are tone-coloured only under the HANZI strategy and only when the word has a
        // phonetic to take tones from.
        final ToneColors hanziColors = !word.hasPhonetic()
                || colors != ChinesePrefs.ColoringStrategy.HANZI ? null : toneColors;
        final PhoneticVisitor source;
        if (hasPh) {
            final ToneColors phoneticColors = colors == ChinesePrefs.ColoringStrategy.PHONETIC
                    ? toneColors : null;
            // The plain writer suffices when the phonetic is neither coloured nor given its own
            // typeface; otherwise a spanned writer carries those styles.
            source = colors != ChinesePrefs.ColoringStrategy.PHONETIC && phoneticTypeface == null
                    ? new PhoneticTextWriter(rubyStyle, fallback)
                    : new SpannedPhoneticWriter(rubyStyle, phoneticTypeface, phoneticColors, fallback);
        } else
            source = null;
        final HanziSpanBuilder result = new HanziSpanBuilder(primary, alt, source, script, typeface,
                hanziColors, fallback, clickable);
        word.accept(result);
        return result;
    }

    /**
     * Reads code points from start to the end of the line, or returns "" when start is out of
     * range, such as -1 for a span no longer in the text. A dash is replaced by the code point of
     * the ClickableHanziSpan covering it, so a dashed character reads as the real hanzi; a dash
     * without a span ends a forward read and is kept as is otherwise. A forward read also stops at
     * the first non-hanzi code point.
     */
    private String extractText(SpannableStringBuilder text, int start, boolean forward) {
        if (start < 0 || start >= text.length())
            return "";
        final boolean asTouch = clickable;
        final StringBuilder result = new StringBuilder();
        for (int i = start, cp; i < text.length();
             i += Character.charCount(cp)) {
            cp = Character.codePointAt(text, i);
            if (asTouch && cp == ' ') continue;
            if (cp == '-') {// Special handling to turn dash into actual hanzi
                final ClickableHanziSpan[] spans = text.getSpans(i, i + 1,
                        ClickableHanziSpan.class);
                if (spans == null || spans.length == 0) {
                    AppLog.warning(TAG, "Could not find span for dash, so probably not a hanzi " +
                            "dash");
                    if (forward)
                        break;
                    result.appendCodePoint(cp);
                } else {
                    result.appendCodePoint(spans[0].codePoint);
                }
                continue;
            }
            if (forward && !ChineseText.isHanziCodePoint(cp)) break;
            result.appendCodePoint(cp);
        }
        return result.toString();
    }

    /**
     * indexOf yields -1 or a position at or past start, so the first branch covers the case of no
     * dash inside [start, end) with a single span; otherwise spans go on one code point at a time
     * and dashes keep the default typeface.
     */
    private static void applyTypeface(Typeface typeface, int start, int end,
                                      SpannableStringBuilder out) {
        final String text = out.toString();
        final int hanziDash = text.indexOf('-', start);
        if (hanziDash < start || hanziDash >= end) {
            out.setSpan(new CustomTypefaceSpan(typeface), start, end, 0);
            return;
        }
        // Dashes keep the default typeface
        for (int i = start, currChar, charLen; i < end; i += charLen) {
            currChar = text.codePointAt(i);
            charLen = Character.charCount(currChar);
            if (currChar == '-')
                continue;
            out.setSpan(new CustomTypefaceSpan(typeface), i, i + charLen, 0);
        }
    }

    private void appendHanzi(int codePoint, int color, boolean primary,
                             SpannableStringBuilder out) {
        if (out == null) return;
        final int start = out.length();
        out.append(TextHelper.codePointToString(codePoint));
        applyStyle(codePoint, color, primary, start, out);
    }

    /**
     * color is a tone number: 0 or less adds no span, so the character is neither coloured nor
     * clickable, and with neither clickable nor colorSource no span is added either. The one-pixel
     * space after a clickable span lies outside it.
     */
    private void applyStyle(int codePoint, int color, boolean primary,
                            int start, SpannableStringBuilder out) {
        if (color > 0) {
            final CharacterStyle style;
            if (clickable)
                style = new ClickableHanziSpan(codePoint, color, primary);
            else if (colorSource != null)
                style = new ForegroundColorSpan(colorSource.getColor(color));
            else
                style = null;
            if (style != null) {
                final int end = out.length();
                out.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (clickable) {
                    out.append(' ');
                    out.setSpan(new AbsoluteSizeSpan(1), end, end + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Removes one leading '(' and one trailing ')' only when both are present around at least one
     * character, e.g. "(乾/幹)" becomes "乾/幹"; "()" and null are left alone.
     */
    private static void stripBrackets(SpannableStringBuilder sb) {
        if (sb == null) return;
        if (sb.length() > 2 && sb.charAt(0) == '(' && sb.charAt(sb.length() - 1) == ')') {
            sb.delete(0, 1);
            sb.delete(sb.length() - 1, sb.length());
        }
    }

    /**
     * A single form is written bare; several become "(a/b/…)" in iteration order, each written
     * with the same tone array.
     */
    private void appendAlternates(Collection<String> codePoints, int[] tones,
                                  boolean primary, SpannableStringBuilder out) {
        if (codePoints.size() == 1)
            appendHanziString(codePoints.iterator().next(), tones, primary, out);
        else {
            boolean first = true;
            for (String s : codePoints) {
                if (first) {
                    out.append('(');
                    first = false;
                } else
                    out.append('/');
                appendHanziString(s, tones, primary, out);
            }
            out.append(')');
        }
    }

    /**
     * Like appendAlternates, but each form keeps the tones of the word it came from; an empty map
     * only logs a warning.
     */
    private void appendAlternateMap(LinkedHashMap<String, int[]> codePoints, boolean primary,
                                    SpannableStringBuilder out) {
        final int size = codePoints.size();
        if (size == 0) {
            AppLog.warning(TAG, "empty alt hanzis");
            return;
        } else if (size == 1) {
            final Map.Entry<String, int[]> entry = codePoints.entrySet().iterator().next();
            appendHanziString(entry.getKey(), entry.getValue(), primary, out);
            return;
        }
        boolean first = true;
        for (Map.Entry<String, int[]> entry : codePoints.entrySet()) {
            if (first) {
                out.append('(');
                first = false;
            } else
                out.append('/');
            appendHanziString(entry.getKey(), entry.getValue(), primary, out);
        }
        out.append(')');
    }

    /**
     * @param primaryFirst true if we should build the first line of the word's display text, or
     *                     false if we should build the alt line
     */
    private void appendVariants(List<Segment> variants, final int[] tones, boolean primaryFirst) {
        final SpannableStringBuilder out = primaryFirst ? primaryText : secondaryText;
        if (out == null) return;
        if (variants.isEmpty()) return;
        // Remove duplicates, and preserve order
        final LinkedHashSet<String> codePoints = new LinkedHashSet<>();
        for (Segment segment : variants) {
            String variant = primaryFirst ? segment.getSimplified() : segment.getTraditional();
            if (variant == null)
                variant = TextHelper.repeatChar('？', variants.get(0).length());
            codePoints.add(variant);
        }
        appendAlternates(codePoints, tones, primaryFirst, out);
    }

    /**
     * No segments add nothing; one segment is written inline with its tones; several become
     * bracketed alternates on each line, with the syllables passed to the listener once for the
     * whole list.
     */
    private HanziSpanBuilder addWordList(List<Segment> words, SyllableSequence syllables, boolean forceParallel) {
        final int polywords = words.size();
        if (polywords == 0)
            return this;
        final int[] tones = PhoneticUtils.getToneNumbers(syllables);
        if (polywords == 1) {
            appendWord(words.get(0), tones);
            return this;
        }
        // Build one character at a time with the variants
        boolean needsBracketStrip = (primaryText == null ? secondaryText
                : primaryText).length() == 0;
        appendVariants(words, tones, true);
        appendVariants(words, tones, false);
        // Build the ruby line
        if (listener != null) listener.visitPhonetic(syllables);
        // Stored only after appending, replacing any earlier value.
        this.needsBracketStrip = needsBracketStrip;
        return this;
    }

    /**
     * When WordOps gives no per-line code points, the variant's text (simplified, else
     * traditional) goes to both lines as plain text; otherwise each line gets its own character
     * through appendPair.
     */
    private void appendElement(Variant variant, int tone) {
        final CharInfo cs = WordOps.asCodePointSyllable(variant);
        if (cs == null) {
            final String sAlt = variant.getSimplified();
            appendPlain(sAlt == null ? variant.getTraditional() : sAlt, tone);
            return;
        }
        appendPair(cs.getSimplifiedCodePoint(), cs.getTraditionalCodePoint(), tone);
    }

    /**
     * The dash is styled like a character, so in clickable mode its span keeps the real code point
     * for extractText.
     */
    private void appendDash(int codePoint, int color, boolean primary,
                            SpannableStringBuilder out) {
        if (out == null) return;
        final int start = out.length();
        out.append('-');
        applyStyle(codePoint, color, primary, start, out);
    }

    /**
     * The same string goes to each present line and, with colorSource, is coloured as a whole by
     * one tone; no clickable span is added.
     */
    private void appendPlain(String s, int tone) {
        if (primaryText != null) {
            primaryText.append(s);
            if (colorSource != null) {
                final int color = colorSource.getColor(tone);
                primaryText.setSpan(new ForegroundColorSpan(color),
                        primaryText.length() - s.length(), primaryText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (secondaryText != null) {
            secondaryText.append(s);
            if (colorSource != null) {
                final int color = colorSource.getColor(tone);
                secondaryText.setSpan(new ForegroundColorSpan(color),
                        secondaryText.length() - s.length(), secondaryText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Each variant takes the tone at its index; a null tone array or an index past its end gives
     * 0, leaving the character unstyled.
     */
    private void appendWord(Segment segment, final int[] tones) {
        if (segment == null) return;
        segment.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int i, Variant variant) {
                int tone = tones != null && i < tones.length ? tones[i] : 0;
                appendElement(variant, tone);
                return true;
            }
        });
    }

    /**
     * Passes -1 as the reference, so nothing here is dashed; the visitor's index picks the tone.
     */
    private void appendHanziString(String codePointSeq, final int[] tones, final boolean primary,
                                   final SpannableStringBuilder builder) {
        TextHelper.walkCodePoints(codePointSeq, new TextHelper.CodePointVisitor() {
            @Override
            public boolean visit(int i, int codePoint) {
                int tone = tones != null && i < tones.length ? tones[i] : 0;
                appendCharacter(codePoint, -1, tone, primary, builder);
                return true;
            }
        });
    }

    /**
     * Only one line dashes the characters both forms share. It is the primary line when
     * hasDistinctVariant is set, otherwise the secondary. E.g. 中国/中國 gives "中国" and "-國".
     */
    private void appendPair(int simplified, int traditional, int color) {
        if (primaryText != null)
            appendCharacter(simplified, hasDistinctVariant ? traditional : -1, color, true,
                    primaryText);
        if (secondaryText != null)
            appendCharacter(traditional, hasDistinctVariant ? -1 : simplified, color, false,
                    secondaryText);
    }

    /**
     * The checks run in order: -1 shows '？'; tone 0 writes the bare character with no span, so a
     * shared character without a tone is never dashed; a match with reference becomes a dash;
     * anything else is a styled hanzi. E.g. 中 with reference 中 and tone 1 becomes a styled '-'.
     */
    private void appendCharacter(int displayHanzi, int reference, int color,
                                 boolean primary, SpannableStringBuilder out) {
        if (displayHanzi == -1)
            out.append('？');
        else if (color == 0)
            out.append(TextHelper.codePointToString(displayHanzi));
        else if (displayHanzi == reference)
            appendDash(displayHanzi, color, primary, out);
        else
            appendHanzi(displayHanzi, color, primary, out);
    }

    /**
     * @param syllable the syllable of the variant, or null to look it up
     */
    @Override
    public HanziSpanBuilder addElement(Variant variant, Syllable syllable) {
        // A null syllable is looked up from the variant in the builder's language.
        final Syllable resolved = syllable == null ? Pinyin.parseFromLookup(variant, options) : syllable;
        appendElement(variant, resolved.getNumber());
        // Build the ruby line
        if (listener != null) listener.visitSyllable(resolved, variant);
        return this;
    }

    /**
     * @return the phonetic text built by the listener, or null if there is no listener
     */
    public CharSequence getNote() {
        return listener == null ? null : listener.getText();
    }

    public SpannableStringBuilder getSecondaryText() {
        return secondaryText;
    }

    public SpannableStringBuilder getPrimaryText() {
        return primaryText;
    }

    /**
     * Spans cover only the text present at the call, so text added later gets no custom typeface.
     * The flag is set before the typeface check, so a second call warns even when there is no
     * typeface.
     */
    public void applyCustomTypeface() {
        if (customTypefaceApplied) {
            AppLog.warning(TAG, "already called setCustomTypefaceSpanIfNecessary()");
            return;
        }
        customTypefaceApplied = true;
        if (customTypeface == null) return;
        if (primaryText != null)
            applyTypeface(customTypeface, 0, primaryText.length(), primaryText);
        if (secondaryText != null)
            applyTypeface(customTypeface, 0, secondaryText.length(), secondaryText);
    }

    /**
     * Acts only when a bracketed list was the first content, and stripBrackets still requires '('
     * first and ')' last. visitEnd reaches the listener only in this case.
     */
    public void stripUnnecessaryBrackets() {
        if (bracketsStripped) {
            AppLog.warning(TAG, "already called stripUnnecessaryBrackets()");
            return;
        }
        bracketsStripped = true;
        if (!needsBracketStrip) return;
        stripBrackets(primaryText);
        stripBrackets(secondaryText);
        if (listener != null) listener.visitEnd();
    }

    @Override
    public HanziSpanBuilder addSimpleWords(List<Segment> words, SyllableSequence syllables) {
        if (words == null)
            throw new NullPointerException("simpleHanzis null");
        return addWordList(words, syllables, true);
    }

    @Override
    public BaseWordBuilder addWords(List<Word> words) {
        final int len = words.size();
        if (len == 0)
            return this;
        else if (len == 1) {
            words.get(0).accept(this);
            return this;
        }
        final LinkedHashMap<String, int[]> simplifiedDisplay = primaryText == null
                ? null : new LinkedHashMap<String, int[]>();
        final LinkedHashMap<String, int[]> traditionalDisplay = secondaryText == null
                ? null : new LinkedHashMap<String, int[]>();
        final LinkedHashSet<SyllableSequence> syllables = listener == null ? null
                : new LinkedHashSet<SyllableSequence>();
        // Build one character at a time with the variants
        for (Word word : words) {
            final SyllableSequence sequence = word.getPhonetic();
            final int[] tones = PhoneticUtils.getToneNumbers(sequence);
            if (simplifiedDisplay != null) {
                final String hanzi = word.getSimplified();
                // A missing form becomes '？' per character; put overwrites, so words of equal
                // length without this form share one entry with the last one's tones.
                if (hanzi == null) {
                    simplifiedDisplay.put(TextHelper.repeatChar('？', word.length()),
                            tones);
                } else if (!simplifiedDisplay.containsKey(hanzi))
                    simplifiedDisplay.put(hanzi, tones);
            }
            if (traditionalDisplay != null) {
                final String hanzi = word.getTraditional();
                if (hanzi == null) {
                    traditionalDisplay.put(TextHelper.repeatChar('？', word.length()), tones);
                } else if (!traditionalDisplay.containsKey(hanzi))
                    traditionalDisplay.put(hanzi, tones);
            }
            if (syllables != null && sequence != null)
                syllables.add(sequence);
        }
        boolean needsBracketStrip = (primaryText == null ? secondaryText
                : primaryText).length() == 0;
        if (simplifiedDisplay != null)
            appendAlternateMap(simplifiedDisplay, true, primaryText);
        if (traditionalDisplay != null)
            appendAlternateMap(traditionalDisplay, false, secondaryText);
        if (syllables != null) {
            listener.visitSyllables(new ArrayList<>(syllables));
            // The flag is recorded only when there is a listener, so without one the brackets
            // written here are kept.
            this.needsBracketStrip = needsBracketStrip;
        }
        return this;
    }

    @Override
    public String toString() {
        // With both lines, the script's preferred line comes first and the other follows in
        // brackets when it differs, e.g. "中国" and "-國" give "中国 [-國]"; a blank preferred line
        // gives "[alt]". With one line its text is returned, with none null. Clickable spacers are
        // part of the text.
        if (primaryText != null && secondaryText != null) {
            final String preferred = TextHelper.nullIfBlank(script.isTraditional() ? secondaryText
                    : primaryText);
            final String alt = TextHelper.nullIfBlank(script.isTraditional() ? primaryText
                    : secondaryText);
            return preferred == null ? '[' + alt + ']'
                    : alt == null || alt.equals(preferred) ? preferred
                    : new StringBuilder(preferred).append(" [").append(alt).append(']')
                    .toString();
        } else if (primaryText != null)
            return primaryText.toString();
        else if (secondaryText != null)
            return secondaryText.toString();
        return null;
    }

    @Override
    public HanziSpanBuilder addWord(Segment segment, final Phonetic phonetic) {
        // Tones come from the phonetic reduced to a simple syllable sequence; variants past its
        // end take tone 0, while the listener gets the phonetic as given.
        final SyllableSequence simple = PhoneticUtils.asSimple(phonetic);
        final int[] tones = PhoneticUtils.getToneNumbers(simple);
        segment.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int i, Variant variant) {
                final int tone = tones != null && i < tones.length ? tones[i] : 0;
                appendElement(variant, tone);
                return true;
            }
        });
        if (listener != null) listener.visitPhonetic(phonetic);
        return this;
    }

    /**
     * Remembers the character it marks and which line it sits on; its colour is the tone colour,
     * or 0 without colorSource.
     */
    private class ClickableHanziSpan extends ColoredClickableSpan {
        private final int codePoint;
        private final boolean primary;

        public ClickableHanziSpan(int codePoint, int color, boolean primary) {
            super(colorSource == null ? 0 : colorSource.getColor(color));
            this.codePoint = codePoint;
            this.primary = primary;
        }

        @Override
        public void onClick(View view) {
            SpannableStringBuilder builder = primary ? getPrimaryText() : getSecondaryText();
            // A missing line for this span ends the click after an analytics report.
            if (builder == null) {
                try {
                    AnalyticsFacade.logLegacyParams("fullHanziNull", toString());
                } catch (Exception e) {
                    AppLog.errorWithException(TAG, "Unable to report fullHanziNull", e);
                }
                return;
            }
            // The span's current start: brackets may have been stripped since it was made.
            final int start = builder.getSpanStart(this);
            String preDash = extractText(builder, start, true);
            final DictQuery.SearchType searchType;
            // If the text read from the span's start does not begin with this span's character,
            // only that character is searched with DEFAULT; otherwise the run from here on is
            // searched with INVERSE_PREFIX_DEEP.
            if (TextHelper.isBlank(preDash) || preDash.codePointAt(0) != codePoint) {
                final String toSearch = TextHelper.codePointToString(codePoint);
                AppLog.warning(TAG, "Hanzi does not start with expected char '" + toSearch +
                        "': " + preDash);
                searchType = DictQuery.SearchType.DEFAULT;
                preDash = toSearch;
            } else
                searchType = DictQuery.SearchType.INVERSE_PREFIX_DEEP;
            // Drop the last code point when the text from the start is the whole line
            if (start == 0 && TextHelper.codePointCount(preDash) > 1 && preDash.equals(
                    extractText(builder, 0, false))) {
                // E.g. clicking 中 in the clickable line "中 國 " reads "中國", which equals the whole
                // line, so the search uses "中".
                preDash = TextHelper.substringByCodePoints(preDash, 0,
                        TextHelper.codePointCount(preDash) - 1);
            }
            // Slot 0 carries a simplified search and slot 1 a traditional one; the third slot
            // stays null.
            final String[] hanzis = new String[3];
            if (primary)
                hanzis[0] = preDash;
            else
                hanzis[1] = preDash;
            UriBuilder.canOpenDetails(options.getStore().buildWordUriOrDefault(
                    searchType, null, hanzis), view.getContext());
        }
    }

}
