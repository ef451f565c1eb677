/*
 * Sequence backed by a given List of Syllable objects in their stored order. Matching, visiting
 * and prefix tests walk that list from the start, and length is its size; the list is kept as
 * passed, so later changes to it show through.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

import java.util.Iterator;
import java.util.List;

/** Syllable list. */
public class SyllableList extends AbstractSyllableSequence implements SyllableSequence {
    private final List syllables;

    SyllableList(List syllables, Language language) {
        super(language);
        this.syllables = syllables;
    }

    @Override
    public SyllableSequence asSequence() {
        return this;
    }

    public boolean allMatch(SyllablePredicate matchesAll) {
        for (Iterator iterator = syllables.iterator(); iterator.hasNext(); ) {
            Syllable syl = (Syllable) iterator.next();
            // Stops at the first failing syllable, so an empty list matches any predicate.
            if (!matchesAll.matches(syl)) return false;
        }
        return true;
    }

    public boolean startsWith(SyllableSequence prefix) {
        // Empty prefixes and prefixes longer than this list never match, which also keeps index
        // inside the list below.
        if (prefix.isEmpty() || prefix.length() > length()) return false;
        return prefix.allMatch(new SyllablePredicate() {
            // Position shared across calls: the prefix feeds its syllables in order, so for a list
            // [ma, ni, hao] and prefix [ma, ni], ma is compared at index 0 and ni at index 1.
            int index = 0;

            public boolean matches(Syllable syllable) {
                if (!syllables.get(index).equals(syllable)) return false;
                this.index = (this.index + 1);
                return true;
            }
        });
    }

    public void accept(PhoneticVisitor visitor) {
        for (Iterator iterator = syllables.iterator(); iterator.hasNext(); ) {
            Syllable syl = (Syllable) iterator.next();
            visitor.visitSyllable(syl, null);
        }
    }

    public int length() {
        return syllables.size();
    }
}
