package app.mandarin;

/** Utility class for parsing tone marks from pinyin characters. */
public abstract class ToneMarkUtil {

  /**
   * Determines and returns the tone number for a combining tone mark
   * character.
   * 
   * @param c a pinyin character
   * @return tone number, or 0 if the character is no tone mark
   */
  public static int toneOf(char c) {
    switch (c) {
      case 0x304: return 1;
      case 0x301: return 2;
      case 0x30C: return 3;
      // Both the combining grave accent U+0300 and the combining grave tone mark U+0340 count as
      // tone 4.
      case 0x300: case 0x340: return 4;
      // Precomposed letters such as ā also return 0.
      default: return 0;   
    }
  }
}
