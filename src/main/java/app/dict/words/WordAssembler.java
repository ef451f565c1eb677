package app.dict.words;

import app.phonetic.Phonetic;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;

import java.util.List;

/**
 * Receives the parts of a word to assemble.
 */
public interface WordAssembler {
    /**
     * Entry point for any item, whose concrete type picks the calls below.
     */
    WordAssembler addItem(WordItem item);

    WordAssembler addWord(Segment segment, Phonetic phonetic);

    /**
     * The syllable may be null, in which case implementations may look it up.
     */
    WordAssembler addElement(Variant variant, Syllable phonetic);

    WordAssembler addWords(List<Word> words);

    /**
     * Adds a sequence of simplified headwords sharing one syllable sequence.
     */
    WordAssembler addSimpleWords(List<Segment> segments, SyllableSequence phonetic);
}
