package app.lookup;

import android.net.Uri;
import android.os.Bundle;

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
