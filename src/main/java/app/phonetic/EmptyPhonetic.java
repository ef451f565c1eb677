/*
 * Represents a phonetic with no syllables, with one cached instance per language handed out by the
 * synchronized forLanguage. It equals any Phonetic that reports itself empty, hashes to 0, renders
 * as an empty string and visits nothing.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

import java.util.HashMap;
import java.util.Map;

/**
 * An empty phonetic. One instance is shared per language.
 */
public class EmptyPhonetic implements SyllableSequence, Renderable {

    /**
     * Guarded by the lock of forLanguage; entries are only ever added, never removed.
     */
    private static final Map<Language,EmptyPhonetic> cache = new HashMap<>();

    private final Language language;

    private EmptyPhonetic(Language language) {
        this.language = language;
    }

    public static synchronized EmptyPhonetic forLanguage(Language language) {
        EmptyPhonetic phonetic = cache.get(language);
        if (phonetic == null) {
            phonetic = new EmptyPhonetic(language);
            cache.put(language, phonetic);
        }

        return phonetic;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public String render(PhoneticType type) {
        return "";
    }

    /**
     * The language is ignored, so empty phonetics of different languages are equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        final Phonetic other;
        if (this == o) return true;
        if (!(o instanceof Phonetic)) return false;
        other = (Phonetic)o;
        return other.isEmpty();
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * True because there are no syllables to test.
     */
    @Override
    public boolean allMatch(SyllablePredicate predicate) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean startsWith(SyllableSequence prefix) {
        // Returns false for every prefix, including an empty one.
        return false;
    }

    @Override
    public void accept(PhoneticVisitor visitor) {
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public EmptyPhonetic asSequence() {
        return this;
    }

    @Override
    public String toString() {
        return "<empty phonetic>";
    }
}
