/*
 * Tag that holds other tags instead of selecting entries. Subclasses show a chooser that reports
 * taps to a listener and long presses to a filter, and they find a member by its code.
 */
package app.tags;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.ui.TagManagerView.OnTagClickListener;
import com.lannora.dictroid.ui.TagManagerView.TagFilter;

import search.TagType;

public abstract class GroupTag extends BaseTag {

  public GroupTag(TagType source, String code, String name, String sortKey, String description,
      Uri uri) {
    super(source, code, name, sortKey, description, uri);
  }

  public abstract void showChooser(OnTagClickListener tagListener, TagFilter tagFilter,
      Context activity);

  public abstract EntryTag findTag(String tagCode);

}
