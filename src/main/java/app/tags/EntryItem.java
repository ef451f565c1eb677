/*
 * Holds shared state for core-type entry tags: the dictionary language, a display label that
 * starts as the tag realm, an optional note appended to the built description, and a query that
 * subclasses may set.
 */
package app.tags;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.Language;

import search.TagType;

import java.util.Locale;

/**
 * Abstract base for entry tags of the core type.
 */
public abstract class EntryItem extends EntryTag {
	
	protected final Language dictionary;
	
	private String label;
	
	private String note;
	
	protected String query = null;
	
	protected EntryItem(Language dictionary, String tagName, String indexId,
			String sortColumn, Uri dataUri) {
		// The realm is the index id lowercased with Locale.US, so the result does not depend on
		// the device locale; for example, indexId "Kanji" gives realm and initial label "kanji".
		this(dictionary, tagName, indexId.toLowerCase(Locale.US), indexId, sortColumn,
				dataUri);
	}
	
	@Override
	public boolean isAscending() {
		return true;
	}
	
	public abstract int getItemType();
	
	public String[] getTags() {
		return null;
	}
	
	protected EntryItem(Language dictionary, String tagName, String tagRealm, String indexId,
			String sortColumn, Uri dataUri) {
		super(TagType.CORE, tagName, tagRealm, indexId, sortColumn, dataUri);
		this.dictionary = dictionary;
		// The label matches the realm until setLabel replaces it.
		this.label = tagRealm;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public String getAltPhonetic() {
		return "vocab_alt_phonetic";
	}
	
	// Appends the note, if any, below the description.
	public CharSequence buildDescription(String contentSummary, Context context) {
		// Fills the tag_entries_for resource with the content summary as the first argument and
		// the sort name as the second.
		CharSequence description = context.getString(R.string.tag_entries_for, contentSummary,
				getSortName());
		if (this.note != null)
			description = description + "\n\n" + this.note;
		return description;
	}
	
	public String getDetail() {
		return null;
	}
	
	public String getTitle() {
		return getIndexIdColumn();
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	protected void setQuery(String query) {
		this.query = query;
	}
	
}
