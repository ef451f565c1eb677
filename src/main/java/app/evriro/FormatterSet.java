/*
 * Holds the shared data and entry builders for a family of romanization formatters over one
 * dictionary's phonetic index. It keeps two candidate lists, each led by null: the index's finals
 * in pinyinValues and its initials in otherValues. Subclasses choose one list as formatter sources
 * through getSources and pair each source with every value of the other list when filling an entry
 * map. formatAll builds one formatter per source, and the two build methods turn one
 * pinyin-and-stroke combination into a plain key and a formatted value.
 */
package app.evriro;

import android.util.Pair;

import app.core.Dictionary;
import app.core.PhoneticFormatter;
import app.core.PhoneticIndex;
import app.core.PinyinMarker;
import app.core.StrokeMarker;
import app.mandarin.PinyinSystem;
import app.mandarin.ToneData;
import app.phonetic.PhoneticType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FormatterSet {

    /**
     * These are compared against the plain key, so buildEntry rejects them even when the index
     * accepts them as syllables.
     */
    private static final Set SKIPPED_SYLLABLES = new HashSet(Arrays.asList("r",
            "me", "lo"));

    protected final Dictionary options;

    protected final Collection entries;

    protected final Collection pinyinValues;
    protected final Collection otherValues;

    public FormatterSet(Dictionary options) {
        this.options = options;
        entries = options.getIndexKeys();

        final List finals = Arrays.asList(options.createIndex().getFinals());
        pinyinValues = new ArrayList();
        // The leading null lets formatAll build a formatter with a null source, which subclasses
        // render as a dash, and lets the build methods combine a value with nothing on the other
        // side.
        pinyinValues.add(null);
        pinyinValues.addAll(finals);

        final List initials = Arrays.asList(options.createIndex().getInitials());
        otherValues = new ArrayList();
        otherValues.add(null);
        otherValues.addAll(initials);
    }

    /**
     * Returns null when the parts do not combine, form a skipped syllable, or are not a syllable
     * in the index; otherwise it returns the plain key, built with a null type, paired with the
     * text formatted for phoneticType.
     */
    protected static Pair buildEntry(PinyinMarker pinyin, StrokeMarker stroke,
                                     PhoneticType phoneticType, PhoneticIndex index) {
        // The final is swapped before the key is built, so both the key and the value use the
        // replaced final.
        if (phoneticType == PinyinSystem.ZHUYIN_MARKED &&
                (stroke == ToneData.Final.UENG || stroke == ToneData.Final.ONG)) {
            // for zhuyin, use ueng without an initial and ong with one
            if (pinyin == null)
                stroke = ToneData.Final.UENG;
            else
                stroke = ToneData.Final.ONG;
        }
        final String key = index.combineParts(pinyin, stroke, null);
        if (key == null)
            return null;
        if (SKIPPED_SYLLABLES.contains(key))
            return null;
        if (!index.isSyllable(key))
            return null;

        String value = index.combineParts(pinyin, stroke, phoneticType);
        // The 'v' to 'ü' swap applies only to the two pinyin types, and only to the value, never
        // to the key.
        if (value != null && (phoneticType == PinyinSystem.PINYIN_MARKED ||
                phoneticType == PinyinSystem.PINYIN_NUMBERED))
            value = value.replace('v', 'ü');
        return Pair.create(key, value);
    }

    /**
     * Uses the same syllable checks as buildEntry but without the zhuyin final swap, the skip list
     * or the 'ü' replacement.
     */
    protected Pair buildPlainEntry(PinyinMarker pinyin, StrokeMarker stroke,
                                   PhoneticType phoneticType, PhoneticIndex index) {
        final String key = index.combineParts(pinyin, stroke, null);
        if (key == null)
            return null;
        if (!index.isSyllable(key))
            return null;

        String value = index.combineParts(pinyin, stroke, phoneticType);
        return Pair.create(key, value);
    }

    /**
     * The result follows the order of getSources, so the formatter for the null source comes
     * first.
     */
    public List formatAll() {
        List ret = new ArrayList();
        for (PhoneticFormatter formatter : (Collection<PhoneticFormatter>) getSources())
            ret.add(createFormatter(formatter));
        return ret;
    }

    protected abstract RomanizationFormatter createFormatter(PhoneticFormatter source);

    protected abstract Collection getSources();

}
