/*
 * Stands for a syllable that cannot be made out, with raw text "?", tone number zero and no
 * numbering. The constructor is private and forLanguage hands out one cached instance per
 * language, so each language reuses the same object.
 */
package app.phonetic;

import com.lannora.dictroid.util.Language;

import java.util.HashMap;
import java.util.Map;

/** Used to represent syllable that cannot be made out. */
public class UnknownSyllable extends AbstractSyllable {
    private UnknownSyllable(Language language) {
        super("?", language);
    }

    /** One shared instance per language. */
    private static final Map cache = new HashMap();
    /**
     * Creates and stores the instance on the first request for a language and returns that same
     * one afterwards.
     */
    public static UnknownSyllable forLanguage(Language language) {
        UnknownSyllable syllable = (UnknownSyllable) cache.get(language);
        if (syllable == null) {
            syllable = new UnknownSyllable(language);
            cache.put(language, syllable);
        }
        return syllable;
    }

    public String render(PhoneticType type) {
        // NONE renders as empty text; every other type gives the raw question mark.
        if (type == PhoneticType.NONE) return "";
        return rawPhonetic;
    }
    
    public boolean isNumbered() {
        return false;
    }

    public String renderRaw(PhoneticType type) {
        return rawPhonetic;
    }

    public int getNumber() {
        return 0;
    }
}
