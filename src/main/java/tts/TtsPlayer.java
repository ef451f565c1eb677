/*
 * A CallbackAudioPlayer that also exposes the word it speaks.
 */
package tts;

import app.dict.words.Word;

import audio.CallbackAudioPlayer;

public interface TtsPlayer extends CallbackAudioPlayer {
    Word getVoice();
}
