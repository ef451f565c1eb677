/*
 * Builds styled text for display as a PhoneticVisitor, appending each syllable as styled by
 * Pinyin.styleText with this writer's type, typeface and tone colours. Spacing and grouping follow
 * the same rules as the plain text writer: spaces between syllables, alternatives in parentheses
 * split by slashes, and a first flag that decides whether the next item is spaced. Outer
 * parentheses around a group that opens the text are removed in place by visitEnd, or left in the
 * buffer and cut from the returned subsequence by getText when visitEnd was not called.
 */
package app.phonetic;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import app.core.ToneColors;
import app.dict.words.Variant;

import com.lannora.dictroid.util.Language;

import java.util.Iterator;
import java.util.List;

/** Generates phonetic output in spanned format. */
public class SpannedPhoneticWriter implements PhoneticVisitor {
    /**
     * One builder holds the whole output, so the spans appended with each syllable stay with their
     * text.
     */
    private final SpannableStringBuilder text;
    private final ToneColors styles;
    protected boolean first = true;
    private final PhoneticType type;
    private final Typeface typeface;
    private final Language language;
    /**
     * True when the latest group began at the very start; visitEnd clears it after stripping so
     * getText does not strip a second pair.
     */
    private boolean wrapped = false;
    
    public SpannedPhoneticWriter(PhoneticType type, Typeface typeface, ToneColors styles,
            Language language) {
        super();
        this.styles = styles;
        this.type = type;
        this.typeface = typeface;
        this.language = language;
        this.text = new SpannableStringBuilder();
    }
    
    /** Strips the outer parentheses when the whole text was wrapped in them. */
    private CharSequence stripParens(CharSequence text) {
        // With wrapped true, "(ma/mo)" yields "ma/mo", while "ma" or a two-character "()" comes
        // back unchanged.
        return text == null ? null : 
            wrapped && text.length() > 2 
            && text.charAt(0) == '(' && text.charAt(text.length() - 1) == ')' ?
                text.subSequence(1, text.length() - 1) : text;
    }

    public void visitSyllable(Syllable syllable, Variant source) {
        if (first) {
            first = false;
        } else {
            text.append(' ');
        }
        // A null syllable is looked up from the Variant using this writer's language.
        if (syllable == null) syllable = Pinyin.parseFromLookup(source, language);
        // The styled result is appended with no blank check, so the space above is always followed
        // by it.
        CharSequence styledText = Pinyin.styleText(syllable, type, typeface, styles);
        text.append(styledText);
    }
    
    public void visitChar(char c) {
        if (first == false && c == '(') {
            text.append(' ');
        }
        first = c != ')';
        text.append(c);
    }

    public void visitPhonetic(Phonetic phonetic) {
        // Null is rejected before the type test, so a null argument throws here.
        if (phonetic == null) throw new NullPointerException("phonetic null");
        if (phonetic instanceof Syllable) {
            visitSyllable((Syllable) phonetic, null);
        } else {
            phonetic.accept(this);
        }
    }

    public void visitSyllables(List list) {
        // Whether this group starts the output is captured before its '(' is written.
        boolean empty = text.length() == 0;
        visitChar('(');
        boolean firstAlt = true;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            SyllableSequence alt = (SyllableSequence) iterator.next();
            if (firstAlt) {
                firstAlt = false;
            } else {
                visitChar('/');
            }
            alt.accept(this);
        }
        visitChar(')');
        // Only a group at the very start can be unwrapped; a later group sets this back to false.
        wrapped = empty;
    }

    public void visitEnd() {
        if (!wrapped) return;
        if (text.length() > 2 && text.charAt(0) == '(' && text.charAt(text.length() - 1) == ')') {
            text.delete(0, 1);
            // Removing the front character first shortens the text, so the last character is found
            // from the new length.
            text.delete(text.length() - 1, text.length());
            wrapped = false;
        }
    }

    public CharSequence getText() {
        return stripParens(text);
    }
    
    @Override
    public String toString() {
        return text.toString();
    }

}
