/*
 * Declares what every phonetic element offers: its language, emptiness, validity, prefix tests and
 * acceptance of a PhoneticVisitor, which lets writers walk elements of any shape.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

/** Single element of phonetic text, possibly a syllable. */
public interface Phonetic {
    public abstract Language getLanguage();

    public abstract int hashCode();

    public abstract boolean isEmpty();

    public abstract boolean startsWith(SyllableSequence prefix);

    public abstract void accept(PhoneticVisitor visitor);

    public abstract boolean isValid();

}
