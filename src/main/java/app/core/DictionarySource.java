/*
 * Declares what a dictionary back end answers beyond AnkiCollection: searches over text that take
 * a CancellationSignal and return a Pair or a List, word presence by key, URI lookup, display text
 * for a LookupItem, and building a CompositeEntry for a Word. It also exposes the Dictionary,
 * settings, result factory, cache holder, font loader and a tag support flag.
 */
package app.core;

import app.dict.words.Word;
import app.search.AnkiCollection;

import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Pair;

import com.lannora.dictroid.util.Validatable;

import font.FontLoader;
import app.dict.hanzi.EntryIndex;
import app.dict.entry.Item;
import app.dict.hanzi.ResultFactory;
import app.lookup.LookupItem;

import java.util.List;
import java.util.SortedSet;

import app.dict.hanzi.CompositeEntry;

/**
 * Used to identify classes that can answer questions about a dictionary.
 * 
 */
public interface DictionarySource extends AnkiCollection {

  public abstract Pair searchPairs(final String searchText, CancellationSignal signal);

  public abstract List searchList(final String searchText, CancellationSignal signal);

  public abstract Dictionary getLang();

  @Override
  public abstract SortedSet getDicts();

  public abstract EntryIndex getCacheHolder();

  public abstract boolean containsWord(String key);

  public abstract ChinesePrefs getSettings();

  public abstract ResultFactory getResultFactory();

  public abstract String getDisplayText(LookupItem input);

  public abstract boolean supportsTags();

  public abstract FontLoader getFontLoader();

  public abstract Item lookupUri(Uri uri);

  public abstract CompositeEntry createView(Word entry,
      Validatable validatable);

}
