/*
 * Wraps a ZhMatcher and grows it by merging further word items into it, optionally passing each
 * through a WordFilter first. The factory sets no filter and uses the given word as both original
 * and current value. The original only supplies the language context, while equality, hashing,
 * kind and unwrap all use the current merged word.
 */
package app.dict.words;

import app.lookup.LookupItem;
import app.lookup.WordFilter;
import com.lannora.dictroid.util.Language;

public class WordAccumulator implements LookupItem, WrappedWord {

    public static WordAccumulator of(ZhMatcher word) {
        return new WordAccumulator(null, word, word);
    }

    private final WordFilter converter;
    private ZhMatcher word;
    private final ZhMatcher original;


    private WordAccumulator(WordFilter converter2, ZhMatcher original, ZhMatcher word) {
        this.word = word;
        this.original = original;
        this.converter = converter2;
    }


    /**
     * Merges the given word into the accumulated word.
     *
     * @return true if the accumulated word changed
     */
    public boolean absorb(WordItem word2) {
        // Empty inputs, and inputs the filter reduces to empty, leave the word unchanged and
        // return false.
        if (WordOps.isEmptyWord(word2))
            return false;

        {
            final ZhMatcher baseWord = WordOps.asLexeme(word2);

            final ZhMatcher guestWord;
            if (converter == null) {
                guestWord = baseWord;
            } else {
                guestWord = WordOps.filterLexeme(baseWord, converter);
                if (WordOps.isEmptyWord(guestWord))
                    return false;
            }

            // An empty accumulated word is replaced outright by the first non-empty guest, with no
            // merge.
            if (WordOps.isEmptyWord(word)) {
                word = guestWord;
                return true;
            }

            final ZhMatcher newWord = WordMerger.merge(word, guestWord);

            // A merge returning the same instance or null is treated as no change.
            if (newWord != word && newWord != null) {

                word = newWord;
                return true;
            }
            return false;

        }
    }

    @Override
    public Language getContext() {
        return original.getContext();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof WordAccumulator) {
            final WordAccumulator wa = (WordAccumulator) obj;
            return word.equals(wa.word);
        }
        // Against anything other than an accumulator, the current word's own equals decides.
        return word.equals(obj);
    }

    @Override
    public int hashCode() {
        return word.hashCode();
    }


    @Override
    public ZhMatcher unwrap() {
        return word;
    }

    @Override
    public String toString() {
        return WordOps.describeWord(word);
    }

    @Override
    public void accept(WordAssembler builder) {
        builder.addItem(word);
    }

    @Override
    public int getKind() {
        return word.getKind();
    }
}
