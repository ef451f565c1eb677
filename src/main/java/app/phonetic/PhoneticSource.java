package app.phonetic;

import com.lannora.dictroid.util.Language;

/** Parses text into phonetics of one language. */
public interface PhoneticSource {
    /**
     * Turns text into phonetics of the language that getLanguage reports.
     */
    Phonetic parse(String text);
    Language getLanguage();
}
