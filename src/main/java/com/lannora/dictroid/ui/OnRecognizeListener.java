package com.lannora.dictroid.ui;

/**
 * Receives the character recognized from the handwriting pad's ink.
 */
public interface OnRecognizeListener {
    /**
     * The character being written is now this code point; 0 means no character.
     */
    void onCodePointRecognized(int codePoint);

    /**
     * The ink was cleared, so no character is being written any more.
     */
    void onRecognitionReset();
}
