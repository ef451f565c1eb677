/*
 * Group tag holding an ordered list of member tags. Word tags are kept sorted by code, while other
 * tags keep the order in which they were added. The group is shown as a list dialog: a tap passes
 * the chosen member to the listener, and a long press passes it to the filter. Both actions close
 * the dialog.
 */
package app.tags;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.ui.TagManagerView.OnTagClickListener;
import com.lannora.dictroid.ui.TagManagerView.TagFilter;

import java.util.ArrayList;
import java.util.List;

import search.TagType;
import search.TagUtils;

public class UserGroupTag extends GroupTag {

	private final List<EntryTag> tags = new ArrayList<>();

	/**
	 * The sortKey argument becomes both the display name, through TagUtils.toPrefixName, and the
	 * sort key.
	 */
	public UserGroupTag(TagType source, String code, String sortKey, String description, Uri uri) {
		super(source, code,
        TagUtils.toPrefixName(sortKey), sortKey, description, uri);
	}

	private static void selectTag(final List<EntryTag> tags, final OnTagClickListener tagListener,
			DialogInterface dialog, int which) {
		tagListener.onTagClick(tags.get(which));
		dialog.dismiss();
	}

	private static boolean onTagLongClick(final List<EntryTag> tags, final TagFilter longListener,
			final AlertDialog alertDialog, AdapterView<?> adapterView, View view, int pos, long itemId) {
		// The dialog closes whatever the filter returns; its result tells the list whether the
		// long press was consumed.
		boolean rtn = longListener.test(tags.get(pos));
		alertDialog.dismiss();
		return rtn;
	}

	/**
	 * The dialog's list view is used only once the dialog is shown, which is why this runs from
	 * the show listener.
	 */
	private static void attachLongClick(final AlertDialog alertDialog, final List<EntryTag> tags, final TagFilter longListener,
			DialogInterface dialog) {
		alertDialog.getListView().setOnItemLongClickListener(
        (adapterView, view, pos, itemId) -> onTagLongClick(tags, longListener,
            alertDialog, adapterView, view, pos, itemId));
	}

	private static void showTagDialog(String title, final List<EntryTag> tags,
			final OnTagClickListener tagListener, final TagFilter longListener, Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		CharSequence[] menu = new CharSequence[tags.size()];

		for (int i = 0; i < tags.size(); i++) {
			EntryTag tag = tags.get(i);
			String tagName;
			// For word tags the label drops everything up to and including the first "::", so
			// "food::fruit" shows as "fruit". A name that starts with "::" is kept whole, because
			// its index is 0.
			if (tag instanceof WordTag) {
				tagName = tag.getDisplayName();
				int scopeIndex = tagName.indexOf("::");
				if (scopeIndex > 0) {
					tagName = tagName.substring(scopeIndex + 2);
				}
			} else {
				tagName = tag.getSortName();
			}
			menu[i] = tagName;
		}
		builder.setItems(menu,
        (dialog, which) -> selectTag(tags, tagListener, dialog, which));
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(dialog -> attachLongClick(alertDialog, tags, longListener,
      dialog));
		alertDialog.show();
	}

	/**
	 * Insertion sort: a word tag goes before the first member whose code sorts after it. With
	 * members "g::a" and "g::c", adding "g::b" lands at index 1. An equal code lands after the
	 * existing one, and with no larger code the tag is appended.
	 */
	public void addTag(EntryTag tag) {
		if (tag instanceof WordTag) {
			String code = tag.getCode();
			int index = -1;
			for (int i = 0; i < tags.size(); i++) {
				if (tags.get(i).getCode().compareTo(code) > 0) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				tags.add(tag);
			} else {
				tags.add(index, tag);
			}
		} else {
			// preserve item order
			tags.add(tag);
		}
		// Each added member records this group as its owner.
		tag.setOwner(this);
	}

	public List<EntryTag> getTags() {
		// Returns the live member list, not a copy.
		return tags;
	}

	@Override
	public void showChooser(OnTagClickListener tagListener, TagFilter longListener,
			Context activity) {
		String title = getSortName();
		showTagDialog(title, getTags(), tagListener, longListener, activity);
	}

	@Override
	public EntryTag findTag(String tagCode) {
		// tagCode is relative to the group: group code "food::" plus "fruit" looks up
		// "food::fruit".
		String fullCode = getCode() + tagCode;
		for (EntryTag tag : tags) {
			if (tag.getCode().equals(fullCode)) return tag;
		}
		return null;
	}
}
