/*
 * Control for speech: check speaking, speak text in a locale, stop.
 */
package app.tts;

import java.util.Locale;

public interface TtsHandle {
    boolean isSpeaking();
    void speak(String text, Locale locale);
    void stop();
}
