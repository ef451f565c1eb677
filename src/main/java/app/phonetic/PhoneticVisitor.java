package app.phonetic;

import app.dict.words.Variant;

import java.util.List;

/**
 * Callback for Phonetic.accept. An empty phonetic calls no method at all.
 */
public interface PhoneticVisitor {

    void visitSyllable(Syllable syllable, Variant variant);

    void visitChar(char character);

    void visitPhonetic(Phonetic text);

    /**
     * @param syllables the syllable sequences held by a complex phonetic.
     */
    void visitSyllables(List<? extends SyllableSequence> syllables);

    void visitEnd();

    CharSequence getText();
}
