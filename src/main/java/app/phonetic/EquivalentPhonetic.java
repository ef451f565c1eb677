package app.phonetic;

import com.lannora.dictroid.util.Language;

/** 
 * Syllable with its own raw text, optionally equivalent to a numbered syllable of the same language. */
public class EquivalentPhonetic extends AbstractSyllable {
    private final NumberedSyllable equivalent;

    EquivalentPhonetic(String rawPhonetic, NumberedSyllable equivalent, Language language) {
        super(rawPhonetic, language);
        // A null equivalent skips this check. A non-null one must have this syllable's language,
        // compared by identity.
        if (equivalent != null && equivalent.language != language) {
            String message = "equivalent syllable has inconsistent lang code: " + equivalent; 
            throw new IllegalArgumentException(message);
        }
        this.equivalent = equivalent;
    }

    /** Outputs the original word. */
    public String render(PhoneticType type) {
        // NONE yields empty text; any other type returns the raw text unchanged.
        if (type == PhoneticType.NONE) return "";
        return rawPhonetic;
    }

    public boolean isNumbered() {
        return false;
    }
    
    /**
     * The type is ignored and the raw text is returned as given.
     */
    public String renderRaw(PhoneticType type) {
        return rawPhonetic;
    }

    /** Returns the equivalent's number, or zero if there is no equivalent. */
    public int getNumber() {
        Tonal tonal = getEquivalent();
        return tonal == null ? 0 : tonal.getNumber();
    }

    public NumberedSyllable getEquivalent() {
        return equivalent;
    }
}
