/*
 * Shared base for the Cantonese romanization search languages. It turns a comma-separated syllable
 * string into a wildcard search pattern and counts syllables to decide whether input spans more
 * than one.
 */
package cantonese;

import com.lannora.dictroid.util.Language;

import app.phonetic.PhoneticUtils;
import app.search.SearchLang;
import app.search.WildcardMode;

public abstract class RomanizationSystem extends SearchLang {
   protected RomanizationSystem(String internalName, String displayName, String fileCode) {
      super(internalName, displayName, fileCode, Language.YUE);
   }

   /**
    * '*' pieces are always added for the chosen mode, while '%' pieces are added only when hasTone
    * is set. For example, PREFIX with a tone turns "nei" into "nei,%,*".
    */
   public String buildSearchString(String encodedSyllable, boolean hasTone, WildcardMode wildcardMode, boolean isCharacterBased) {
      switch(wildcardMode) {
      case PREFIX:
         if(hasTone) {
            encodedSyllable = encodedSyllable + ",%";
         }

         encodedSyllable = encodedSyllable + ",*";
         break;
      case SUFFIX:
         if(hasTone) {
            encodedSyllable = "%," + encodedSyllable;
         }

         encodedSyllable = "*," + encodedSyllable;
         break;
      case INFIX:
         if(hasTone) {
            encodedSyllable = "%," + encodedSyllable + ",%";
         }

         encodedSyllable = "*," + encodedSyllable + ",*";
         break;
      case SPREAD:
         // SPREAD ignores hasTone and puts '*' between every pair of syllables, so "a,b" becomes
         // "*,a,*,b,*".
         encodedSyllable = "*," + encodedSyllable.replaceAll("\\,", ",*,") + ",*";
      }

      if(isCharacterBased) {
         // Character-based search drops every comma, so "*,a,*" becomes "*a*".
         encodedSyllable = encodedSyllable.replaceAll(",", "");
      }

      return encodedSyllable;
   }

   public boolean containsSpace(String phoneticInput) {
      boolean result;
      // Judges by syllable count, not by looking for a literal space.
      if(PhoneticUtils.countSyllables(phoneticInput) > 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
