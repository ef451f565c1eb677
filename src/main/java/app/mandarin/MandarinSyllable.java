package app.mandarin;

import app.phonetic.NumberedSyllable;
import app.phonetic.PhoneticType;

import com.lannora.dictroid.util.Language;

/**
 * A Mandarin numbered syllable
 */
public class MandarinSyllable extends NumberedSyllable {

    /**
     * The Zhuyin syllable without its tone mark.
     */
    private final String zhuyinBase;

    /**
     * Cached tone-marked pinyin string.
     */
    private String markedPinyinCache;

    /**
     * Cached Zhuyin string.
     */
    private String zhuyinCache;

    /**
     * The package-private constructor creating a new MandarinSyllable
     * instance.
     *
     * @param syllable
     * @param z
     * @param number
     */
    MandarinSyllable(String syllable, final String z, final int number) {
        // z is the Zhuyin form without its tone mark; getZhuyin() appends the mark.
        super(syllable, number, Language.CMN);
        this.zhuyinBase = z;
    }

    @Override
    public String render(PhoneticType system) {
        final String phonetic;
        // NONE renders empty. Any type that is not a PinyinSystem falls back to the raw numbered
        // form.
        if (system == PhoneticType.NONE) {
            phonetic = "";
        } else if (system == null || !(system instanceof PinyinSystem)) {
            phonetic = rawPhonetic;
        } else if (system == PinyinSystem.PINYIN_MARKED) {
            phonetic = getMarkedPinyin();
        } else {
            switch ((PinyinSystem) system) {
                case PINYIN_NUMBERED:
                    phonetic = rawPhonetic;
                    break;
                case PINYIN_MARKED:
                    phonetic = getMarkedPinyin();
                    break;
                case ZHUYIN_MARKED:
                    phonetic = getZhuyin();
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unexpected phoneticType: " + system);
            }
        }
        return phonetic;
    }

    @Override
    public String renderRaw(PhoneticType system) {
        // Only Zhuyin uses the Zhuyin base; every other system gets the pinyin syllable without
        // its tone mark.
        return system == PinyinSystem.ZHUYIN_MARKED ? zhuyinBase
                : syllable;
    }

    /**
     * Returns the Mandarin string representation of this
     * <tt>MandarinSyllable</tt>, in tone-marked pinyin.
     *
     * @return the Mandarin string representation of this
     * <tt>MandarinSyllable</tt>, in tone-marked pinyin.
     */
    public String getMarkedPinyin() {
        // Computed on first use and reused afterwards.
        if (markedPinyinCache == null) {
            markedPinyinCache = MandarinLanguage.toMarkedPinyin(syllable,
                    number);
        }
        return markedPinyinCache;
    }

    /**
     * Returns the Mandarin string representation of this
     * <tt>MandarinSyllable</tt>, in Zhuyin.
     *
     * @return the Mandarin string representation of this
     * <tt>MandarinSyllable</tt>, in Zhuyin.
     */
    public String getZhuyin() {
        // The tone marks are indexed by number - 1, so tone 3 takes index 2 and number must be at
        // least 1.
        return zhuyinCache == null ?
                (zhuyinCache = zhuyinBase + ToneData.ZHUYIN_TONE_MARKS[number - 1])
                :
                zhuyinCache;
    }

    public boolean isNeutralTone() {
        // True only for the raw syllable "r5"; any other neutral-tone syllable returns false.
        return number == 5 && "r5".equals(rawPhonetic);
    }
}
