/*
 * Collects syllables of one language in order, each tagged with whether it is standard, and turns
 * them into one SyllableSequence through PhoneticUtils.fromList. A null syllable becomes the
 * language's shared UnknownSyllable, and non-standard text is parsed as Pinyin before it is
 * stored. The standard flag is kept with each entry, but build drops it.
 */
package app.phonetic;

import android.util.Pair;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhoneticListBuilder {

    /**
     * Raw list of Pair<Syllable, Boolean> entries in insertion order, where the Boolean is the
     * standard flag.
     */
    private final List syllables = new ArrayList();
    protected final Language language;

    public PhoneticListBuilder(Language language) {
        this.language = language;
    }

    /** Adds standard syllable. */
    public void add(Syllable syllable) {
        addSyllable(syllable, true);
    }

    /** 
     * @param standard true if standard syllable. */
    public void addSyllable(Syllable syllable, boolean standard) {
        // A null syllable is added as unknown.
        if (syllable == null) {
            addUnknown();
        } else {
            syllables.add(Pair.create(syllable, standard));
        }
    }

    public void addNonStandard(String nonStandardSyllable) {
        if (TextHelper.isBlank(nonStandardSyllable)) {
            throw new IllegalArgumentException("nonStandardSyllable is blank");
        }
        // Blank text has already thrown above; non-blank text is parsed with this builder's
        // language and stored as non-standard.
        Syllable pinyin = Pinyin.parse(nonStandardSyllable, language);
        syllables.add(Pair.create(pinyin, false));
    }

    public void addUnknown() {
        // The cast fixes the Pair's first type to Syllable; unknown entries count as standard.
        syllables.add(Pair.create((Syllable) UnknownSyllable
                .forLanguage(language), true));
    }

    public SyllableSequence build() {
        List justSyllables = new ArrayList();
        for (Iterator iterator = syllables.iterator(); iterator.hasNext();) {
            Pair<Syllable, Boolean> pair = (Pair) iterator.next();
            justSyllables.add(pair.first);
        }
        // Only the syllables are handed on, in the order they were added.
        return PhoneticUtils.fromList(justSyllables, language);
    }

}
