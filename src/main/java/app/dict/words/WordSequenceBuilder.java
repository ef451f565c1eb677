/*
 * Collects words into a flat element list while feeding each element to a SimpleRunBuilder. It
 * also tracks combined kind flags, whether any part has a phonetic, and summed minimum and maximum
 * lengths. build() returns the empty word, the single element, the single simple run's word, or a
 * WordRunSequence over all elements, depending on the counts.
 */
package app.dict.words;

import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.List;

public class WordSequenceBuilder {

    private final Language context;
    private final SimpleRunBuilder simpleRuns;

    private final List words = new ArrayList<>();

    private int flags = 0;
    private boolean hasPinyin = false;
    private int minLength = 0;
    private int maxLength = 0;

    public WordSequenceBuilder(Language context) {
        this.context = context;
        simpleRuns = new SimpleRunBuilder(context);
    }


    public void add(ZhMatcher word) {
        // Empty words are skipped entirely and change neither the elements nor the totals.
        if (WordOps.isEmptyWord(word))
            return;

        if (word instanceof WordSequenceBuilder) {
            WordSequenceBuilder nested = (WordSequenceBuilder) word;
            words.addAll(nested.words);
            simpleRuns.merge(nested.simpleRuns);
        } else if (word instanceof WordItem) {
            WordItem wordItem = (WordItem) word;
            words.add(wordItem);
            simpleRuns.add(wordItem);
        } else if (!(word instanceof SimpleWordCollection)) {
            // Wrappers are unwrapped and added recursively. The return skips the totals below
            // because the recursive call already updated them.
            if (word instanceof WrappedWord) {
                add(((WrappedWord) word).unwrap());
                return;
            } else {
                throw new IllegalStateException("word type unknown: " + word);
            }
        } else {
            ((SimpleWordCollection) word).forEachSimple(new SimpleWordVisitor() {
                @Override
                public boolean visit(WordItem simpleWord) {
                    words.add(simpleWord);
                    simpleRuns.add(simpleWord);
                    return true;
                }
            });
        }

        // Totals change once per added word, however many elements it contributed. For example,
        // adding words of 2 and 3 syllables gives minLength 5.
        flags = WordOps.combineFlagBits(flags, word.getKind());
        hasPinyin |= word.hasPhonetic();
        minLength += WordOps.syllableCountOf(word);
        maxLength += WordOps.lengthOf(word);
    }

    public void addParsed(CharSequence hanzi, CharSequence pinyin, SyllableSequence syllables) {
        final Word word = WordOps.wordFromStrings(hanzi == null ? null : hanzi.toString(), pinyin != null ? pinyin.toString() : null, syllables, context);
        if (word != null)
            add(word);
    }

    public ZhMatcher build() {
        switch (words.size()) {
            case 0:

                return EmptyZhWord.getInstance(context);
            case 1:
                return (ZhMatcher) words.get(0);

        }

        final int simpleRunCount = simpleRuns.size();
        if (simpleRunCount == 0)
            throw new IllegalStateException("no simple runs but builder not empty: " + this);

        // A single simple run means the whole sequence reduces to that run's word.
        if (simpleRunCount == 1) {

            return simpleRuns.build();
        }

        final List simpleWords = new ArrayList<>();
        simpleRuns.forEach(new ElementVisitor() {
            @Override
            public boolean visit(Word simpleWord) {
                simpleWords.add(simpleWord);
                return true;
            }
        });
        // The context comes from the first element, and the elements are copied into the result so
        // that later add() calls do not change it.
        return new WordRunSequence(new ArrayList<>(words), simpleWords, flags, hasPinyin, minLength, maxLength, ((WordItem) words.get(0)).getContext());
    }

}
