/*
 * Holds an ordered list of syllable sequences for one language and treats the first sequence as
 * the main reading, so length, character count and the simple form all come from it. Insertion
 * unwraps an EquivalentPhonetic to its equivalent and rejects empty or repeated sequences.
 * Equality and hashing depend on the count: none matches any empty phonetic, one behaves like that
 * sequence, and two or more go through PhoneticUtils.isSamePhonetic. Subclasses decide what counts
 * as empty.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of distinct syllable sequences. The length and the simple form
 * are taken from the first one.
 */
public abstract class AbstractComplexPhonetic implements ComplexPhonetic, SizedSequence {

    /**
     * Shared with subclasses; insertSyllable keeps it free of empty and duplicate entries, but
     * subclasses can still change it directly.
     */
    protected final List<SyllableSequence> syllables = new ArrayList<>();

    protected final Language language;

    public AbstractComplexPhonetic(Language language) {
        this.language = language;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public int getLength() {
        return length();
    }

    /**
     * The index follows List.add, so it must lie between 0 and the current size. A non-null
     * equivalent replaces the syllable before the duplicate check, so a wrapper and its equivalent
     * count as one entry. The cast fails if that equivalent is not a SyllableSequence.
     */
    public boolean insertSyllable(int index, SyllableSequence syllable) {
        if (syllable.isEmpty()) return false;
        if (syllable instanceof EquivalentPhonetic) {
            Phonetic e = ((EquivalentPhonetic)syllable).getEquivalent();
            if (e != null) syllable = (SyllableSequence)e;
        }

        if (syllables.contains(syllable)) return false;
        syllables.add(index, syllable);
        return true;
    }



    @Override
    public boolean equals(Object o) {
        Phonetic seq = o instanceof Phonetic?
                (Phonetic)o :
                null;
        if (this == seq) return true;
        if (seq == null) return false;
        if (syllables.isEmpty()) return seq.isEmpty();
        if (syllables.size() == 1) return syllables.get(0).equals(seq);
        return PhoneticUtils.isSamePhonetic(this, seq);
    }

    @Override
    public SyllableSequence toSimplePhonetic() {
        if (syllables.isEmpty()) {
            return EmptyPhonetic.forLanguage(language);
        }
        return PhoneticUtils.asSimple(syllables.get(0));
    }

    @Override
    public int getCharCount() {
        return length();
    }

    @Override
    public int hashCode() {
        if (isEmpty()) return 0;
        if (syllables.size() == 1) return syllables.get(0).hashCode();
        // Every instance with two or more sequences shares this hash, so such instances can still
        // equal one another.
        return -1;
    }

    public boolean addSyllable(SyllableSequence seq) {
        return insertSyllable(syllables.size(), seq);
    }

    @Override
    public boolean startsWith(SyllableSequence prefix) {
        for (SyllableSequence seq : syllables) {
            if (seq.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    public void accept(PhoneticVisitor visitor) {
        visitor.visitSyllables(syllables);
    }

    @Override
    public int length() {
        return syllables.isEmpty()? 0 : syllables.get(0).length();
    }

    @Override
    public boolean isValid() {
        return syllables.size() < 2;
    }

    public boolean containsSyllable(SyllableSequence seq) {
        return syllables.contains(seq);
    }

    public boolean allMatch(SequencePredicate predicate) {
        for (SyllableSequence syllable : syllables) {
            if (!predicate.matchesSequence(syllable)) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return PhoneticUtils.toDisplayString(this);
    }

    @Override
    public abstract boolean isEmpty();
}
