/*
 * Makes a syllable from one character of a dictionary Variant, preferring its simplified form, and
 * keeps the character returned by ChineseText.asciiOrFallback as its raw text. Instances come only
 * from the static factories, which return null rather than throwing for text that is missing, not
 * exactly one character long, blank or without a mapping. Rendering gives that raw text for every
 * type but PhoneticType.NONE, and the tone number is zero.
 */
package app.phonetic;

import app.core.ChineseText;
import app.dict.words.Variant;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

/** Syllable made from a single mapped character. */
public class SingleCharPhonetic extends AbstractSyllable {

    private SingleCharPhonetic(String rawPhonetic, Language language) {
        super(rawPhonetic, language);
    }
    
    /** Builds from the simplified, else traditional, text of the {@link Variant}. Returns null if none fits. */
    public static SingleCharPhonetic fromSource(Variant source, Language language) {
        String raw = source.getSimplified();
        // Traditional text is tried only when simplified is null; a simplified value that fails in
        // fromRaw is not retried with the traditional one.
        if (raw == null) {
            raw = source.getTraditional();
            if (raw == null) return null;
        }
        return fromRaw(raw, language);
    }

    public static SingleCharPhonetic fromRaw(String raw, Language language) {
        if (raw == null) return null;
        if (raw.length() != 1) return null;
        if (TextHelper.isBlank(raw)) return null;
        // Zero is passed as the fallback, so a zero result marks a character without a mapping.
        char mapped = ChineseText.asciiOrFallback(raw.charAt(0), (char) 0);
        if (mapped == 0) return null;
        return new SingleCharPhonetic(String.valueOf(mapped), language);
    }

    /** Outputs the original word. */
    public String render(PhoneticType type) {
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
