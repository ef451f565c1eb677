/*
 * Builds a Chinese headword in simplified and/or traditional script, plus an optional phonetic
 * annotation, by acting as the builder that a word walks through word.accept(hb). create decides
 * which script buffers exist from the script mode and the word's forms. The word then calls
 * addWords, addSimpleWords, addWord or addElement, and each of these sends every character variant
 * through appendEntry into the existing buffers and passes phonetics to the listener. In the
 * bracketed script, a character identical to its partner in the other script is written as '-'
 * when its tone number is positive. build then joins the two buffers as "first[second]".
 */
package app.dict.words;

import android.text.TextUtils;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import app.core.ChinesePrefs;
import app.phonetic.Phonetic;
import app.phonetic.PhoneticTextWriter;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.PhoneticVisitor;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.phonetic.UnknownSyllable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Class that manages the building of Chinese strings, with both simplified and
 * traditional characters (when available)
 */
public class HeadwordBuilder extends BaseWordBuilder {

    private final StringBuilder simplified;
    private final StringBuilder traditional;
    private final PhoneticVisitor listener;
    /**
     * True only for a traditional script mode; it picks which buffer is compared against its
     * partner script and so gets dashes: the simplified buffer in traditional mode, the
     * traditional buffer otherwise.
     */
    private final boolean alternateFirst;
    private final ChinesePrefs.HanziType scriptMode;
    /**
     * Set by addSimpleWords when it opened the parentheses at the very start of an empty buffer;
     * unwrap strips parentheses only then.
     */
    private boolean wrapped = false;

    public HeadwordBuilder(StringBuilder simplified, StringBuilder traditional, PhoneticVisitor
            listener, ChinesePrefs.HanziType scriptMode, Language lang) {
        super(lang);
        this.simplified = simplified;
        this.traditional = traditional;
        // A null script mode gives alternateFirst false and falls back to SIMP_TRAD for ordering
        // in build.
        this.alternateFirst = scriptMode != null && scriptMode.isTraditional();
        this.scriptMode = (scriptMode == null) ? ChinesePrefs.HanziType.SIMP_TRAD : scriptMode;
        this.listener = listener;
    }

    /**
     * Removes one leading '(' and one trailing ')' together; buffers of two or fewer characters,
     * such as "()", are left unchanged.
     */
    private static void stripParens(StringBuilder sb) {
        if (sb == null) return;
        final int len = sb.length();
        if (len <= 2) return;
        if (sb.charAt(0) != '(' || sb.charAt(len - 1) != ')') return;
        sb.deleteCharAt(0);
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * One distinct form is appended bare; several become "(a/b/c)" in the set's iteration order.
     */
    private void appendJoined(Collection<String> variants, StringBuilder sb) {
        final int subtotal = variants.size();
        if (subtotal == 1) {
            final String single = variants.iterator().next();
            sb.append(single);
        } else {
            boolean first = true;
            for (String variant : variants) {
                if (first) {
                    sb.append('(');
                    first = false;
                } else sb.append('/');
                sb.append(variant);
            }
            sb.append(')');
        }
    }

    /**
     * Takes the code point path when WordOps yields a CharInfo for the variant, otherwise the
     * string path; both write to the same buffers.
     */
    private HeadwordBuilder appendEntry(Variant vs, int toneNumber) {
        final CharInfo ci = WordOps.asCodePointSyllable(vs);
        if (ci == null)
            appendVariants(vs, toneNumber);
        else appendHanzi(ci, toneNumber);
        return this;
    }

    /**
     * Only the non-primary buffer is given a partner form to compare with; the primary one
     * receives null and so is never dashed.
     */
    private HeadwordBuilder appendVariants(Variant entry, int index) {
        if (simplified != null) appendForm(entry.getSimplified(),
                (alternateFirst) ? entry.getTraditional() : null, index, simplified);
        if (traditional != null) appendForm(entry.getTraditional(),
                (!alternateFirst) ? entry.getSimplified() : null, index, traditional);
        return this;
    }

    private void appendForm(String form, String alternate, int toneNumber, StringBuilder writeTo) {
        // A missing form is shown as the full-width question mark U+FF1F.
        if (form == null) form = "\uff1f";
        final String output;
        // With alternate null, TextUtils.equals is false, so only the bracketed script can produce
        // '-'; a tone number of 0 also disables the dash.
        if (toneNumber > 0 && TextUtils.equals(form, alternate))
            output = String.valueOf('-');
        else output = form;
        // The real form is passed alongside the output so an overriding appendString still sees
        // the character that a '-' replaced.
        appendString(output, form, toneNumber, writeTo);
    }

    private void appendSegment(Segment variants, final int[] toneNumbers) {
        if (variants == null) return;
        variants.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant entry) {
                int toneNumber = 0;
                // Variants past the end of the tone array get tone 0, so they are always written
                // in full.
                if (toneNumbers != null && index < toneNumbers.length)
                    toneNumber = toneNumbers[index];
                appendEntry(entry, toneNumber);
                return true;
            }
        });
    }

    private HeadwordBuilder appendHanzi(CharInfo ci, int toneNumber) {
        if (simplified != null) {
            appendCodePointVariant(ci.getSimplifiedCodePoint(),
                    (alternateFirst) ? ci.getTraditionalCodePoint() : -1,
                    toneNumber, simplified);
        }
        if (traditional != null) {
            appendCodePointVariant(ci.getTraditionalCodePoint(),
                    (!alternateFirst) ? ci.getSimplifiedCodePoint() : -1,
                    toneNumber, traditional);
        }
        return this;
    }

    private void appendCodePointVariant(int cp, int partnerCodePoint, int toneNumber, StringBuilder sb) {
        // -1 marks a missing code point; show a full-width question mark instead
        if (cp == -1) cp = 65311;
        // 45 is the code point of '-', matching the string path; a partner of -1 never equals cp,
        // because cp was already replaced when missing.
        final int output = (toneNumber > 0 && cp == partnerCodePoint) ? 45 : cp;
        appendCodePoint(output, cp, toneNumber, sb);
    }

    public static HeadwordBuilder create(ZhMatcher word,
                                         ChinesePrefs.HanziType scriptMode, PhoneticType phonNotation) {
        // scriptMode is dereferenced below without a null check, unlike in the constructor.
        if (word == null) throw new NullPointerException("word null");

        // For example, in a traditional-only mode a word that has both forms gets no simplified
        // buffer, unless the mode is dual-script and the forms differ.
        final boolean includeSimplified = WordOps.hasSimplified(word) && (!scriptMode.isTraditional()
                || !WordOps.hasTraditional(word) || (scriptMode.isDualScript() && WordOps.hasDistinctForms(word)));
        final boolean includeTraditional = WordOps.hasTraditional(word) && (scriptMode.isTraditional()
                || !WordOps.hasSimplified(word) || (scriptMode.isDualScript() && WordOps.hasDistinctForms(word)));
        // Phonetic output needs both a phonetic on the word and a notation other than NONE.
        final boolean usePhonetic = word.hasPhonetic() && phonNotation != PhoneticType.NONE;

        final StringBuilder sbSimp = includeSimplified ? new StringBuilder() : null;
        final StringBuilder sbTrad = includeTraditional ? new StringBuilder() : null;
        final PhoneticTextWriter pg = usePhonetic ? new PhoneticTextWriter(phonNotation, word.getContext()) : null;
        final HeadwordBuilder hb = new HeadwordBuilder(sbSimp, sbTrad, pg, scriptMode, word.getContext());
        word.accept(hb);
        return hb;
    }

    public static String format(ZhMatcher word, ChinesePrefs.HanziType scriptMode) {
        // Objects.toString with a null default passes null through when no buffer was created.
        return Objects.toString(create(word, scriptMode, null).toCharSequence(), null);
    }

    /**
     * Hook for subclasses; output may be '-' while variant holds the real form and toneNumber its
     * tone, but only output is appended here.
     */
    protected void appendString(String output, String variant, int toneNumber, StringBuilder sb) {
        sb.append(output);
    }

    protected void appendCodePoint(int output, int variant, int toneNumber, StringBuilder sb) {
        sb.appendCodePoint(output);
    }

    /**
     * Only enclosed in parenthesis if the form is entirely from the combination of other forms
     * (to avoid stripping off deliberate parens)
     */
    public void unwrap() {
        if (!wrapped) return;
        stripParens(simplified);
        stripParens(traditional);
    }

    @Override
    public HeadwordBuilder addSimpleWords(List<Segment> simpleEntries, SyllableSequence pinyin) {
        if (simpleEntries == null) throw new NullPointerException("simpleHanzis null");
        final int subtotal = simpleEntries.size();
        // An empty list adds nothing, and a single segment is written without parentheses.
        if (subtotal == 0) return this;

        // The same tone array is applied to every alternative, index by index.
        final int[] toneNumbers = PhoneticUtils.getToneNumbers(pinyin);
        if (subtotal == 1) {
            appendSegment(simpleEntries.get(0), toneNumbers);
            return this;
        }

        // Only the first existing buffer is checked, so at least one buffer must be non-null.
        final boolean wrapping = (simplified != null) ? simplified.length() == 0
                : traditional.length() == 0;
        boolean first = true;
        for (Segment entries : simpleEntries) {
            if (first) {
                // The parentheses go into the character buffers only, not to the listener.
                addChar('(', true, false);
                first = false;
            } else addChar('/', true, false);
            appendSegment(entries, toneNumbers);
        }
        addChar(')', true, false);
        if (listener != null) listener.visitPhonetic(pinyin);
        // Assigned after the loop, so a single-segment call never sets wrapped.
        wrapped = wrapping;
        return this;
    }

    @Override
    public BaseWordBuilder addWords(List<Word> entries) {
        final int subtotal = entries.size();
        if (subtotal == 0) return this;
        // A single word is replayed into this builder through its own accept.
        if (subtotal == 1) {
            final Word single = entries.get(0);
            single.accept(this);
            return this;
        }

        // LinkedHashSet keeps the first-seen order and drops repeats, so two entries with the same
        // simplified but different traditional forms give "a" in one buffer and "(b/c)" in the
        // other.
        final Set<String> addSimplified = (simplified != null) ? new LinkedHashSet<String>() : null;
        final Set<String> addTraditional = (traditional != null) ? new LinkedHashSet<String>() : null;
        final Set<SyllableSequence> addSyllables = (listener != null) ? new LinkedHashSet<SyllableSequence>() : null;
        for (Word entry : entries) {
            final SyllableSequence seq = entry.getPhonetic();
            if (addSimplified != null) {
                final String simpEntry = entry.getSimplified();
                if (simpEntry != null) addSimplified.add(simpEntry);
                else addSimplified.add(TextHelper.repeatChar(
                        '\uff1f', entry.length()));
            }
            if (addTraditional != null) {
                final String tradEntry = entry.getTraditional();
                if (tradEntry != null) addTraditional.add(tradEntry);
                else addTraditional.add(TextHelper.repeatChar(
                        '\uff1f', entry.length()));
            }
            if (addSyllables != null && seq != null) {
                addSyllables.add(seq);
            }
        }
        if (addSimplified != null) appendJoined(addSimplified, simplified);
        if (addTraditional != null) appendJoined(addTraditional, traditional);
        // Distinct syllable sequences are passed to the listener once, as a list.
        if (addSyllables != null) listener.visitSyllables(new ArrayList<>(addSyllables));
        return this;
    }

    /**
     * The flags choose independently whether the symbol reaches the script buffers and whether it
     * reaches the listener.
     */
    public HeadwordBuilder addChar(char symbol, boolean writeToBuilder, boolean writeToListener) {
        if (writeToBuilder) {
            if (simplified != null) simplified.append(symbol);
            if (traditional != null) traditional.append(symbol);
        }
        if (writeToListener && listener != null) listener.visitChar(symbol);
        return this;
    }

    @Override
    public HeadwordBuilder addWord(Segment segment, final Phonetic phonetic) {
        // Tone numbers come from the simple form of the phonetic, one per variant index.
        final SyllableSequence simpleTones = PhoneticUtils.asSimple(phonetic);
        final int[] toneNumbers = PhoneticUtils.getToneNumbers(simpleTones);
        segment.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant entry) {
                int toneNumber = 0;
                if (toneNumbers != null && index < toneNumbers.length)
                    toneNumber = toneNumbers[index];
                appendEntry(entry, toneNumber);
                return true;
            }
        });
        // The listener receives the whole phonetic only after every character has been written.
        if (listener != null) listener.visitPhonetic(phonetic);
        return this;
    }

    @Override
    public HeadwordBuilder addElement(Variant variant, Syllable syllable) {
        // if no Syllable is given, fall back to the language's unknown one
        if (syllable == null) syllable = UnknownSyllable.forLanguage(options);

        // The syllable's number serves as the tone number that decides dashing.
        appendEntry(variant, syllable.getNumber());
        if (listener != null) listener.visitSyllable(syllable, variant);
        return this;
    }

    public CharSequence toCharSequence() {
        return build(false);
    }

    /**
     * With both buffers, traditional mode gives, for example, "學[学]", or "學 [学]" when
     * spaceOnBoundary is set; this appends into the first buffer itself, so the held buffers
     * change.
     */
    public CharSequence build(boolean spaceOnBoundary) {
        if ((simplified != null) && (traditional != null)) {
            final StringBuilder first = scriptMode.isTraditional() ? traditional : simplified;
            final StringBuilder second = scriptMode.isTraditional() ? simplified : traditional;
            if (spaceOnBoundary) first.append(' ');
            first.append('[');
            return first.append(second).append(']');
        } else return (simplified != null) ? simplified : traditional;
    }

    public CharSequence getAnnotation() {
        // Null when create found no phonetic to write.
        return (listener == null) ? null : listener.getText();
    }

    public CharSequence getTraditional() {
        // Returns the live buffer, which is null when this script was not included.
        return traditional;
    }

    public CharSequence getSimplified() {
        return simplified;
    }
}
