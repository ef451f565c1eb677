package app.dict.words;

import app.phonetic.Phonetic;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;

import java.util.List;

/**
 * Receives the parts of a word to assemble.
 */
public interface WordBuilder2 {
    /**
     * Entry point for any item, whose concrete type picks the calls below.
     */
    WordBuilder2 addItem(WordItem item);

    WordBuilder2 addWord(Segment segment, Phonetic phonetic);

    /**
     * The syllable may be null, in which case implementations may look it up.
     */
    WordBuilder2 addElement(Variant variant, Syllable phonetic);

    WordBuilder2 addWords(List<Word> words);

    /**
     * Adds a sequence of simplified headwords sharing one syllable sequence.
     */
    WordBuilder2 addSimpleWords(List<Segment> segments, SyllableSequence phonetic);
}
