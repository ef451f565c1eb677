package app.dict.hanzi;

import app.core.DictionarySource;
import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.dict.words.Word;
import app.dict.words.WordAccumulator;
import app.dict.words.ZhMatcher;

import java.util.Collections;
import java.util.List;

/**
 * A phrase broken into the words that the dictionaries know, each one a child entry.
 */
public class CompositeEntry extends WordEntry {

    /**
     * Nesting of this phrase in another decomposition; 0 for a phrase looked up on its own.
     */
    private final int depth;

    /**
     * @param lexeme the words of the children joined in order
     * @param entries the child entries, in the order of the phrase
     */
    public CompositeEntry(Word query, ZhMatcher lexeme, List entries, int depth,
                          DictionarySource dict) {
        super(query, WordAccumulator.of(lexeme), null, dict);
        this.depth = depth;
        for (Entry child : (List<Entry>) entries) {
            if (child instanceof WordEntry) {
                ((WordEntry) child).setParent(this);
            }
        }
        this.children = Collections.unmodifiableList(entries);
        this.resolved = true;
    }

    /**
     * A phrase looked up on its own is a root even when it was reached from another entry.
     */
    @Override
    public Item getRoot() {
        return depth == 0 ? this : super.getRoot();
    }

    @Override
    public boolean supportsUserTranslation() {
        return false;
    }
}
