/*
 * Base of every tag. A tag is an immutable record of a source, a code and an optional name, sort
 * key, description and URI. Equality and hashing use only source and code. Ordering goes by
 * source, then by a USER-only rule that puts "_starred" first, then by code. The display and sort
 * names fall back from sort key to name to code.
 */
package app.tags;

import android.net.Uri;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

import java.util.Locale;

import search.TagType;

public abstract class BaseTag implements Comparable {

  private final TagType source;

  private final String code;

  private final String name;

  private final String sortKey;

  private final String description;

  private final Uri uri;

  protected BaseTag(TagType source, String code, String name, String sortKey, String description,
      Uri uri) {
    // A tag must have a code, since equality, hashing, ordering and toString all rest on it.
    if (TextHelper.isBlank(code)) {
      throw new IllegalArgumentException("tagCode is blank");
    }
    this.source = source;
    this.code = code;
    this.name = name;
    this.sortKey = sortKey;
    this.description = description;
    this.uri = uri;
  }

  /**
   * For two USER tags "_starred" and "work", diff is -1 - 0 = -1, so the starred tag sorts first.
   * Tags of different sources order by TagType's natural order, and any remaining ties are broken
   * by comparing codes lexicographically.
   */
  public int compareWith(BaseTag t2) {
    if (this == t2) return 0;
    int diff = source.compareTo(t2.getSource());
    if (diff != 0) return diff;
    // user tags have special order
    if (source == TagType.USER) {
      diff =
          ("_starred".equals(code) ? -1 : 0)
              - ("_starred".equals(t2.code) ? -1 : 0);
      if (diff != 0) return diff;
    }
    return code.compareTo(t2.code);
  }

  @Override
  public int compareTo(Object o) {
    // Comparable is raw here, so a non-BaseTag argument throws ClassCastException.
    return compareWith((BaseTag) o);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof BaseTag)) return false;
    BaseTag o2 = (BaseTag) obj;
    return source == o2.source && AppUtils.equalsNullSafe(code, o2.code);
  }

  public String getCode() {
    return code;
  }

  /** The code, which tells the tag apart from all others of its source. */
  public String getUniqueName() {
    return code;
  }

  @Override
  public int hashCode() {
    final int PRIME_1 = 37;
    final int PRIME_2 = 629;

    // Mixes only the fields that equals compares: (629 + source hash) * 37 + code hash.
    int hash = PRIME_2 + source.hashCode();
    hash = PRIME_1 * hash + code.hashCode();
    return hash;
  }

  public String getDescription() {
    return description;
  }

  public String getDisplayName() {
    return name == null ? code : name;
  }

  public Uri getUri() {
    return uri;
  }

  public String getSortName() {
    // Falls back from sort key to name to code, so a tag with only a code sorts by its code.
    return sortKey == null ? getDisplayName() : sortKey;
  }

  public TagType getSource() {
    return source;
  }

  @Override
  public String toString() {
    // A USER tag with code "work" prints as "user/work"; Locale.US keeps the lowering independent
    // of the device locale.
    return source.name().toLowerCase(Locale.US) + '/' + code;
  }
}
