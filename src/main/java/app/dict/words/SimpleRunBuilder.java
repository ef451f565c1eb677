package app.dict.words;

import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins items one after another into simple words. An item with several simple words (a compound)
 * multiplies the runs: each run so far continues with each of them.
 */
class SimpleRunBuilder {

    private final Language context;

    /** the syllables of each run built so far */
    private List<List<SingleSyllable>> runs = new ArrayList<>();

    SimpleRunBuilder(Language context) {
        this.context = context;
    }

    void add(WordItem item) {
        continueWith(WordOps.simpleWordsOf(WordOps.asLexeme(item)));
    }

    /**
     * Appends the runs of the other builder after the runs of this one.
     */
    void merge(SimpleRunBuilder other) {
        final List<Word> words = new ArrayList<>();
        other.forEach(new ElementVisitor() {
            @Override
            public boolean visit(Word word) {
                words.add(word);
                return true;
            }
        });
        continueWith(words);
    }

    private void continueWith(List<Word> words) {
        if (words.isEmpty())
            return;
        final List<List<SingleSyllable>> current = runs.isEmpty() ?
                Collections.singletonList(new ArrayList<SingleSyllable>()) : runs;
        final List<List<SingleSyllable>> next = new ArrayList<>();
        for (List<SingleSyllable> run : current) {
            for (Word word : words) {
                final List<SingleSyllable> longer = new ArrayList<>(run);
                longer.addAll(WordOps.collectAnnotated(word));
                next.add(longer);
            }
        }
        runs = next;
    }

    /**
     * @return the number of runs
     */
    int size() {
        return runs.size();
    }

    /**
     * @return the word of the first run
     */
    Word build() {
        return WordOps.wordFromSyllables(runs.get(0), context);
    }

    boolean forEach(ElementVisitor visitor) {
        for (List<SingleSyllable> run : runs) {
            if (!visitor.visit(WordOps.wordFromSyllables(run, context)))
                return false;
        }
        return true;
    }
}
