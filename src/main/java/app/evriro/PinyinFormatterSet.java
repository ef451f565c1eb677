/*
 * Builds one formatter for each value in pinyinValues, including null. Each formatter renders its
 * source with a trailing hyphen, except in marked zhuyin, and renders a null source as the dash
 * string. When filling an entry map, it pairs its fixed source with every value in otherValues.
 * Mandarin dictionaries build these entries with buildEntry, and other languages with
 * buildPlainEntry. findFormatter looks up a source by its unformatted text and builds a new
 * formatter for it.
 */
package app.evriro;

import android.util.Pair;

import app.core.AppBase;
import app.core.Dictionary;
import app.core.PhoneticFormatter;
import app.core.PhoneticIndex;
import app.core.PinyinMarker;
import app.core.StrokeMarker;
import app.mandarin.PinyinSystem;
import app.phonetic.PhoneticType;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.util.Collection;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PinyinFormatterSet extends FormatterSet {

    public PinyinFormatterSet(Dictionary options) {
        super(options);
    }

    private PinyinFormatter createCmnSuffixFormatter(final PinyinMarker pinyin) {

        // Each formatter creates its own index once and captures it, so addEntries does not
        // rebuild the index on every call.
        final PhoneticIndex index = options.createIndex();

        return new PinyinFormatter(pinyin) {

            @Override
            public String format(PhoneticType phoneticType) {
                if (source == null)
                    return AppBase.getInstance().getString(R.string.dash);

                final String s = ((PinyinMarker) source).format(phoneticType);
                if (phoneticType == PinyinSystem.ZHUYIN_MARKED)
                    return s;
                // A source that formats to "X" yields "X-"; marked zhuyin text is returned without
                // the hyphen.
                return s + '-';
            }

            @Override
            protected void addEntries(PhoneticType phoneticType, Map mask) {
                for (StrokeMarker stroke : (Collection<StrokeMarker>) otherValues) {
                    final Pair pair = buildEntry(pinyin, stroke,
                            phoneticType, index);
                    if (pair == null)
                        continue;
                    // The map goes from formatted text to plain key, so a later pair with the same
                    // formatted text replaces an earlier one.
                    mask.put(pair.second, pair.first);
                }
            }

        };
    }

    /**
     * Identical to the Mandarin variant except that entries come from buildPlainEntry, so no
     * syllables are skipped and 'v' is kept.
     */
    private PinyinFormatter createSuffixFormatter(final PinyinMarker pinyin) {

        final PhoneticIndex index = options.createIndex();

        return new PinyinFormatter(pinyin) {

            @Override
            public String format(PhoneticType phoneticType) {
                if (source == null)
                    return AppBase.getInstance().getString(R.string.dash);

                final String s = ((PinyinMarker) source).format(phoneticType);
                if (phoneticType == PinyinSystem.ZHUYIN_MARKED)
                    return s;
                return s + '-';
            }

            @Override
            protected void addEntries(PhoneticType phoneticType, Map mask) {
                for (StrokeMarker stroke : (Collection<StrokeMarker>) otherValues) {
                    final Pair pair = buildPlainEntry(pinyin, stroke,
                            phoneticType, index);
                    if (pair == null)
                        continue;
                    mask.put(pair.second, pair.first);
                }
            }

        };
    }

    @Override
    protected RomanizationFormatter createFormatter(PhoneticFormatter source) {
        return createFormatter((PinyinMarker) source);
    }

    @Override
    protected Collection getSources() {
        return pinyinValues;
    }

    protected PinyinFormatter createFormatter(PinyinMarker source) {
        // The dictionary's language alone decides which variant is built; the casting overload
        // above routes formatAll here as well.
        return options.getLanguage() == Language.CMN ?
                createCmnSuffixFormatter(source) :
                createSuffixFormatter(source);
    }

    /**
     * A null source is matched only against a null entry in the list; any other source is compared
     * with each marker's unformatted text. The first match wins, a new formatter is built for each
     * call, and null is returned when nothing matches.
     */
    public PinyinFormatter findFormatter(String source) {
        if (source == null) {
            if (pinyinValues.contains(null))
                return createFormatter((PinyinMarker) null);
            else
                return null;
        }
        for (PinyinMarker pm : (Collection<PinyinMarker>) pinyinValues) {
            if (pm == null)
                continue;
            if (!AppUtils.equalsNullSafe(pm.format(null), source))
                continue;
            return createFormatter(pm);
        }
        return null;
    }

}
