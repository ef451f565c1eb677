/*
 * Builds plain text from phonetic elements as a PhoneticVisitor: syllables are joined by single
 * spaces in the chosen style, and a list of alternatives becomes a group in parentheses split by
 * slashes, as in "ni (hao/hau)". The first flag decides whether a space goes before the next item,
 * and wrapped records whether a group began at the very start so visitEnd can strip its outer
 * parentheses. Subclasses may add text around each syllable through the two hook methods.
 */
package app.phonetic;

import app.dict.words.Variant;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.Iterator;
import java.util.List;

/** Generates phonetic output in text format. */
public class PhoneticTextWriter implements PhoneticVisitor {
    private final StringBuilder buffer = new StringBuilder();
    protected boolean first = true;
    private final PhoneticType type;
    private final Language language;
    private boolean wrapped = false;

    public PhoneticTextWriter(PhoneticType type, Language language) {
        if (type == PhoneticType.NONE) throw new IllegalArgumentException("illegal phoneticType: "
                + type);
        this.type = type;
        this.language = language;
    }
    
    public void visitSyllable(Syllable syllable, Variant variant) {
        if (first) {
            first = false;
        } else {
            buffer.append(' ');
        }
        if (syllable == null) syllable = Pinyin.parseFromLookup(variant, language);
        // A null type falls back to the raw text; NONE cannot occur because the constructor
        // rejects it.
        String styled = type == null ? syllable.getRaw() : syllable.render(type);
        // A blank rendering adds nothing more, though the separating space above has already been
        // appended.
        if (TextHelper.isBlank(styled)) return;
        appendPrefix(syllable, buffer);
        buffer.append(styled);
        appendSuffix(syllable, buffer);
    }

    protected void appendSuffix(Syllable syllable, StringBuilder buffer2) {
        // Do nothing by default.
    }

    protected void appendPrefix(Syllable syllable, StringBuilder buffer2) {
        // Do nothing by default.
    }

    public void visitChar(char c) {
        // An opening parenthesis after earlier content gets a space; after '(' or '/' first
        // becomes true so the next syllable follows directly, while after ')' it stays false so
        // the next item is spaced.
        if (first == false && c == '(') buffer.append(' ');
        first = c != ')';
        buffer.append(c);
    }

    public void visitPhonetic(Phonetic phonetic) {
        if (phonetic instanceof Syllable) {
            visitSyllable((Syllable) phonetic, null);
        } else {
            if (phonetic == null) throw new NullPointerException("phonetic null");
            phonetic.accept(this);
        }
    }

    public void visitSyllables(List list) {
        // Whether this group starts the text is captured before its '(' is written.
        boolean empty = buffer.length() == 0;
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
        // Only a group at the very start can later be unwrapped; any later group sets the flag
        // back to false.
        wrapped = empty;
    }

    public void visitEnd() {
        if (!wrapped) return;
        // Strips only when the text is longer than two characters and still both starts with '('
        // and ends with ')', so "(ma/mo)" becomes "ma/mo" but "(ma/mo) ni" is left as is.
        if (buffer.length() > 2 && buffer.charAt(0) == '(' && buffer.charAt(buffer.length() - 1) == ')') {
            buffer.deleteCharAt(0);
            buffer.deleteCharAt(buffer.length() - 1);
        }
    }

    public CharSequence getText() {
        // The buffer itself is returned, so later visits change the text a caller already holds.
        return buffer;
    }
    
    @Override
    public String toString() {
        return buffer.toString();
    }
}
