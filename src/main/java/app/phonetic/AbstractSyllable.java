/*
 * Gives each single-syllable type its shared behaviour: a non-empty raw text fixed at
 * construction, a length of one, and matching, prefix and visiting rules that treat the syllable
 * as a sequence holding just itself. Language, equality and hashing come from
 * AbstractSyllableSequence.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

/** Skeletal {@link Syllable} implementation containing boilerplate code. */
public abstract class AbstractSyllable extends AbstractSyllableSequence implements Syllable {
    protected final String rawPhonetic;

    public AbstractSyllable(String rawPhonetic, Language language) {
        super(language);
        // An empty raw text is rejected here, so subclasses never have to handle one.
        if (TextHelper.isEmpty(rawPhonetic)) throw new IllegalArgumentException("rawPhonetic empty");
        this.rawPhonetic = rawPhonetic;
    }

    public final String getRaw() {
        return rawPhonetic;
    }

    public boolean allMatch(SyllablePredicate matchesAll) {
        return matchesAll.matches(this);
    }

    public boolean startsWith(SyllableSequence prefix) {
        // Only a one-syllable prefix can match, and its first syllable is compared with this one
        // through equals.
        if (prefix.length() != 1) return false;
        Syllable syllable = PhoneticUtils.getFirstSyllable(prefix);
        if (syllable == null) return false;
        return syllable.equals(this);
    }

    public void accept(PhoneticVisitor visitor) {
        // No Variant is passed because the syllable itself is given, so a writer never needs to
        // look it up.
        visitor.visitSyllable(this, null);
    }

    public final int length() {
        return 1;
    }
    
    /** This is a syllable, so we are always a sequence. */
    public final Syllable asSequence() {
        return this;
    }
}
