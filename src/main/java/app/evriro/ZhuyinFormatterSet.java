/*
 * Mirrors the pinyin formatter set with the two lists swapped: formatters are built over
 * otherValues, and each one pairs its fixed source with every value in pinyinValues when filling
 * an entry map. Sources are rendered with a leading hyphen instead of a trailing one, and a null
 * source is rendered as the dash string. Mandarin dictionaries use buildEntry and keep marked
 * zhuyin text unchanged; other languages use buildPlainEntry and always add the hyphen.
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
public class ZhuyinFormatterSet extends FormatterSet {

    public ZhuyinFormatterSet(Dictionary options) {
        super(options);
    }

    private ZhuyinFormatter createChineseFormatter(final StrokeMarker stroke) {

        final PhoneticIndex index = options.createIndex();

        return new ZhuyinFormatter(stroke) {

            @Override
            public String format(PhoneticType phoneticType) {
                if (source == null)
                    return AppBase.getInstance().getString(R.string.dash);

                final String s = ((StrokeMarker) source).format(phoneticType);
                if (phoneticType == PinyinSystem.ZHUYIN_MARKED)
                    return s;

                // A formatted value such as "ve" becomes "-üe"; only this Mandarin variant swaps
                // 'v' for 'ü' in the displayed name.
                return '-' + s.replace('v', 'ü');
            }

            @Override
            protected void addEntries(PhoneticType phoneticType, Map mask) {
                for (PinyinMarker pinyin : (Collection<PinyinMarker>) pinyinValues) {
                    final Pair pair = ZhuyinFormatterSet.this.buildEntry(pinyin,
                            stroke, phoneticType, index);
                    if (pair == null)
                        continue;
                    // The map goes from formatted text to plain key; a later duplicate of the same
                    // formatted text overwrites an earlier one.
                    mask.put(pair.second, pair.first);
                }
            }

        };
    }

    private ZhuyinFormatter createOtherFormatter(final StrokeMarker stroke) {

        final PhoneticIndex index = options.createIndex();

        return new ZhuyinFormatter(stroke) {

            @Override
            public String format(PhoneticType phoneticType) {
                if (source == null)
                    return AppBase.getInstance().getString(R.string.dash);

                // Unlike the Mandarin variant, there is no marked-zhuyin exception and no 'ü'
                // swap.
                return '-' + ((StrokeMarker) source).format(phoneticType);
            }

            @Override
            protected void addEntries(PhoneticType phoneticType, Map mask) {
                for (PinyinMarker pinyin : (Collection<PinyinMarker>) pinyinValues) {
                    final Pair pair = ZhuyinFormatterSet.this.buildPlainEntry(
                            pinyin, stroke, phoneticType, index);
                    if (pair == null)
                        continue;
                    mask.put(pair.second, pair.first);
                }
            }

        };
    }

    @Override
    public RomanizationFormatter createFormatter(PhoneticFormatter source) {
        return createFormatter((StrokeMarker) source);
    }

    @Override
    protected Collection getSources() {
        return otherValues;
    }

    public ZhuyinFormatter createFormatter(StrokeMarker source) {
        // The dictionary's language alone picks the variant; createFormatter with a
        // PhoneticFormatter casts and delegates here.
        return options.getLanguage() == Language.CMN ?
                createChineseFormatter(source) : createOtherFormatter(source);
    }

    public ZhuyinFormatter findFormatter(String source) {
        // Unlike the pinyin lookup, a null source with no null entry does not return at once: it
        // falls through to the same text comparison used for other values.
        if (source == null && otherValues.contains(null))
            return createFormatter((StrokeMarker) null);
        for (StrokeMarker sm : (Collection<StrokeMarker>) otherValues) {
            if (sm == null)
                continue;
            if (!AppUtils.equalsNullSafe(sm.format(null), source))
                continue;
            return createFormatter(sm);
        }
        return null;
    }

}
