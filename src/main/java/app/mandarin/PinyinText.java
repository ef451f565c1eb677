package app.mandarin;

import app.phonetic.LazyPhonetic;
import app.phonetic.PhoneticSource;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.PhoneticVisitor;
import com.lannora.dictroid.util.TextHelper;

/**
 * A lazily parsed text in Mandarin, supporting export to a variety of systems.
 * 
 */
public class PinyinText extends LazyPhonetic {

  /** The string this object was created from */
  private final String text2;

  /**
   * @see LazyPhonetic#LazyPhonetic(String, PhoneticSource)
   */
  public PinyinText(String text, PhoneticSource source) {
    super(text, source);
    this.text2 = text;
  }

  /**
   * Null or numbered pinyin returns the constructor string unchanged; other systems are converted
   * from the delegate.
   */
  @Override
  public String render(PhoneticType system) {
    // just return original string if destination system is numbered pinyin
    return system == null || system == PinyinSystem.PINYIN_NUMBERED
        ? text2 : PhoneticUtils.toText(getDelegate(), system);
  }
  
  @Override
  public boolean isEmpty() {
    // Emptiness is judged on the original string, so no conversion is needed.
    return TextHelper.isBlank(text2);
  }

  @Override
  public void accept(PhoneticVisitor visitor) {
    getDelegate().accept(visitor);
  }

}
