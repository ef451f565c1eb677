package cantonese;

import app.core.PhoneticIndex;
import app.core.PinyinMarker;
import app.core.StrokeMarker;
import app.phonetic.PhoneticType;
import app.phonetic.Syllable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The syllables of Cantonese in Jyutping, each an initial (possibly none) and a final, in six
 * tones, with their spellings in Yale.
 */
public class JyutpingIndex extends PhoneticIndex {

   /**
    * Superscript tone numbers, indexed by tone; index 0 stands for no tone.
    */
   public static final String[] SUPERSCRIPT_TONES = {"⁰", "¹", "²", "³", "⁴", "⁵", "⁶"};

   /**
    * Initials, longest first so that "ng", "gw" and "kw" are found before "n", "g" and "k".
    */
   private static final String[] INITIAL_SPELLINGS = {"ng", "gw", "kw", "b", "p", "m", "f",
         "d", "t", "n", "l", "g", "k", "h", "w", "z", "c", "s", "j"};

   private static final String[] FINAL_SPELLINGS = {"aa", "aai", "aau", "aam", "aan", "aang",
         "aap", "aat", "aak", "ai", "au", "am", "an", "ang", "ap", "at", "ak", "e", "ei", "eu",
         "em", "eng", "ep", "ek", "i", "iu", "im", "in", "ing", "ip", "it", "ik", "o", "oi",
         "ou", "on", "ong", "ot", "ok", "oe", "oeng", "oek", "eoi", "eon", "eot", "u", "ui",
         "un", "ung", "ut", "uk", "yu", "yun", "yut"};

   /**
    * Syllables that are a nasal on its own.
    */
   private static final String[] SYLLABIC_NASALS = {"m", "ng", "hm", "hng"};

   /**
    * Every syllable without its tone: each final alone and after each initial, then the
    * syllabic nasals.
    */
   public static final String[] JYUTPING_SYLLABLES = buildSyllables();

   private static String[] buildSyllables() {
      List<String> syllables = new ArrayList<String>();
      for (String fin : FINAL_SPELLINGS) {
         syllables.add(fin);
      }
      for (String initial : INITIAL_SPELLINGS) {
         for (String fin : FINAL_SPELLINGS) {
            // a j before yu is not written
            if (!(initial.equals("j") && fin.startsWith("yu"))) {
               syllables.add(initial + fin);
            }
         }
      }
      for (String nasal : SYLLABIC_NASALS) {
         syllables.add(nasal);
      }
      return syllables.toArray(new String[syllables.size()]);
   }

   /**
    * The initial of a toneless syllable, or "" when it has none or is a syllabic nasal.
    */
   private static String initialOf(String syllable) {
      for (String nasal : SYLLABIC_NASALS) {
         if (nasal.equals(syllable)) {
            return "";
         }
      }
      for (String initial : INITIAL_SPELLINGS) {
         if (syllable.length() > initial.length() && syllable.startsWith(initial)) {
            return initial;
         }
      }
      return "";
   }

   /**
    * Spells a toneless Jyutping syllable in Yale, e.g. "zoeng" becomes "jeung" and "ceoi"
    * becomes "cheui".
    */
   public static String toYale(String jyutping) {
      String syllable = jyutping.toLowerCase(Locale.US);
      String initial = initialOf(syllable);
      String fin = syllable.substring(initial.length());
      if (initial.equals("z")) {
         initial = "j";
      } else if (initial.equals("c")) {
         initial = "ch";
      } else if (initial.equals("j")) {
         initial = "y";
      }
      if (fin.startsWith("eo")) {
         fin = "eu" + fin.substring(2);
      } else if (fin.startsWith("oe")) {
         fin = "eu" + fin.substring(2);
      } else if (fin.equals("aa")) {
         fin = "a";
      }
      // y before yu is written once: "jyut" becomes "yut"
      if (initial.equals("y") && fin.startsWith("yu")) {
         initial = "";
      }
      return initial + fin;
   }

   /**
    * An initial or a final, written in the system asked for.
    */
   private static final class Part implements PinyinMarker, StrokeMarker {
      private final String jyutping;
      private final boolean initial;

      private Part(String jyutping, boolean initial) {
         this.jyutping = jyutping;
         this.initial = initial;
      }

      @Override
      public String format(PhoneticType type) {
         if (type != RomanizationType.YALE_MARKED && type != RomanizationType.YALE_NUMBERED) {
            return jyutping;
         }
         // spelled as the syllable made with a neutral partner, less that partner
         if (initial) {
            String yale = toYale(jyutping + "aak");
            return yale.substring(0, yale.length() - 3);
         }
         return toYale("b" + jyutping).substring(1);
      }

      @Override
      public String toString() {
         return jyutping;
      }
   }

   private final StrokeMarker[] initials;

   private final PinyinMarker[] finals;

   public JyutpingIndex() {
      super(6);
      this.syllableMap = new HashMap<String, Syllable[]>();
      this.sortedSyllables = new TreeMap<String, Syllable>();
      for (String syllable : JYUTPING_SYLLABLES) {
         Syllable[] tones = new Syllable[maxTone];
         for (int tone = 1; tone <= maxTone; tone++) {
            tones[tone - 1] = new YaleSyllable(syllable, tone);
            sortedSyllables.put(syllable + tone, tones[tone - 1]);
         }
         syllableMap.put(syllable, tones);
      }
      this.trie = buildTrie(JYUTPING_SYLLABLES);
      this.initials = new StrokeMarker[INITIAL_SPELLINGS.length];
      for (int i = 0; i < INITIAL_SPELLINGS.length; i++) {
         initials[i] = new Part(INITIAL_SPELLINGS[i], true);
      }
      this.finals = new PinyinMarker[FINAL_SPELLINGS.length];
      for (int i = 0; i < FINAL_SPELLINGS.length; i++) {
         finals[i] = new Part(FINAL_SPELLINGS[i], false);
      }
   }

   /**
    * Every Jyutping syllable is in the map, so there are no others to make.
    */
   @Override
   protected Syllable createSyllable(String key, int toneNum) {
      return null;
   }

   /**
    * A syllable with or without its tone number, e.g. "faa" or "faa1".
    */
   @Override
   public boolean isSyllable(String token) {
      if (token == null || token.length() == 0) {
         return false;
      }
      String key = token.toLowerCase(Locale.US);
      char last = key.charAt(key.length() - 1);
      if (last >= '1' && last <= '6') {
         key = key.substring(0, key.length() - 1);
      }
      return syllableMap.containsKey(key);
   }

   @Override
   public StrokeMarker[] getInitials() {
      return initials;
   }

   @Override
   public PinyinMarker[] getFinals() {
      return finals;
   }
}
