package app.mandarin;

import android.content.Context;
import android.graphics.Typeface;

import app.core.Dictionary;
import app.core.ToneColors;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import com.lannora.lib.common.R;
import font.FontLoader;

import java.util.Comparator;

/** 
 * Transcription systems supported in Mandarin.
 * 
 */
public enum PinyinSystem implements PhoneticType {

  /** Pinyin in letters with tone marks */
  PINYIN_MARKED(R.string.pinyin,0,"zhuān","zhuāng",true), 
  /** Pinyin in letters with number tones */
  PINYIN_NUMBERED(R.string.pinyin,1,"zhuan3",
      "zhuang3",false),
  /** Zhuyin in bopomofo characters and tone marks */
  ZHUYIN_MARKED(R.string.zhuyin,1,"ㄓㄨㄛ","ㄓㄨㄛˇ",true) {
    // Zhuyin has no default comparator, so callers of getDefaultComparator must handle a null
    // result for this system.
    @Override
    public Comparator getDefaultComparator() {
      return null;
    }

    @Override
    public Comparator getComparator() {
      // Each call returns a new comparator that orders syllables with compareSyllables.
      return new Comparator<String>() {
        @Override
        public int compare(String syl1, String syl2) {
          return compareSyllables(syl1, syl2);
        }
      };
    }

    /**
     * Compares two zhuyin syllables and determines ordering.
     * 
     * @param syl1 a zhuyin syllable
     * @param syl2 a zhuyin syllable
     * @return negative number if one syllable should be sorted first,
     * positive number if other, 0 if in a tie
     */
    private static int compareSyllables(String syl1, String syl2) {
      if (syl1.equals(syl2))
        return 0;
      // A syllable that is a strict suffix of the other sorts first, e.g. "ab" before "xab"; all
      // other pairs fall back to the shared COMPARATOR.
      if (syl1.length() < syl2.length() && syl2.endsWith(syl1))
        return -1;
      else if (syl1.length() > syl2.length() && syl1.endsWith(syl2))
        return 1;
      return COMPARATOR.compare(syl1, syl2);
    }

  };

  /** Resource id of the display name. */
  private final int labelRes;
  /** Index value of this system. */
  private final int sortIndex;
  /** First sample syllable */
  private final String markedSample;
  /** Second sample syllable */
  private final String numberedSample;
  /** Whether this system has a special typeface. */
  private final boolean hasTypeface;

  /** All transcription systems */
  public static final PhoneticType[] ALL_SYSTEMS = { PINYIN_MARKED, 
      PINYIN_NUMBERED, ZHUYIN_MARKED
  };

  /**
   * The first sample is returned by getPrefix and the second by getSuffix.
   */
  private PinyinSystem(int labelRes, int sortIndex, String prefixSample,
      String suffixSample, boolean hasTypeface) {
    this.labelRes = labelRes;
    this.sortIndex = sortIndex;
    this.markedSample = prefixSample;
    this.numberedSample = suffixSample;
    this.hasTypeface = hasTypeface;
  }

  @Override
  public String getDisplayName(Context context) {
    return context.getString(labelRes);
  }

  @Override
  public Dictionary getLanguage() {
    return MandarinLanguage.getInstance();
  }

  @Override
  public String getPrefix() {
    return markedSample;
  }

  @Override
  public String getSuffix() {
    return numberedSample;
  }

  @Override
  public CharSequence formatLabel(ToneColors toneColors, Context context) {
    // The label is always the fixed numbered sample rendered in this system with the given tone
    // colours.
    return PhoneticUtils.buildDisplayText(
        "zhong1 wen2", this, toneColors, context);
  }

  @Override
  public Typeface getTypeface(Context context) {
    // PINYIN_NUMBERED always gets null; PINYIN_MARKED has a typeface but passes false, since
    // usesTypeface() is true only for ZHUYIN_MARKED.
    return hasTypeface ? FontLoader.getTypefaceWithDefault(
        usesTypeface(), context) : null;
  }

  @Override
  public boolean usesTypeface() {
    return this == ZHUYIN_MARKED;
  }

  @Override
  public Comparator getComparator() {
    return COMPARATOR;
  }

  @Override
  public Comparator getDefaultComparator() {
    return COMPARATOR;
  }

}
