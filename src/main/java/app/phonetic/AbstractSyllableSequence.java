/*
 * Holds the language shared by the sequence types and bases equality, hashing and display text on
 * their syllables through PhoneticUtils rather than on the concrete class.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

/** Skeletal {@link SyllableSequence} implementation containing boilerplate code. */
public abstract class AbstractSyllableSequence implements SyllableSequence {
    protected final Language language;

    protected AbstractSyllableSequence(Language language) {
        this.language = language;
    }
    
    public Language getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Phonetic)) return false;
        // Any Phonetic may be compared, not only sequences of the same class.
        return PhoneticUtils.isSameSyllables(this, (Phonetic) obj);
    }

    @Override
    public int hashCode() {
        // Empty sequences hash to zero without building text; others hash their plain-text form.
        if (isEmpty()) return 0;
        return PhoneticUtils.toPlainText(this).hashCode();
    }

    public boolean isEmpty() {
        return length() == 0;
    }

    /** Always true. */
    public final boolean isValid() {
        return true;
    }

    @Override
    public String toString() {
        return PhoneticUtils.toDisplayString(this);
    }
}
