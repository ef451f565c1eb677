package com.lannora.dictroid.framework;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import app.core.ChinesePrefs;
import app.core.ToneColors;
import app.dict.words.HanziSpanBuilder;
import app.dict.words.Word;
import app.phonetic.PhoneticType;

/**
 * Builds the display text of a word for one-line views such as notifications.
 */
public abstract class WordSpans {

    /**
     * The first element is the hanzi in the preferred script, followed by the other script in
     * brackets when both are shown, e.g. "中国 [-國]". The second element is the phonetic text, or
     * null when no phonetic is shown.
     */
    public static Pair<SpannableStringBuilder, CharSequence> buildPair(Word word,
            ChinesePrefs.HanziType script, Typeface typeface, PhoneticType phoneticType,
            Typeface phoneticTypeface, ChinesePrefs.ColoringStrategy colors,
            ToneColors toneColors, boolean clickable) {
        final HanziSpanBuilder builder = HanziSpanBuilder.create(word, script, typeface,
                phoneticType, phoneticTypeface, colors, toneColors, clickable);
        builder.stripUnnecessaryBrackets();
        builder.applyCustomTypeface();
        // The primary line holds the simplified form and the secondary line the traditional one.
        final SpannableStringBuilder first = script.isTraditional()
                ? builder.getSecondaryText() : builder.getPrimaryText();
        final SpannableStringBuilder second = script.isTraditional()
                ? builder.getPrimaryText() : builder.getSecondaryText();
        final SpannableStringBuilder text = new SpannableStringBuilder();
        if (first != null) {
            text.append(first);
        }
        if (second != null && second.length() > 0) {
            if (text.length() == 0) {
                text.append(second);
            } else {
                text.append(" [").append(second).append(']');
            }
        }
        return Pair.create(text, builder.getNote());
    }
}
