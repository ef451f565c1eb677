/*
 * Represents one word as an ordered list of SingleSyllable elements, with optional traditional and
 * simplified strings and a phonetic sequence. The syllable list drives iteration, form matching,
 * filtering and equality. Language context and dictionary are read from the first syllable. Kind
 * flags are computed once from the two strings, and merging and affix matching are handed to
 * WordMerger and WordOps.
 */
package app.dict.words;

import app.core.Dictionary;
import app.dict.words.WordOps.Alignment;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple word made of a list of syllables.
 */
class MultiSyllableWord implements Word, SimpleWordCollection {

    private static final String logTag = "t";

    private final String traditional;
    private final String simplified;

    private final SyllableSequence pinyin;


    /**
     * A raw list whose elements are cast to SingleSyllable at every use.
     */
    private final List syllables;


    /**
     * Cached at construction and used by length() and equals(), while the visiting loops read the
     * list size directly.
     */
    private final int syllableCount;
    private final int flags;

    @Override
    public int getKind() {
        return flags;
    }

    MultiSyllableWord(String traditional, String simplified, SyllableSequence pinyin, List syllables) {
        this.traditional = traditional;
        this.simplified = simplified;
        this.pinyin = pinyin;
        this.syllables = syllables;
        syllableCount = syllables.size();

        // The flags depend only on the two strings, not on the syllables or the pinyin.
        flags = WordOps.differenceFlags(traditional, simplified);
    }

    @Override
    public boolean isTraditionalOnly() {
        // True whenever a traditional string is present, whatever the simplified one holds.
        return traditional != null;
    }

    @Override
    public boolean isSimplifiedOnly() {
        return simplified != null;
    }

    @Override
    public boolean visit(VariantVisitor avp) {
        for (int i = 0; i < this.syllables.size(); i++) {
            final SingleSyllable wi = (SingleSyllable) this.syllables.get(i);
            // The visitor receives each syllable's variant with its index; a false return stops
            // the loop and makes visit return false.
            if (!avp.onVariant(i, wi.getVariant()))
                return false;
        }
        return true;
    }

    @Override
    public int length() {
        return syllableCount;
    }

    @Override
    public MultiSyllableWord filter(Word other, boolean allowInitialMatch) {
        // The AtomicBoolean is a mutable holder the anonymous visitor can set. Success requires
        // the other word's syllables to match ours at every index through our last one. For
        // example, with 3 syllables here, indices 0, 1 and 2 must match, and reaching 2 sets the
        // flag and stops. A mismatch, or the other word ending sooner, gives null.
        // allowInitialMatch is not read.
        final AtomicBoolean matched = new AtomicBoolean(false);
        other.forEachIndexed(new AnnotatedSyllableVisitor() {
            @Override
            public boolean visit(int index, SingleSyllable word2) {
                if (!((SingleSyllable) syllables.get(index))
                        .matches(word2)) {
                    return false;
                }

                if (index >= syllables.size() - 1) {
                    matched.set(true);
                    return false;
                }
                return true;
            }
        });
        if (matched.get())
            return this;
        return null;
    }

    @Override
    public SyllableSequence getPhonetic() {
        return this.pinyin;
    }

    @Override
    public boolean matches(Word other) {
        return WordOps.isSameWord(this, other);
    }

    @Override
    public boolean matchesForm(String text) {
        for (int i = 0; i < syllables.size(); i++) {
            final SingleSyllable ws = (SingleSyllable) syllables.get(i);
            if (ws.matchesForm(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean forEachIndexed(AnnotatedSyllableVisitor avp) {
        int i;
        for (i = 0; i < this.syllables.size(); i++) {
            final SingleSyllable wi = (SingleSyllable) this.syllables.get(i);
            if (!avp.visit(i, wi))
                return false;
        }
        return true;
    }


    @Override
    public boolean forEachSimple(SimpleWordVisitor avp) {
        return WordOps.forEachAnnotated(this, avp);
    }

    @Override
    public WordMatch findMatches(String input, boolean longestOnly) {
        final WordMatch result = WordOps
                .matchAffix(this, input);
        // The match is tagged with this word so callers can read which word produced it.
        if (result != null)
            result.word = this;
        return result;
    }

    @Override
    public Language getContext() {
        // Context and dictionary come from the first syllable, so an empty list throws here.
        return ((SingleSyllable) this.syllables.get(0)).getContext();
    }

    @Override
    public Dictionary getDictionary() {
        return ((SingleSyllable) this.syllables.get(0)).getDictionary();
    }

    @Override
    public String getTraditional() {
        return traditional;
    }

    @Override
    public void accept(WordAssembler builder) {
        for (SingleSyllable variant : (List<SingleSyllable>) syllables) {
            builder.addItem(variant);
        }
    }

    @Override
    public String getSimplified() {
        return this.simplified;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof WordItem))
            return false;
        WordItem baseObj = (WordItem) obj;
        if (!AppUtils.equalsNullSafe(getContext(),
                baseObj.getContext()))
            return false;

        // Only a word item in the same context that WordOps treats as a simple word, with the same
        // syllable count, can be equal. Another MultiSyllableWord is compared syllable by
        // syllable; any other simple word type is logged and compared by alignment.
        if (!WordOps.isSimpleWord(baseObj)) {
            return false;
        } else {
            final Word word2 = WordOps.firstSimpleWord(baseObj);
            if (this.syllableCount != word2.length()) {
                return false;
            } else if (word2 instanceof MultiSyllableWord) {
                final MultiSyllableWord m2 = (MultiSyllableWord) word2;
                for (int i = 0; i < this.syllableCount; i++) {
                    final SingleSyllable s1 = (SingleSyllable) this.syllables
                            .get(i);
                    if (!s1.equals(m2.syllables.get(i)))
                        return false;
                }
                return true;
            } else {
                FileLog.warning(logTag, "guest also multi-syllable but not MultiSyllableSimpleZhWord: " + word2.getClass());
                return WordOps.compareSimpleWords(this, word2) == Alignment.EQUAL;
            }
        }
    }

    @Override
    public int hashCode() {
        return WordOps.simpleWordHash(this);
    }

    @Override
    public String toString() {
        return WordOps.describeWord(this);
    }

    @Override
    public ZhMatcher mergeWith(Word word) {
        // WordMerger.mergeMultiSyllable may return this word, the other word, a new word, or null.
        return WordMerger.mergeMultiSyllable(this, word);
    }

    @Override
    public boolean hasPhonetic() {
        return pinyin != null;
    }
}
