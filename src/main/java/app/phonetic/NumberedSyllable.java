package app.phonetic;

import com.lannora.dictroid.util.Language;

/** 
 * A syllable whose tone is specified as a number.
 * The raw phonetic is the syllable followed by its number.
 **/
public abstract class NumberedSyllable extends AbstractSyllable {

    protected final String syllable;
    protected final int number;

    /** @param syllable the syllable without its tone number. */
    public NumberedSyllable(String syllable, int number, Language language) {
        // Raw text is the syllable followed by the number, for example "ma" and 3 give "ma3", so
        // it always has at least one digit.
        super(syllable + number, language);
        this.syllable = syllable;
        this.number = number;
    }

    public final boolean isNumbered() {
        return true;
    }
    
    /**
     * The number given at construction, the same one that ends the raw text.
     */
    public final int getNumber() {
        return this.number;
    }
}
