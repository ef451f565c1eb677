/*
 * Holds one result of the store's note queries: an id, a string array and a tag set, all kept as
 * passed without copying.
 */
package app.notetype;

import java.util.Set;

public class NoteTypeInfo
{
  private final long id;
  private final String[] names;
  private final Set<String> tags;

  NoteTypeInfo(long id, String[] names, Set tags)
  {
    this.id = id;
    this.names = names;
    this.tags = tags;
  }

  public String[] getNames() {
    return this.names;
  }

  public long getId() {
    return this.id;
  }

  public Set<String> getTags() {
    return tags;
  }
}
