package app.tts;

import java.util.Locale;

/** Speaks text */
public interface TtsSpeaker {
    /** Returns true if the text was queued for speaking */
    boolean speak(String text, Locale locale);
}
