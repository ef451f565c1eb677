/*
 * Keeps raw text and a source, and parses the text into a phonetic only when getDelegate is first
 * called, reusing that result afterwards. Equality, hashing, prefix checks, validity and text all
 * come from the parsed phonetic. The language comes from the source without any parsing.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

public abstract class LazyPhonetic implements DelegatingPhonetic, Renderable {

    private final String text;
    private final PhoneticSource source;
    private Phonetic resolved = null;

    public LazyPhonetic(String text, PhoneticSource source) {
        this.text = text;
        this.source = source;
    }

    @Override
    public Language getLanguage() {
        return source.getLanguage();
    }

    @Override
    public Phonetic getDelegate() {
        // A null parse result is not cached, so the next call parses again.
        if (resolved == null) {
            resolved = source.parse(text);
        }
        return resolved;
    }

    @Override
    public boolean equals(Object o) {
        Phonetic seq = o instanceof Phonetic?
                (Phonetic)o :
                null;
        if (this == seq) return true;
        if (seq == null) return false;
        return getDelegate().equals(seq);
    }

    @Override
    public int hashCode() {
        return getDelegate().hashCode();
    }

    @Override
    public boolean startsWith(SyllableSequence seq) {
        return getDelegate().startsWith(seq);
    }

    @Override
    public boolean isValid() {
        return getDelegate().isValid();
    }

    @Override
    public String toString() {
        return getDelegate().toString();
    }
}
