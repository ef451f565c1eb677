/*
 * One Cantonese syllable with a tone number that renders itself as Jyutping numbered or
 * superscript text, or as Yale numbered or tone-marked text. The Yale spellings start from the
 * toneless Yale form given by JyutpingIndex.toYale. Each rendering is computed on first request
 * and cached in a field. CantoneseLanguage also calls toMarked to build extra Yale lookup keys.
 */
package cantonese;

import app.analytics.AnalyticsFacade;
import app.phonetic.NumberedSyllable;
import app.phonetic.PhoneticType;

import com.lannora.dictroid.util.Language;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.Dictionary;

public class YaleSyllable extends NumberedSyllable {
   private static final Pattern VOWEL_GROUP = Pattern.compile("[aeiou]+");
   /**
    * Indexed by tone number 1-6; slot 0 is never read.
    */
   private static final String[] NG_TONE_FORMS = new String[]{null, "ng1", "ńg", "ňg", "ǹgh", "ńgh", "ngh"};
   /**
    * Cached renderings, each null until first requested.
    */
   private String toneless;
   private String numbered;
   private String marked;
   private String superscript;

   YaleSyllable(String rawPhonetic, int number) {
      super(rawPhonetic, number, Language.YUE);
   }

   /**
    * Marks only the first vowel run. For example, ("sam", 3) gives "sam" and ("sam", 6) gives
    * "sahm". Syllables without vowels use fixed forms for m, ng and hng. A tone outside 1-6
    * throws, and a null input throws.
    */
   public static String toMarked(String yaleToneless, int toneNum) {
      if(yaleToneless == null) {
         throw new NullPointerException("yaleToneless null");
      } else if(toneNum >= 1 && toneNum <= 6) {
         Matcher m = VOWEL_GROUP.matcher(yaleToneless);
         String result;
         if(!m.find()) {
            if("hm".equals(yaleToneless)) {
               ;
            }

            if("hng".equals(yaleToneless)) {
               // hng reuses the ng forms behind an h, so tone 6 gives "hngh".
               result = "h" + getNgSyllable(toneNum);
            } else if("m".equals(yaleToneless)) {
               // Only tones 2, 4, 5 and 6 have a form for m; tones 1 and 3 are logged and shown
               // with their digit.
               if(toneNum == 2) {
                  result = "ḿ";
               } else if(toneNum == 4) {
                  result = "ṁh";
               } else if(toneNum == 5) {
                  result = "ḿh";
               } else if(toneNum == 6) {
                  result = yaleToneless + "h";
               } else {
                  AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.FONT, "yaleMarkedDisplayProblem", yaleToneless + toneNum);
                  result = yaleToneless + toneNum;
               }
            } else if("ng".equals(yaleToneless)) {
               result = getNgSyllable(toneNum);
            } else {
               // Any other vowelless input, "hm" included, is logged and shown with its tone
               // digit.
               AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.FONT, "yaleMarkedDisplayProblem", yaleToneless + toneNum);
               result = yaleToneless + toneNum;
            }
         } else {
            // tone 5 takes the same mark as tone 2; tones 4-6 add a trailing h
            if(toneNum > 0 && toneNum != 3 && toneNum < 6) {
               result = Dictionary.applyTone(m.group().charAt(0), toneNum == 5?2:toneNum) + m.group().substring(1);
            } else {
               result = m.group();
            }

            if(toneNum > 3) {
               result = result + "h";
            }

            // When the vowel run is only part of the syllable, the matcher splices the marked run
            // back between its surrounding consonants.
            if(m.group().length() != yaleToneless.length()) {
               StringBuffer buffer = new StringBuffer();
                       m.appendReplacement(buffer, result);
                       m.appendTail(buffer);
                       result = buffer.toString();
            }
         }

         return result;
      } else {
         throw new IllegalArgumentException("invalid toneNum: " + toneNum);
      }
   }

   private static String getNgSyllable(int toneNum) {
      // Numbers outside 1-6 fall back to "ng" plus the digit.
      return toneNum >= 1 && toneNum <= 6?NG_TONE_FORMS[toneNum]:"ng" + toneNum;
   }

   private String getToneless() {
      if(this.toneless == null) {
         this.toneless = JyutpingIndex.toYale(this.syllable);
      }

      return this.toneless;
   }

   /**
    * NONE renders empty, and a type that is not a RomanizationType, including null, gives the raw
    * phonetic. A RomanizationType with no case here throws.
    */
   public String render(PhoneticType phoneticType) {
      String result;
      if(phoneticType == PhoneticType.NONE) {
         result = "";
      } else if(phoneticType != null && phoneticType instanceof RomanizationType) {
         switch((RomanizationType)phoneticType) {
         case JYUTPING_NUMBERED:
            result = this.rawPhonetic;
            break;
         case JYUTPING_SUPERSCRIPT:
            result = this.getSuperscript();
            break;
         case YALE_NUMBERED:
            result = this.getNumbered();
            break;
         case YALE_MARKED:
            result = this.getMarked();
            break;
         default:
            throw new IllegalArgumentException("Unexpected phoneticType: " + phoneticType);
         }
      } else {
         result = this.rawPhonetic;
      }

      return result;
   }

   public String renderRaw(PhoneticType phoneticType) {
      String result;
      // Yale types get the toneless Yale form; all other types, including null, get the plain
      // syllable.
      if(phoneticType != RomanizationType.YALE_MARKED && phoneticType != RomanizationType.YALE_NUMBERED) {
         result = this.syllable;
      } else {
         result = this.getToneless();
      }

      return result;
   }

   public String getSuperscript() {
      if(this.superscript == null) {
         // The tone number indexes SUPERSCRIPT_TONES directly, so it must lie within that array.
         this.superscript = this.syllable + JyutpingIndex.SUPERSCRIPT_TONES[this.number];
      }

      return this.superscript;
   }

   public String getMarked() {
      if(this.marked == null) {
         this.marked = toMarked(this.getToneless(), this.number);
      }

      return this.marked;
   }

   public String getNumbered() {
      if(this.numbered == null) {
         this.numbered = this.getToneless() + this.number;
      }

      return this.numbered;
   }
}
