package app.dict.words;

import headword.Headword;

/**
 * Compound of {@link KindedWord} and {@link Headword}
 */
public interface WordItem extends Headword, KindedWord {
    /**
     * Hands this item's parts to the builder through its add methods.
     */
    void accept(WordBuilder2 builder);
}
