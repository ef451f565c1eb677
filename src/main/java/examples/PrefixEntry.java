/*
 * Holds one row of the prefix table: a traditional word, a simplified sentence fragment, pinyin
 * and a translation, which ExampleDb prepends to an example lacking the searched word. Ordering
 * compares pinyin, then translation, then word, then sentence. Equality compares all four fields
 * null-safely, while the hash uses only the word, so equal entries always hash alike.
 */
package examples;

import com.lannora.dictroid.util.AppUtils;

public class PrefixEntry implements Comparable {

    private final String word;
    private final String sentence;
    private final String pinyin;
    private final String translation;

    public PrefixEntry(String word, String sentence, String pinyin, String translation) {
        this.word = word;
        this.sentence = sentence;
        this.pinyin = pinyin;
        this.translation = translation;
    }

    /**
     * Unlike equals, this calls compareTo on each field, so a null field throws a
     * NullPointerException.
     */
    public int compareKeys(PrefixEntry that) {
        int result = this.pinyin.compareTo(that.pinyin);
        if (result != 0) return result;

        result = this.translation.compareTo(that.translation);
        if (result != 0) return result;

        result = this.word.compareTo(that.word);
        if (result != 0) return result;

        result = this.sentence.compareTo(that.sentence);
        if (result != 0) return result;

        return 0;
    }

    @Override
    public int compareTo(Object other) {
        return compareKeys((PrefixEntry)other);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        else if (!(other instanceof PrefixEntry)) return false;

        PrefixEntry that = (PrefixEntry)other;
        return AppUtils.equalsNullSafe(this.word, that.word) &&
                AppUtils.equalsNullSafe(this.sentence, that.sentence) &&
                AppUtils.equalsNullSafe(this.pinyin, that.pinyin) &&
                AppUtils.equalsNullSafe(this.translation, that.translation);


    }

    public String getTranslation() {
        return translation;
    }

    @Override
    public int hashCode() {
        // A null word makes this throw, even though equals accepts a null word.
        return word.hashCode();
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getSentence() {
        return sentence;
    }

    public String getWord() {
        return word;
    }

}
