package app.dict.words;

import app.phonetic.Phonetic;
import app.phonetic.PhoneticUtils;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one simple {@link Word} from the syllables added to it, in order.
 */
public class WordBuilder extends BaseWordBuilder {

    private final List<SingleSyllable> syllables = new ArrayList<>();

    public WordBuilder(Language language) {
        super(language);
    }

    @Override
    public WordBuilder addElement(Variant variant, Syllable phonetic) {
        syllables.add(new SingleSyllable(variant, phonetic, options));
        return this;
    }

    /**
     * Pairs the variants of the segment with the syllables of the phonetic by position; a
     * variant without a syllable gets none.
     */
    @Override
    public WordBuilder addWord(Segment segment, Phonetic phonetic) {
        final List<Syllable> list = PhoneticUtils.toList(PhoneticUtils.asSimple(phonetic));
        segment.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant variant) {
                addElement(variant, list != null && index < list.size() ? list.get(index) : null);
                return true;
            }
        });
        return this;
    }

    /**
     * A simple word holds one reading, so of several alternative words only the first is kept.
     */
    @Override
    public WordBuilder addWords(List<Word> words) {
        if (!words.isEmpty())
            addItem(words.get(0));
        return this;
    }

    /**
     * As with {@link #addWords}, only the first of the alternative segments is kept.
     */
    @Override
    public WordBuilder addSimpleWords(List<Segment> segments, SyllableSequence phonetic) {
        if (!segments.isEmpty())
            addWord(segments.get(0), phonetic);
        return this;
    }

    public Word build() {
        return WordOps.wordFromSyllables(new ArrayList<>(syllables), options);
    }
}
