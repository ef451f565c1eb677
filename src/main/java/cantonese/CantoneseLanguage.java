/*
 * Cantonese dictionary singleton that turns typed Jyutping or Yale input into pairs of candidate
 * syllable-string sets for search, and also supplies a sample entry, a default character set and a
 * demo word list. Yale lookup builds its tables lazily. Each Jyutping syllable is keyed by its
 * Yale form and, when different, by a normalized tone-6 marked form; a second map keeps a later
 * syllable claiming the same key. A trie over those keys feeds splitVariants. collectVariants then
 * rewrites the matched Yale strings back into Jyutping, branching on each ambiguous syllable and
 * expanding a trailing '#' token through generateAlternatives.
 */
package cantonese;

import app.phonetic.Phonetic;
import app.phonetic.PhoneticSource;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;

import app.core.ChineseLanguage;
import app.core.ChinesePrefs.HanziType;
import app.core.ChineseText;
import app.core.Dictionary;
import app.core.PhoneticIndex;
import app.core.ToneColors.ColorScheme;

import app.dict.words.Word;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

import english.EnglishLanguage;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CantoneseLanguage extends Dictionary {
   private static final String TAG = "c";
   public static final String[] TYPE_CODES = new String[]{"t", "s", "j"};
   public static final String[] EXTRA_KEYS = new String[]{"com.brisavik.intent.extra.TRADITIONAL", "com.brisavik.intent.extra.SIMPLIFIED", "com.brisavik.intent.extra.JYUTPING"};
   public static String NAME_TRADITIONAL = "粵語";
   public static String NAME_SIMPLIFIED = "粤语";
   private static CantoneseLanguage instance = null;
   private static Map romanizations = null;
   private static TrieNode index2 = null;
   private static Map primaryLookup = null;
   private static Map secondaryLookup = null;
   /**
    * Matches a run of lowercase letters that starts the string or follows a space, and is followed
    * by one digit and then a space or the end. In "nei5 hou2" it matches "nei" and "hou"; the
    * digit is not part of the match.
    */
   private static final Pattern SYLLABLE_PATTERN = Pattern.compile("(?<=^| )[a-z]+(?=\\d( |$))");
   /**
    * Memo of generateAlternatives results keyed by the partial syllable, wrapped with
    * Collections.synchronizedMap.
    */
   private static final Map cache = Collections.synchronizedMap(new HashMap());
   /**
    * Flag 2 is CASE_INSENSITIVE. Only a single letter with a tone digit 0-6, at the start or after
    * a comma, can match, paired with the next such syllable.
    */
   private static final Pattern PAIR_PATTERN = Pattern.compile("(?:^|(?<=,))([a-z])[0-6]\\,([a-z])[0-6]", 2);
   /**
    * Routes PhoneticSource.parse to this dictionary's parsePhonetic.
    */
   private final PhoneticSource optionsProvider = new PhoneticSource() {
      public Language getLanguage() {
         return Language.YUE;
      }

      public Phonetic parse(String input) {
         return CantoneseLanguage.this.parsePhonetic(input);
      }
   };

   /**
    * Private, so getInstance is the only way to create the dictionary.
    */
   private CantoneseLanguage(JyutpingIndex flavor) {
      super(Language.YUE, RomanizationType.DEFAULT, 6, Palette.values(), flavor);
   }

   /**
    * Rewrites a partial syllable into Jyutping prefixes. Only the first matching initial rewrite
    * applies, tried in the order yu→jyu, y→j, j→z, ch→c, so "yeu" becomes "jeu". Next, "eu" is
    * replaced by "eo" or "oe", keeping whichever begins a longer known syllable; if neither does,
    * the key is kept and a warning is logged. A trailing "e" yields both the key and the same key
    * ending in "o".
    */
   private static Set generateAlternatives(String key) {
      if(key.startsWith("yu")) {
         key = "jyu" + key.substring(2);
      } else if(key.startsWith("y")) {
         key = "j" + key.substring(1);
      } else if(key.startsWith("j")) {
         key = "z" + key.substring(1);
      } else if(key.startsWith("ch")) {
         key = "c" + key.substring(2);
      }

      Object result;
      if(key.contains("eu")) {
         Set alterations = new HashSet();
         String trial = key.replaceFirst("eu", "eo");
         if(isPrefixOfEntry(trial, false)) {
            alterations.add(trial);
         }

         trial = key.replaceFirst("eu", "oe");
         if(isPrefixOfEntry(trial, false)) {
            alterations.add(trial);
         }

         if(alterations.isEmpty()) {
            FileLog.warning("c", "Neither oe or eo jp valid: " + key);
            alterations.add(key);
         }

         result = alterations;
      } else if(key.endsWith("e")) {
         result = new HashSet();
         ((Set)result).add(key);
         ((Set)result).add(key.substring(0, key.length() - 1) + "o");
      } else {
         result = Collections.singleton(key);
      }

      return (Set)result;
   }

   /**
    * Gathers the collectVariants output of every input string into one new set. A null or empty
    * set is returned as it is.
    */
   private static Set expandAll(Set romanizations) {
      Object result;
      if(romanizations != null && !romanizations.isEmpty()) {
         result = new HashSet();

         String romanization;
         // The loop's update clause runs collectVariants on each string just after the body reads
         // it.
         for(Iterator iterator = romanizations.iterator(); iterator.hasNext(); collectVariants(romanization, 0, (Set)result)) {
            romanization = (String)iterator.next();
         }
      } else {
         result = romanizations;
      }

      return (Set)result;
   }

   /**
    * Creates the single instance lazily and checks again under the class lock, so racing first
    * callers build only one.
    */
   public static CantoneseLanguage getInstance() {
      if(instance == null) {
         synchronized(CantoneseLanguage.class) {
            if(instance == null) {
               JyutpingIndex flavor = new JyutpingIndex();
               instance = new CantoneseLanguage(flavor);
            }
         }
      }

      return instance;
   }

   public static String getLocalizedName(HanziType type) {
      return type.isTraditional()?NAME_TRADITIONAL:NAME_SIMPLIFIED;
   }

   /**
    * True when some Jyutping syllable starts with part and is longer than it, or, when isEntry is
    * set, is exactly part. An exact match alone does not count when isEntry is false.
    */
   private static boolean isPrefixOfEntry(String part, boolean isEntry) {
      boolean result = false;
      String[] entries = JyutpingIndex.JYUTPING_SYLLABLES;
      int count = entries.length;
      int index = 0;

      while(index < count) {
         String entry = entries[index];
         if(entry.startsWith(part)) {
            if(!entry.equals(part)) {
               result = true;
               break;
            }

            if(isEntry) {
               result = true;
               break;
            }
         }

         ++index;
      }

      return result;
   }

   /**
    * The first Jyutping syllable to claim a Yale key goes into primaryLookup. Later ones overwrite
    * the single secondary slot, so at most two originals survive per key.
    */
   private static void addMapping(String original, String maybeAlternative, Map primaryLookup, Map secondaryLookup) {
      if(((String)primaryLookup.get(maybeAlternative)) == null) {
         primaryLookup.put(maybeAlternative, original);
      } else {
         secondaryLookup.put(maybeAlternative, original);
      }

   }

   /**
    * Replaces each matched Yale syllable with its primary Jyutping original and adds the result to
    * results. For each syllable that also has a secondary original, it recurses with that
    * syllable's bit set. With two such syllables, mask 0 recurses into masks 1 and 2, and each of
    * those recurses into 3. All four choices are covered, and the duplicate visit to 3 collapses
    * because results is a set.
    */
   private static void collectVariants(String str, int disabledAlternatives, Set results) {
      Matcher m = SYLLABLE_PATTERN.matcher(str);
      StringBuffer sb = new StringBuffer();
      // counts only syllables with a secondary mapping; bit n of disabledAlternatives selects it for the n-th one
      int alternatives = 0;

      String original;
      String disabled;
      while(m.find()) {
         original = m.group();
         disabled = (String)primaryLookup.get(original);
         // Syllables with no Yale mapping are copied unchanged.
         if(disabled == null) {
            m.appendReplacement(sb, original);
         } else {
            String uncommonAlt = (String)secondaryLookup.get(original);
            if(uncommonAlt == null) {
               m.appendReplacement(sb, disabled);
            } else {
               int alternativeBit = 1 << alternatives;
               if(((disabledAlternatives & alternativeBit) >> alternatives & 1) == 1) {
                  m.appendReplacement(sb, uncommonAlt);
               } else {
                  m.appendReplacement(sb, disabled);
                  collectVariants(str, disabledAlternatives | alternativeBit, results);
               }

               ++alternatives;
            }
         }
      }

      m.appendTail(sb);
      original = sb.toString();
      // A trailing '#' marks the last token as partial; that token is split off after the last
      // space and expanded through the cache.
      if(original.endsWith("#")) {
         // altBit here is the start index of the last token: one past the last space (char 32), or
         // 0 when there is no space.
         int altBit = original.lastIndexOf(32);
         if(altBit < 0) {
            altBit = 0;
         } else {
            ++altBit;
         }

         disabled = original.substring(altBit, original.length() - 1);
         Set syllableAlternatives = (Set)cache.get(disabled);
         if(syllableAlternatives == null) {
            syllableAlternatives = generateAlternatives(disabled);
            cache.put(disabled, syllableAlternatives);
         }

         Iterator iterator;
         String alt;
         // A single alternative equal to the token leaves the string as built; a single different
         // one replaces the token.
         if(syllableAlternatives.size() == 1) {
            alt = (String)syllableAlternatives.iterator().next();
            if(alt.equals(disabled)) {
               results.add(original);
            } else {
               results.add(original.substring(0, altBit) + alt + "#");
            }
         } else {
            // Each pass rebuilds original from the unchanged prefix before altBit plus one
            // alternative, and the update clause adds it.
            for(iterator = syllableAlternatives.iterator(); iterator.hasNext(); results.add(original)) {
               alt = (String)iterator.next();
               original = original.substring(0, altBit) + alt + "#";
            }
         }
      } else {
         results.add(original);
      }

   }

   static String toJyutpingKey(String input) {
      return PhoneticUtils.normalizePinyin(input, 6);
   }

   static String toYaleKey(String input) {
      return PhoneticUtils.normalizePinyin(input, 6);
   }

   public Word newEntry() {
      return this.createEntry("花好月圓晚上", "花好月圆晚上", "faa1 hou2 jyut3 jyun4 maan5 soeng6");
   }

   /**
    * Decodes a stored type name. Null gives null and "NONE" gives PhoneticType.NONE. Any other
    * name must be a RomanizationType constant; otherwise the error is logged and null is returned.
    */
   public PhoneticType parseSyllable(String encoded) {
      PhoneticType result;
      if(encoded == null) {
         result = null;
      } else if(PhoneticType.NONE.name().equals(encoded)) {
         result = PhoneticType.NONE;
      } else {
         try {
            RomanizationType parsed = RomanizationType.valueOf(encoded);
            result = parsed;
         } catch (Exception e) {
            FileLog.error("c", "Unable to parse phonetic type: " + encoded);
            result = null;
         }
      }

      return result;
   }

   public Pair lookupJyutping(String alternateSystem) {
      // Jyutping input is matched against the main index trie directly, with no back-conversion
      // step.
      return splitVariants(toJyutpingKey(alternateSystem), this.index.getTrie());
   }

   public Pair lookupYale(String alternateSystem) {
      // the yale lookup tables are built on first use
      synchronized(CantoneseLanguage.class) {
      // romanizations doubles as the built flag; the trie is made only after both maps are
      // complete, all under the class lock.
      if(romanizations == null) {
         romanizations = new HashMap();
         primaryLookup = new HashMap();
         secondaryLookup = new HashMap();
         String[] syllables = JyutpingIndex.JYUTPING_SYLLABLES;
         int count = syllables.length;

         for(int index = 0; index < count; ++index) {
            String key = syllables[index];
            String yaleRomanization = JyutpingIndex.toYale(key);
            romanizations.put(key, yaleRomanization);
            addMapping(key, yaleRomanization, primaryLookup, secondaryLookup);
            // toMarked at tone 6 leaves the vowels unmarked and appends h after the vowel run. For
            // example, "sam" becomes "sahm", which is added as a second key when it differs from
            // the toneless form.
            String normalizedMarked = PhoneticUtils.normalizeVowels(YaleSyllable.toMarked(yaleRomanization, 6));
            if(!AppUtils.equalsNullSafe(yaleRomanization, normalizedMarked)) {
               addMapping(key, normalizedMarked, primaryLookup, secondaryLookup);
            }
         }

         index2 = Dictionary.buildTrie(primaryLookup.keySet());
      }
      }

      Pair result = splitVariants(toYaleKey(alternateSystem), index2);
      // Conversion back to Jyutping runs only when at least one set matched.
      if(!((Set)result.first).isEmpty() || !((Set)result.second).isEmpty()) {
         result = Pair.create(expandAll((Set)result.first), expandAll((Set)result.second));
      }

      return result;
   }

   protected boolean isExcluded(String phonetic) {
      Matcher m = PAIR_PATTERN.matcher(phonetic);

      // Restarting at the second letter lets pairs overlap, so each adjacent pair is checked.
      // "e1,e2,e3" passes, while "e1,a2" is excluded.
      for(int idx = 0; m.find(idx); idx = m.start(2)) {
         if('e' != m.group(1).charAt(0) || 'e' != m.group(2).charAt(0)) {
            return true;
         }
      }

      return false;
   }

   public HanziType createSettings(Context context) {
      TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
      HanziType result;
      // A missing TelephonyManager passes null as the country, and ChineseText.isSimplifiedRegion
      // makes the choice.
      if(ChineseText.isSimplifiedRegion(telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null)) {
         result = HanziType.SIMP;
      } else {
         result = HanziType.TRAD;
      }

      return result;
   }

   public Map createMapping(HanziType hanziType, PhoneticType phoneticType) {
      ChineseLanguage chinese = ChineseLanguage.getInstance(this.language);
      Object romanizationSystem;
      // Only the two Yale types select YaleSystem; every other type, including null, uses
      // Jyutping.
      if(phoneticType != RomanizationType.YALE_MARKED && phoneticType != RomanizationType.YALE_NUMBERED) {
         romanizationSystem = JyutpingSystem.getInstance();
      } else {
         romanizationSystem = YaleSystem.getInstance();
      }

      EnglishLanguage english = EnglishLanguage.getInstance();
      // LinkedHashMap keeps the insertion order of the demo entries.
      Map result = new LinkedHashMap();
      result.put("thank you", english);
      result.put("mgoi", romanizationSystem);
      result.put(hanziType.isTraditional()?"唔該":"唔该", chinese);
      result.put("friend", english);
      if(romanizationSystem instanceof YaleSystem) {
         result.put("pangyau", romanizationSystem);
      } else {
         result.put("pangjau", romanizationSystem);
      }

      result.put("朋友", chinese);
      result.put("are you kidding", EnglishLanguage.getInstance());
      result.put(hanziType.isTraditional()?"粵語":"粤语", chinese);
      hanziType.isTraditional();
      result.put("嬲", chinese);
      // getLocalizedName returns the same string as the key added a few lines above. This put
      // therefore keeps that entry's position and value.
      result.put(getLocalizedName(hanziType), chinese);
      result.put(hanziType.isTraditional()?"得閒":"得闲", chinese);
      result.put(hanziType.isTraditional()?"埋單":"埋单", chinese);
      hanziType.isTraditional();
      result.put("好嘢", chinese);
      result.put(hanziType.isTraditional()?"好耐無見":"好耐无见", chinese);
      result.put(hanziType.isTraditional()?"食咗飯未":"食咗饭未", chinese);
      result.put(hanziType.isTraditional()?"多謝你下載我哋嘅軟件":"多谢你下载我哋嘅软件", chinese);
      return result;
   }

   public PhoneticIndex createIndex() {
      return this.index;
   }

   private static enum Palette implements ColorScheme {
      HANPING(-12409355, -11751600, -6543440, -2937041, -8825528, -689152);

      private final int[] colors;

      private Palette(int ... colors) {
         this.colors = colors;
      }

      /**
       * Returns the stored array itself rather than a copy.
       */
      public int[] getColors() {
         return this.colors;
      }
   }
}
