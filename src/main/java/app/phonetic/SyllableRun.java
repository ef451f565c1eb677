/*
 * Represents a stretch of unknown syllables by count alone instead of storing each one. The
 * factory maps a length of zero to EmptyPhonetic and one to the shared UnknownSyllable, and keeps
 * one run per longer length in a static SparseArray. Matching and visiting repeat the language's
 * UnknownSyllable length times, and prefix tests compare plain text.
 */
package app.phonetic;

import android.util.SparseArray;

import com.lannora.dictroid.util.Language;

/** Compact representation of a run of unknown syllables. */
public class SyllableRun extends AbstractSyllableSequence {
    private final int length;

    /**
     * Keyed by length only, so runs of the same length in two languages replace each other here.
     */
    private static final SparseArray cache = new SparseArray();

    private SyllableRun(int length, Language language) {
        super(language);
        this.length = length;
    }

    public static SyllableSequence of(int length, Language language) {
        // Negative lengths throw; zero and one never reach the cache.
        if (length < 0) throw new IllegalArgumentException("length negative");
        if (length == 0) return EmptyPhonetic.forLanguage(language);
        if (length == 1) return UnknownSyllable.forLanguage(language);
        SyllableRun run = (SyllableRun) cache.get(length);
        // Language is compared by reference: of(3, A) then of(3, B) creates and caches a new run
        // for B, and a later of(3, A) creates another.
        if (run == null || run.language != language) {
            run = new SyllableRun(length, language);
            cache.put(length, run);
        }
        return run;
    }

    public SyllableSequence asSequence() {
        return this;
    }

    public boolean allMatch(SyllablePredicate matchesAll) {
        for (int i = 0; i < length; i++) {
            // Each call receives the same shared UnknownSyllable instance for this language.
            if (!matchesAll.matches(UnknownSyllable.forLanguage(language))) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return this.length == 0;
    }

    public boolean startsWith(SyllableSequence prefix) {
        if (prefix.length() > this.length) return false;
        // Matches when the prefix's plain text begins this run's plain text; longer prefixes are
        // refused first without building text.
        return PhoneticUtils.toPlainText(this).startsWith(PhoneticUtils.toPlainText(prefix));
    }

    public void accept(PhoneticVisitor visitor) {
        for (int i = 0; i < length; i++) {
            visitor.visitSyllable(UnknownSyllable.forLanguage(language), null);
        }
    }

    public int length() {
        return this.length;
    }

}
