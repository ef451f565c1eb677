/*
 * Turns romanized phonetic text and search input into structured forms for one language, built on
 * a tone count, syllable types, tone color schemes and a PhoneticIndex passed to the constructor.
 * Raw readings go through parsePhonetic into syllable sequences, and buildEntry and parseSyllables
 * retry with repaired spacing until the syllable count matches the character count before WordOps
 * builds the Word. Search input goes through splitVariants, which walks a syllable trie with
 * collectVariants to list the possible splits into syllables. formatPattern separately wraps a
 * pattern in '*' wildcards. Static helpers pick the Dictionary for a package and choose
 * traditional or simplified text.
 */
package app.core;

import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.phonetic.EmptyPhonetic;
import app.phonetic.PhoneticListBuilder;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.Pinyin;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import search.LanguageHandler;
import app.search.SearchLang;
import app.search.WildcardMode;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public abstract class Dictionary extends LanguageHandler {

  @SuppressWarnings("unused")
  private static final String logTag = "l";

  /**
   * Takes character toneNum - 1 of the vowel's Pinyin.vowelToneMarks string, so tones 1 to 4 pick
   * the first to fourth mark, and a space in that slot returns the vowel unmarked. With no entry
   * or a tone outside 1 to 4, 'v' becomes 'ü' and any other character comes back unchanged.
   */
  public static char applyTone(char ch, int toneNum) {
    String tonedVariants = Pinyin.vowelToneMarks.get(ch);
    if (tonedVariants != null && toneNum >= 1 && toneNum <= 4) {
      char variant = tonedVariants.charAt(toneNum - 1);
      return variant != ' ' ? variant : ch;
    }

    // 'v' stands for ü
    if (ch == 'v') {
      return 'ü';
    }

    return ch;
  }

  /**
   * Scores each match as its count of whitespace characters after trimming, plus one, so "ni3
   * hao3" scores 2 and beats "ni3 hao3 ma5" at 3. Ties keep whichever came first in iteration, and
   * an empty set gives null.
   */
  public static String findShortest(Set<String> matches) {
    String shortest = null;
    int shortestLen = -1;
    for (String match : matches) {
      int matchLen = match.trim().replaceAll("\\S", "").length() + 1;
      if (shortestLen == -1 || matchLen < shortestLen) {
        shortest = match;
        shortestLen = matchLen;
      }
    }
    return shortest;
  }

  /**
   * Trie node keyed by the next character; a null key marks that a stored string ends here and
   * maps to a null child.
   */
  public static class TrieNode extends HashMap<Character, TrieNode> {
    protected TrieNode() {
    }
  }

  protected static TrieNode buildTrie(Iterable<String> strings) {

    TrieNode last;

    TrieNode root = new TrieNode();

    for (String str : strings) {
      last = root;
      insertPath(str, last);
    }

    return root;
  }

  /**
   * Walks or creates one child per character, then adds the null end marker once the string is
   * used up. A null or empty string marks the given node itself as an end, and a duplicate reuses
   * the existing path, so "ni" and "nin" share the n and i nodes.
   */
  private static void insertPath(String str, TrieNode last) {
    Character nextChar = str == null || str.length() == 0 ? null : str.charAt(0);
    TrieNode next = null;

    if (last.containsKey(nextChar)) {
      next = last.get(nextChar);
    } else {
      next = nextChar != null ? new TrieNode() : null;
      last.put(nextChar, next);
    }

    if (nextChar != null) {
      insertPath(str.substring(1), next);
    }
  }

  /**
   * Extends every builder in incomplete with the ways searchText splits into trie syllables. last
   * is the node reached inside the current syllable, or null at a syllable start, where root is
   * used. Letters follow the trie, a digit closes a syllable with that tone, '0' marks a syllable
   * closed without a tone, and other characters are copied as separators. A branch that cannot
   * match empties its set. With syllables ni and hao, "ni3" yields "ni3" and "nih" yields "ni0 h",
   * which still ends in a letter.
   */
  protected static void collectVariants(String searchText, Set<StringBuilder> incomplete,
      TrieNode last, TrieNode root, boolean isSearchPattern, int maxTone) {
    boolean isFirst = (last == null);
    TrieNode lastAvailable = isFirst ? root : last;
    // isEnd means the letters taken since the last syllable start already form a whole syllable.
    boolean isEnd = lastAvailable.containsKey(null);

    // At end of input the final state decides: a closed syllable gets tone 0, an open one is left
    // ending in a letter as a prefix, and a wildcard pattern stuck mid-syllable drops every
    // builder.
    if (searchText.length() == 0) {
      if (isSearchPattern) {
        if (lastAvailable != root) {
          if (isEnd) {
            // Found a match that ends with this or another search letter
            appendNumber(0, incomplete);
          } else {
            // Avoid iterating through a large number of non-matches
            incomplete.clear();
          }
        }
      } else if (isEnd) {
        // Found a complete match
        if (lastAvailable.size() > 1) {
          // The syllable could also continue, so each builder is copied with a closing '0' while
          // the originals stay open, ending in a letter, as prefix candidates.
          Set<StringBuilder> results = new HashSet<StringBuilder>();
          for (StringBuilder incompleteResult : incomplete) {
            results.add(new StringBuilder(incompleteResult.toString()).append('0'));
          }
          incomplete.addAll(results);
        } else {
          appendNumber(0, incomplete);
        }
      }
      return;
    }

    Character ch = searchText.charAt(0);

    if (Character.isLetter(ch)) {
      TrieNode next = null;
      if (lastAvailable.containsKey(ch)) {
        next = lastAvailable.get(ch);
        // Try to create a complete match before extending search
        if (isEnd) {
          // Branches in two: results holds copies that extend the current syllable with ch and go
          // on from next, while the originals are closed with tone 0 and the same text is
          // rescanned from root. With syllables xi, xian and an, "xian" gives variants built on
          // both xian and "xi0 an".
          Set<StringBuilder> results = new HashSet<StringBuilder>();
          for (StringBuilder incompleteResult : incomplete) {
            results.add(new StringBuilder(incompleteResult.toString()).append(ch));
          }
          appendNumber(0, incomplete);
          collectVariants(searchText, incomplete, null, root, isSearchPattern, maxTone);

          collectVariants(searchText.substring(1), results, next, root, isSearchPattern, maxTone);

          incomplete.addAll(results);
        } else {
          // ambiguous, no complete match possible
          appendLetter(searchText.charAt(0), incomplete);
          collectVariants(searchText.substring(1), incomplete, next, root, isSearchPattern, maxTone);
        }
      } else {
        // The letter cannot extend the current syllable, so a new syllable starts from root; if
        // root has no such child the branch is dropped.
        next = root.get(ch);
        if (next != null) {
          String prefix;

          // Start a new syllable after the current one
          if (isEnd) {
            // A closed syllable gets just its tone 0, an open one gets '*' before it, and then a
            // space and the new letter follow.
            prefix = "0 " + ch;
          } else {
            prefix = "*0 " + ch;
          }

          appendText(prefix, incomplete);
          collectVariants(searchText.substring(1), incomplete, next, root, isSearchPattern, maxTone);
        } else {
          // no matches, prune future search
          incomplete.clear();
        }
      }
    } else if (Character.isDigit(ch)) {
      // Tones above maxTone count as 0, so with four tones "ma5" gives ma0. A digit is kept only
      // right after a whole syllable; at a syllable start or inside an open syllable the branch is
      // dropped.
      int digit = Integer.parseInt(String.valueOf(ch));
      digit = digit <= maxTone ? digit : 0;

      if (isFirst || !isEnd) {
        // unmatched number, mark failure and stop
        incomplete.clear();
      } else {
        appendNumber(digit, incomplete);
        collectVariants(searchText.substring(1), incomplete, null, root, isSearchPattern, maxTone);
      }
    } else {
      // any other character is copied as is and starts a new syllable
      appendLetter(ch, incomplete);
      collectVariants(searchText.substring(1), incomplete, null, root, isSearchPattern, maxTone);
    }
  }

  /**
   * Appends the number to every builder; does nothing when the set is empty.
   */
  private static void appendNumber(int num, Set<StringBuilder> incomplete) {
    String str = String.valueOf(num);

    if (incomplete.isEmpty()) {
      return;
    }
    for (StringBuilder sb : incomplete) {
      sb.append(str);
    }
  }

  /**
   * Appends the character to every builder, or starts a new builder with it
   * when the set is empty.
   */
  private static void appendLetter(char c, Set<StringBuilder> incomplete) {
    if (incomplete.isEmpty()) {
      incomplete.add(new StringBuilder(String.valueOf(c)));
    } else {
      for (StringBuilder sb : incomplete) {
        if (!Character.isLetter(sb.charAt(sb.length() - 1))) {
          // Add a space to distinguish non matching letters
          sb.append(' ');
        }
        sb.append(c);
      }
    }
  }

  /**
   * Appends the text to every builder, or starts a new builder with it when
   * the set is empty.
   */
  private static void appendText(String text, Set<StringBuilder> incomplete) {
    if (incomplete.isEmpty()) {
      incomplete.add(new StringBuilder(text));
    } else {
      for (StringBuilder sb : incomplete) {
        sb.append(text);
      }
    }
  }

  /**
   * Expands the search text into a match pattern with '*' wildcards placed
   * according to the wildcard mode.
   * 
   * @param search
   * @return expanded search string
   */
  public static String formatPattern(String search, boolean fromEnd, WildcardMode mode) {
    boolean endsWithWild = WildcardMode.endsWithWildcard(search);
    // A letter followed by '#' gains "#*" and every '0' becomes '#', so "ni0 h#" becomes "ni#
    // h##*". endsWithWild is read from the raw search beforehand and only matters for PREFIX.
    String expandedSearch = search.replaceAll("[a-z][\\#]", "$0#*").replaceAll("0", String.valueOf('#'));

    StringBuilder needle = new StringBuilder();
    // SPREAD puts "* " after each comma- or space-separated part and wraps the whole in '*', so
    // "ni3 hao3" becomes "* ni3* hao3 *", skipping the steps below.
    if (WildcardMode.SPREAD == mode) {
      return needle.append('*').append(" ").append(expandedSearch.replaceAll("[, ]", "* "))
          .append(" ").append('*').toString();
    } else if (WildcardMode.SUFFIX == mode || WildcardMode.INFIX == mode) {
      // SUFFIX and INFIX open with a wildcard, doubled when fromEnd is set; other modes open with
      // a space unless the text already starts with '*'.
      needle.append('*').append(" ");
      if (fromEnd) {
        needle.append('*').append(" ");
      }
    } else if (!expandedSearch.startsWith(String.valueOf('*'))) {
      needle.append(' ');
    }

    needle.append(expandedSearch.replaceAll("(?:\\,|^)[\\#]", "$0#*")
        .replaceAll("\\,", " "));

    // Closing mirrors the opening: PREFIX adds " *" unless the search ended in a wildcard, INFIX
    // always adds it and twice with fromEnd, and other modes end in a space unless the text ends
    // in '*'. Outside these four modes "ni3" becomes " ni3 ".
    if (WildcardMode.PREFIX == mode) {
      if (!endsWithWild) {
        needle.append(" ").append('*');
        if (fromEnd)
          needle.append(" ");
      }
    } else if (WildcardMode.INFIX == mode) {
      needle.append(" ").append('*');
      if (fromEnd) {
        needle.append(" ").append('*');
      }
    } else if (!expandedSearch.endsWith(String.valueOf('*'))) {
      needle.append(' ');
    }

    return needle.toString();
  }

  /**
   * @param word
   * @return text representation of the phonetic component of the word
   */
  public String formatEntry(Word word) {
    return PhoneticUtils.toPlainText(word.getPhonetic());
  }

  public PhoneticType[] getSyllables() {
    return syllables;
  }

  public ChinesePrefs createLoader(Context context) {
    return ChinesePrefs.getInstance(this, context);
  }

  @Override
  public Language getLanguage() {
    return language;
  }

  public abstract ChinesePrefs.HanziType createSettings(Context context);

  public abstract Word newEntry();

  /**
   * The sample word shown in settings.
   */
  public Word getSampleWord() {
    return newEntry();
  }

  public int getMaxTone() {
    return getToneCount();
  }

  public boolean isSoundSyllable(String token) {
    return isSyllable(token);
  }

  public UriBuilder getUriFactory() {
    return language.getStore();
  }

  public SearchLang getConfig() {
    return getSearchLang();
  }

  /**
   * Both lookupEntry overloads and lookupWord go through buildEntry, so they get its
   * syllable-count repair, unlike createEntry.
   */
  public Word lookupEntry(String trad, String simp, String phon) {
    return buildEntry(trad, simp, phon);
  }

  public Word lookupEntry(String[] keys) {
    return toWord(keys);
  }

  public Word lookupWord(String trad, String simp, String phon) {
    return buildEntry(trad, simp, phon);
  }

  public Collection<String> getIndexKeys() {
    return index.getSyllableMap().keySet();
  }

  public boolean hasPrefix(String prefix) {
    // Scans every syllable key on each call and matches case as given, whereas
    // PhoneticIndex.isPrefix uses a cached prefix set and lowercases its input.
    for (String syllable : index.syllableMap.keySet()) {
      if (syllable.startsWith(prefix))
        return true;
    }

    return false;
  }

  public boolean isSyllable(String token) {
    return index.isSyllable(token);
  }

  public boolean isKnownSyllable(String prefix) {
    if (prefix == null)
      return false;

    // lowercase
    prefix = prefix.trim().toLowerCase(Locale.US);
    return index.getSortedSyllables().containsKey(prefix);
  }

  public boolean isKnownPhrase(String featuredWord) {
    for (String word : featuredWord.split(" ")) {
      if (!isKnownSyllable(word))
        return false;
    }

    return true;
  }

  public abstract Map createMapping(ChinesePrefs.HanziType hanziType, PhoneticType phoneticLang);

  public abstract PhoneticIndex createIndex();

  public int getToneCount() {
    return toneCount;
  }

  public ContentValues toContentValues(String... fields) {
    // Fields map in order to trad, simp and phonetic; fewer leave later keys unset, any past the
    // third are ignored, and null or no fields throw.
    if (fields == null || fields.length == 0) {
      throw new IllegalArgumentException("invalid keys: " + fields);
    }

    ContentValues results = new ContentValues();

    results.put("trad", fields[0]);
    if (fields.length > 1) {
      results.put("simp", fields[1]);

      if (fields.length > 2) {
        results.put("phonetic", fields[2]);
      }
    }

    return results;
  }

  /**
   * Takes a string representation of phonetic syllables (ex: wo3 bu4 shui4)
   * and returns the parsed sequence of syllables
   * 
   * @param syllable
   * @return the parsed syllables, or null if the input is null
   */
  public SyllableSequence parsePhonetic(String syllable) {
    // Null passes through as null and blank text gives the language's EmptyPhonetic; anything else
    // becomes one Syllable or a PhoneticListBuilder sequence.
    if (syllable == null)
      return null;
    else if (TextHelper.isBlank(syllable))
      return EmptyPhonetic.forLanguage(language);

    // ü is represented as v internally
    if (syllable.indexOf('ü') >= 0) {
      syllable = syllable.replaceAll(String.valueOf('ü'), "v");
    }

    // Trimming happens only when the text starts with a space; after it, a space at any later
    // index selects the several-syllable path.
    if (syllable.charAt(0) == ' ')
      // Trim surrounding whitespace
      syllable = syllable.trim();
    if (syllable.indexOf(' ') > 0) {
      PhoneticListBuilder currentBuilder;

      currentBuilder = new PhoneticListBuilder(language);
      Matcher parts = PhoneticUtils.SYLLABLE_PATTERN.matcher(syllable);

      while (parts.find()) {
        String match;
        Syllable next;

        // When group 1 matched, group 2 supplies the tone from its first character's offset from
        // '0', so "Ni3" looks up ni with tone 3; otherwise group 3 goes to Pinyin.parse as is.
        match = parts.group(1);
        if (match != null) {

          String number = parts.group(2);
          int tone = number.charAt(0) - '0';
          next = getSyllable(match.toLowerCase(Locale.US), tone);

          // A null lookup, as for a tone outside 1 to maxTone, falls back to parsing the token
          // with its digit through Pinyin.parse.
          if (next == null) {
            next = Pinyin.parse(match + number, language);
          }
        } else {
          match = parts.group(3);
          next = Pinyin.parse(match, language);
        }

        currentBuilder.add(next);
      }

      return currentBuilder.build();
    } else {
      Syllable syllableResult = findSyllable(syllable.toLowerCase(Locale.US));
      return syllableResult == null ? Pinyin.parse(syllable, language) : syllableResult;
    }
  }

  public SyllableSequence parseSyllables(String syllables, int syllableCount) {
    // Returns the parse only when it has exactly syllableCount syllables; too many gives null at
    // once and too few gets one repair attempt.
    if (syllableCount < 0) {
      throw new IllegalArgumentException("syllable count negative: " + syllableCount);
    }

    SyllableSequence phoneticSequence = parsePhonetic(syllables);
    if (phoneticSequence == null) {
      return null;
    } else if (phoneticSequence.length() == syllableCount) {
      return phoneticSequence;
    } else if (phoneticSequence.length() > syllableCount) {
      AppLog.info(logTag, "too many syllables after parsing: " + syllables + ": " + phoneticSequence);
      return null;
    }

    // Look for missing delimiter and try to correct
    String correctedSyllables = syllables.replaceAll("(?i)(?<=[a-zü][1-" + toneCount + "])(?=\\S)", " ");
    // correctedSyllables has a space after each letter plus tone digit that is followed directly
    // by non-space, so with four tones "ni3hao3" becomes "ni3 hao3"; equal text means there was
    // nothing to repair.
    if (syllables.equals(correctedSyllables)) {
      return null;
    }

    // The repaired text is neither null nor blank, so parsePhonetic returns a sequence whose
    // length can be checked directly.
    phoneticSequence = parsePhonetic(correctedSyllables);
    if (phoneticSequence.length() == syllableCount) {
      return phoneticSequence;
    } else {
      return null;
    }
  }

  @Override
  public Word toWord(String... fields) {
    // Accepts one to three fields in the order trad, simp, phonetic, with missing ones passed to
    // buildEntry as null.
    if (fields == null || fields.length == 0 || fields.length > 3) {
      throw new IllegalArgumentException("invalid keys: " + Arrays.toString(fields));
    }
    String trad = fields[0], simp = null, phon = null;

    if (fields.length > 1) {
      simp = fields[1];

      if (fields.length > 2) {
        phon = fields[2];
      }
    }

    return buildEntry(trad, simp, phon);
  }

  public Word createEntry(String trad, String simp, String phon) {
    return WordOps.wordFromStrings(trad, simp, parsePhonetic(phon), language);
  }

  public Word buildEntry(String trad, String simp, String phon) {
    // Three spaces in a row become " ? ", turning the gap into a '?' token between single spaces.
    if (phon != null && phon.indexOf("   ") >= 0) {
      phon = phon.replaceAll("   ", " ? ");
    }
    // The expected count is the code points of the traditional text, or of the simplified text
    // when traditional is null, so a character outside the BMP counts once.
    int syllableCount = TextHelper.codePointCount(trad == null ? simp : trad);
    SyllableSequence pRecord = parsePhonetic(phon);
    // On a mismatch, commas are padded to " , " and parseSyllables retries with its missing-space
    // repair; if that also fails, the first parse is kept despite the mismatch.
    if (pRecord != null && pRecord.length() != syllableCount) {
      String corrected = phon.replaceAll("\\s*,\\s*", " , ");
      SyllableSequence pRecord2 = parseSyllables(corrected, syllableCount);
      if (pRecord2 != null) {
        AppLog.info(logTag, "Corrected raw phonetic from : " + phon + " to: " + corrected);
        pRecord = pRecord2;
      }
    }

    return WordOps.wordFromStrings(trad, simp, pRecord, language);
  }

  /**
   * Returns complete variants, ending in a digit or separator, as first and prefix variants,
   * ending in a letter and suffixed with '#', as second; empty input gives two empty sets. The
   * trie walk runs in wildcard pattern mode when the text holds a wildcard, and wildcard-only or
   * isExcluded variants are dropped, the latter checked after the '#' is added. With syllables ni
   * and hao, "nih" yields the partial "ni0 h#".
   */
  protected Pair<Set<String>, Set<String>> splitVariants(String strippedSearch, TrieNode trie) {
    Set<String> complete = new HashSet<String>();
    Set<String> partial = new HashSet<String>();

    Pair<Set<String>, Set<String>> searches = new Pair<Set<String>, Set<String>>(complete,
        partial);
    if ("".equals(strippedSearch))
      return searches;

    Set<StringBuilder> incompleteVariants = new HashSet<StringBuilder>();
    Dictionary.collectVariants(strippedSearch, incompleteVariants, null, trie, WildcardMode.hasWildcard(strippedSearch), toneCount);
    for (StringBuilder sb : incompleteVariants) {
      String searchResult = sb.toString();
      if (!WildcardMode.isWildcardOnly(searchResult)) {
        // Identify search terms that are prefixes (ending with letter)
        // and terms that are not prefixes (ending with digit or delimiter).
        boolean incomplete = Character.isLetter(sb.charAt(sb.length() - 1));
        if (incomplete) {
          sb.append('#');
        }
        searchResult = sb.toString();

        if (isExcluded(searchResult))
          continue;

        if (!incomplete)
          complete.add(searchResult);
        else
          partial.add(searchResult);
      }
    }

    return searches;
  }

  protected abstract boolean isExcluded(String strippedSearch);

  /**
   * Highest tone digit: higher digits count as 0 in the trie walk, and it bounds the digit range
   * in the parseSyllables repair.
   */
  protected final int toneCount;

  protected final PhoneticIndex index;

  public ToneColors.ColorScheme[] getEntries() {
    return entries;
  }

  private final PhoneticType[] syllables;

  private SingleSyllable cached = null;
  private final ToneColors.ColorScheme[] entries;

  protected Dictionary(Language language, PhoneticType[] syllables, int tones, ToneColors.ColorScheme[] entries,
      PhoneticIndex index) {
    super(language);
    this.syllables = syllables;
    this.toneCount = tones;
    this.entries = entries;
    this.index = index;
  }

  public ToneColors.ColorScheme getFirstEntry() {
    return entries[0];
  }

  public PhoneticType getFirstSyllable() {
    return syllables[0];
  }

  public Syllable getSyllable(String key, int tone) {
    return index.lookupSyllable(key, tone);
  }

  public Syllable findSyllable(String syllable) {
    return index.getSortedSyllables().get(syllable);
  }

  public abstract PhoneticType parseSyllable(String next);

  public static String selectText(Word entry, ChinesePrefs.HanziType hanziType) {
    final boolean traditional = hanziType == null ? false : hanziType.isTraditional();

    String text = traditional ? entry.getTraditional() : entry.getSimplified();

    // just in case one not set
    if (text == null) {
      text = traditional ? entry.getSimplified() : entry.getTraditional();
    }

    return text;
  }

  public static String extractUriText(Uri uri, ChinesePrefs prefs) {
    final String[] ents = DictionaryUris.getWordKeys(uri);
    // Needs exactly three keys, using index 0 for traditional and 1 for simplified, else null.
    // Null prefs means simplified, falling back to the other form when the preferred one is null.
    if (ents == null || ents.length != 3)
      return null;
    final boolean traditional = prefs == null ? false : prefs.isTraditional();

    String text = traditional ? ents[0] : ents[1];

    // just in case one is not set
    if (text == null) {
      text = traditional ? ents[1] : ents[0];
    }

    return text;
  }

  /**
   * Given a context, returns the Dictionary for its package, or null if
   * there is none.
   */
  public static Dictionary fromContext(Context c) {
    return fromPackage(c.getPackageName());
  }

  /**
   * Gets a Dictionary instance directly from the package name.
   */
  public static Dictionary fromPackage(String pkg) {
    // Unknown package names give null; otherwise the matching AppEdition supplies the Dictionary.
    AppEdition edition = AppEdition.fromPackageName(pkg);
    if (edition == null) {
      return null;
    }
    return edition.createDictionary();
  }
}
