/*
 * Holds a language's syllable tables: syllableMap from each base syllable to its per-tone Syllable
 * array, a sorted syllable map and a character trie. lookupSyllable reads a tone slot from
 * syllableMap and falls back to the subclass's createSyllable for keys outside it. isPrefix builds
 * the set of every syllable prefix on first use and reuses it afterwards.
 */
package app.core;

import app.phonetic.PhoneticType;
import app.phonetic.Syllable;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.TextHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class PhoneticIndex {
  @SuppressWarnings("unused")
  private final static String logTag = "v";

  /**
   * Tone must be 1 to maxTone, else null; with four tones, key "ma" and tone 3 return slot 2 of
   * its array, which may itself be null. Keys missing from syllableMap go to createSyllable, with
   * a log line when it succeeds.
   */
  public Syllable lookupSyllable(final String key, int toneNum) {
    if (toneNum < 1 || toneNum > maxTone)
      return null;

    Syllable[] tones = syllableMap.get(key);
    if (tones != null)
      return tones[toneNum - 1];

    Syllable newResult = createSyllable(key, toneNum);
    if (newResult != null) {
      AppLog.info(logTag, "Created non-standard legal syllable: " + key + toneNum);
      return newResult;
    }

    return null;
  }

  /**
   * Null when both parts are null. The initial or special part always comes first.
   */
  public String combineParts(PinyinMarker initialOrSpecial, StrokeMarker finalPart,
      PhoneticType parent) {
    // Each non-null part is formatted against parent, and when both are present the two strings
    // are joined with no separator.
    return initialOrSpecial == null ? (finalPart == null ? null : finalPart.format(parent))
        : (finalPart == null ? initialOrSpecial.format(parent) : initialOrSpecial.format(parent)
            + finalPart.format(parent));
  }

  protected final int maxTone;

  /**
   * Sorted map of syllables.
   */
  protected SortedMap<String, Syllable> sortedSyllables;

  /**
   * Maps syllable to its syllables per tone.
   */
  protected Map<String, Syllable[]> syllableMap;

  public SortedMap<String, Syllable> getSortedSyllables() {
    return sortedSyllables;
  }

  public Dictionary.TrieNode getTrie() {
    return trie;
  }

  protected Dictionary.TrieNode trie;

  protected PhoneticIndex(int maxTone2) {
    this.maxTone = maxTone2;
  }

  public Map<String, Syllable[]> getSyllableMap() {
    return syllableMap;
  }

  protected abstract Syllable createSyllable(String key, int toneNum);

  /**
   * Builds the same structure as Dictionary.buildTrie: shared prefixes, with a null key marking
   * each syllable's end.
   */
  protected static Dictionary.TrieNode buildTrie(String[] syllables) {
    Dictionary.TrieNode last;

    Dictionary.TrieNode root = new Dictionary.TrieNode();

    for (String key : syllables) {
      last = root;
      PhoneticIndex.addToTrie(key, last);
    }

    return root;
  }

  private static void addToTrie(String str, Dictionary.TrieNode last) {
    Character nextChar = str == null || str.length() == 0 ? null : str.charAt(0);
    Dictionary.TrieNode next = null;

    if (last.containsKey(nextChar)) {
      next = last.get(nextChar);
    } else {
      next = nextChar != null ? new Dictionary.TrieNode() : null;
      last.put(nextChar, next);
    }

    if (nextChar != null) {
      addToTrie(str.substring(1), next);
    }
  }

  /**
   * Filled lazily in isPrefix; volatile so the double-checked lock publishes the finished set to
   * other threads.
   */
  private volatile Set<String> prefixes = null;

  public boolean isPrefix(String prefix) {
    if (TextHelper.isBlank(prefix)) {
      return false;
    } else if (prefixes == null) {
      synchronized (this) {
        // The set holds every non-empty prefix of each syllableMap key, so "zhuang" adds z, zh and
        // so on up to zhuang. It is built once, so later changes to syllableMap are not seen, and
        // only the query is lowercased.
        if (prefixes == null) {
          Set<String> built = new HashSet<String>();
          for (String syl : syllableMap.keySet()) {
            for (int i = 1; i <= syl.length(); i++) {
              built.add(syl.substring(0, i));
            }
          }
          prefixes = built;
        }
      }
    }

    return prefixes.contains(prefix.toLowerCase(Locale.US));
  }

  public abstract boolean isSyllable(String token);

  public abstract StrokeMarker[] getInitials();

  public abstract PinyinMarker[] getFinals();

}
