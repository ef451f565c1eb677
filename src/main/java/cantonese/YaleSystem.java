/*
 * Singleton search language for Yale input that builds a FilteredQuery from the Jyutping candidate
 * sets returned by CantoneseLanguage.lookupYale.
 */
package cantonese;

import android.util.Pair;

import com.lannora.dictroid.util.TextHelper;

import java.util.Set;

import app.core.Dictionary;
import app.search.FilteredQuery;
import app.search.SearchQuery;

public class YaleSystem extends RomanizationSystem {
   private static YaleSystem instance;

   private YaleSystem() {
      super("yue-yale", "yale", "ya");
   }

   public static YaleSystem getInstance() {
      if(instance == null) {
         synchronized(YaleSystem.class) {
            if(instance == null) {
               instance = new YaleSystem();
            }
         }
      }

      return instance;
   }

   public SearchQuery createQuery(String queryPhonetic) {
      Object query = null;
      // Input with no letter, or longer than 100 characters, yields null. So does a lookup in
      // which both sets are empty.
      if(!TextHelper.containsLetter(queryPhonetic)) {
         query = null;
      } else if(queryPhonetic.length() > 100) {
         query = null;
      } else {
         Pair alts = CantoneseLanguage.getInstance().lookupYale(queryPhonetic);
         if(!((Set)alts.first).isEmpty() || !((Set)alts.second).isEmpty()) {
            // The display text is the shortest string in the first set, or in the second set when
            // the first is empty.
            String displayText = Dictionary.findShortest(((Set)alts.first).isEmpty()?(Set)alts.second:(Set)alts.first);
            query = new FilteredQuery(queryPhonetic, displayText, (Set)alts.first, (Set)alts.second, this);
         }
      }

      return (SearchQuery)query;
   }
}
