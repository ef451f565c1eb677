package app.render;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import app.core.ChinesePrefs;
import app.dict.words.Word;
import app.phonetic.PhoneticType;

import com.lannora.dictroid.framework.WordSpans;

import font.FontLoader;

/**
 * Renders a word on one line as the Chinese settings show it: the hanzi in the chosen script (the
 * other script in brackets when both are shown), then a space and the phonetic in the chosen
 * phonetic type, with the chosen colouring. The font settings use it for their previews.
 */
public abstract class EntryRenderer {

    /**
     * Renders the word with the font currently chosen in the settings.
     */
    public static CharSequence formatEntry(Word word, ChinesePrefs prefs, boolean clickable) {
        return render(word, prefs, clickable, FontLoader.getInstance(prefs).getTypeface());
    }

    /**
     * Renders the word with the given font instead of the chosen one.
     *
     * @param fontName a font file name, or "DEFAULT" or "SYSTEM" as the font setting stores them
     */
    public static CharSequence formatEntryWithFont(Word word, ChinesePrefs prefs,
                                                   boolean clickable, String fontName) {
        return render(word, prefs, clickable, FontLoader.loadTypeface(fontName, prefs.getContext()));
    }

    private static CharSequence render(Word word, ChinesePrefs prefs, boolean clickable,
                                       Typeface typeface) {
        Context context = prefs.getContext();
        PhoneticType phoneticType = prefs.getPhoneticType();
        Pair<SpannableStringBuilder, CharSequence> pair = WordSpans.buildPair(word,
                prefs.getHanziType(), typeface, phoneticType, phoneticType.getTypeface(context),
                prefs.getColoringType(), prefs.getColorScheme(), clickable);
        SpannableStringBuilder text = pair.first;
        // no phonetic is shown for the NONE type
        if (pair.second != null) {
            text.append(' ').append(pair.second);
        }
        return text;
    }
}
