package app.dict.words;

import app.lookup.LookupItem;

import com.lannora.dictroid.util.Language;

/**
 * Compound of {@link KindedWord} and {@link LookupItem}
 */
public interface WordItem extends LookupItem, KindedWord {
    /**
     * Hands this item's parts to the builder through its add methods.
     */
    void accept(WordAssembler builder);

    /**
     * @return the language context this item was built in
     */
    Language getContext();

    /**
     * A word is looked up in the language of its context.
     */
    @Override
    default Language getLanguage() {
        return getContext();
    }
}
