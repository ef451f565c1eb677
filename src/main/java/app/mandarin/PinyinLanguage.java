/*
 * Turns typed pinyin into a Mandarin search query, held as a lazily created singleton. createQuery
 * rejects text with no letters or over 100 characters. It then asks MandarinLanguage for two sets
 * of matches and builds a FilteredQuery from them.
 */
package app.mandarin;

import android.util.Pair;

import app.core.Dictionary;
import app.search.FilteredQuery;
import com.lannora.dictroid.util.TextHelper;

import java.util.Set;

/**
 * Interface to handler of pinyin sorts of queries.
 *
 */
public class PinyinLanguage extends MandarinWildcardSyntax {

  /** Singleton instance */
  private static volatile PinyinLanguage instance;

  /**
   * Private constructor to enforce singleton status.
   */
  private PinyinLanguage() {
    super("zh-Latn-pinyin", "pinyin", "py");
  }

  public static PinyinLanguage getInstance() {
    // Double-checked locking, where the volatile field lets other threads see only a fully built
    // instance.
    if (instance == null) {
      synchronized (PinyinLanguage.class) {
        if (instance == null) {
          instance = new PinyinLanguage();
        }
      }
    }
    return instance;
  }

  @Override
  public FilteredQuery createQuery(String text) {
    if (!TextHelper.containsLetter(text)) return null;
    // avoid processing if the text is too long
    if (text.length() > 100) return null;
    Pair<Set<String>,Set<String>> pair = MandarinLanguage.getInstance().
        getPairForPinyin(text);
    if (pair.first.isEmpty() && pair.second.isEmpty()) return null;
    // The title is the shortest entry of the first set, or of the second set when the first is
    // empty.
    String title = Dictionary.findShortest(!pair.first.isEmpty() ?
        pair.first : pair.second);
    return new FilteredQuery(text, title, pair.first, pair.second, this);
  }
}
