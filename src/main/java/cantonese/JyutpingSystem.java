/*
 * Singleton search language for Jyutping input that builds a FilteredQuery from the two candidate
 * sets returned by CantoneseLanguage.lookupJyutping.
 */
package cantonese;

import android.util.Pair;

import com.lannora.dictroid.util.TextHelper;

import java.util.Set;

import app.core.Dictionary;
import app.search.FilteredQuery;

public class JyutpingSystem extends RomanizationSystem {
   private static JyutpingSystem instance;

   private JyutpingSystem() {
      super("yue-jyutping", "jyutping", "jp");
   }

   public static JyutpingSystem getInstance() {
      if(instance == null) {
         synchronized(JyutpingSystem.class) {
            if(instance == null) {
               instance = new JyutpingSystem();
            }
         }
      }

      return instance;
   }

   public FilteredQuery createQuery(String queryPhonetic) {
      FilteredQuery query = null;
      // Input with no letter, or longer than 100 characters, yields null. So does a lookup in
      // which both sets are empty.
      if(!TextHelper.containsLetter(queryPhonetic)) {
         query = null;
      } else if(queryPhonetic.length() > 100) {
         query = null;
      } else {
         Pair alts = CantoneseLanguage.getInstance().lookupJyutping(queryPhonetic);
         if(!((Set)alts.first).isEmpty() || !((Set)alts.second).isEmpty()) {
            // The display text is the shortest string in the first set, or in the second set when
            // the first is empty.
            String displayText = Dictionary.findShortest(((Set)alts.first).isEmpty()?(Set)alts.second:(Set)alts.first);
            query = new FilteredQuery(queryPhonetic, displayText, (Set)alts.first, (Set)alts.second, this);
         }
      }

      return query;
   }
}
