package app.lookup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * Converts lookup items to and from their keys, word uris and bundles. The keys of an item are
 * its language's search arguments, e.g. traditional, simplified and phonetic for Chinese.
 */
public abstract class WordUris {

  public static String[] toKeyParts(LookupItem item) {
    return item.getLanguage().getSearchArgs(item);
  }

  /**
   * @return the keys as a list, which compares by value; null for a null item
   */
  public static List<String> toLookupFields(LookupItem item) {
    return item == null ? null : Arrays.asList(toKeyParts(item));
  }

  public static Uri toUri(LookupItem item) {
    return item.getLanguage().getStore().buildWordUri(toKeyParts(item));
  }

  /**
   * @return the uri of the item shown with the given meaning and its source, if any
   */
  public static Uri toUri(LookupItem item, String meaning, String source) {
    String translation = source == null ? meaning : meaning + " <" + source + ">";
    return item.getLanguage().getStore().buildWordEntryUri(translation, toKeyParts(item));
  }

  /**
   * @return the word uri of the keys in the "word" parameter of a dictionary word uri, or null if
   * it has none
   */
  public static Uri fromEntryUri(Uri entryUri) {
    final String[] keys = TextHelper.splitKeys(entryUri.getQueryParameter("word"));
    final Language language = Language.fromUri(entryUri);
    return keys == null || language == null ? null : language.getStore().buildWordUri(keys);
  }

  /**
   * Opens the details of the item as found in a source such as an example sentence: the label,
   * the text it was found in, follows the keys; the source and its own uri go in the "src" and
   * "external_uri" parameters.
   */
  public static boolean launch(LookupItem item, String label, String source, Uri sourceUri,
      Context context) {
    String[] keys = toKeyParts(item);
    if (label != null) {
      keys = Arrays.copyOf(keys, keys.length + 1);
      keys[keys.length - 1] = label;
    }
    final Uri.Builder builder = item.getLanguage().getStore().buildWordUri(keys).buildUpon();
    if (source != null)
      builder.appendQueryParameter("src", source);
    if (sourceUri != null)
      builder.appendQueryParameter("external_uri", sourceUri.toString());
    return UriBuilder.canOpenDetails(builder.build(), context);
  }

  /**
   * @return the query parameters named by the field names, in their order, or null if the uri has
   * none of them
   */
  public static String[] fromUri(Uri uri, String[] fieldNames) {
    String[] values = new String[fieldNames.length];
    boolean found = false;
    for (int i = 0; i < fieldNames.length; i++) {
      values[i] = uri.getQueryParameter(fieldNames[i]);
      found |= values[i] != null;
    }
    return found ? values : null;
  }

  /**
   * @return the strings stored under the field names, in their order, or null if the bundle has
   * none of them
   */
  public static String[] fromBundle(Bundle bundle, String[] fieldNames) {
    String[] values = new String[fieldNames.length];
    boolean found = false;
    for (int i = 0; i < fieldNames.length; i++) {
      values[i] = bundle.getString(fieldNames[i]);
      found |= values[i] != null;
    }
    return found ? values : null;
  }

  /**
   * Stores each value under the field name at the same position.
   */
  public static void toBundle(String[] values, Bundle bundle, String[] fieldNames) {
    for (int i = 0; i < fieldNames.length && i < values.length; i++) {
      bundle.putString(fieldNames[i], values[i]);
    }
  }
}
