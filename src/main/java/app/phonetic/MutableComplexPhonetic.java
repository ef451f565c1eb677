/*
 * Complex phonetic whose list can be cleared and copied; it is empty exactly when it holds no
 * sequences.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

public class MutableComplexPhonetic extends AbstractComplexPhonetic {

    public MutableComplexPhonetic(Language language) {
        super(language);
    }

    @Override
    public boolean isEmpty() {
        return syllables.isEmpty();
    }

    public void clear() {
        syllables.clear();
    }

    public MutableComplexPhonetic copy() {
        MutableComplexPhonetic copy = new MutableComplexPhonetic(language);
        for (SyllableSequence seq : syllables) {
            // Goes through addSyllable, so the copy gets the same unwrapping and duplicate rules.
            copy.addSyllable(seq.asSequence());
        }
        return copy;
    }
}
