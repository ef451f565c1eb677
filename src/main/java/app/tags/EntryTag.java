/*
 * Tag that selects dictionary entries through SQL. Subclasses build the table expression with its
 * bind arguments, name the word and index id columns, and choose the sort direction. orderBy turns
 * that direction into an ORDER BY clause. A tag may record the group that holds it.
 */
package app.tags;

import android.net.Uri;
import android.util.Pair;

import app.dict.DictSession;
import app.dict.entry.MeaningReader;

import com.lannora.dictroid.util.TextHelper;

import search.TagType;

public abstract class EntryTag extends BaseTag {

	private GroupTag owner;

	protected EntryTag(TagType source, String code, String name, String sortKey,
			String description, Uri uri) {
		super(source, code, name, sortKey, description, uri);
	}

	/**
	 * With prefix "X" and descending order this gives "X,vocab_sort DESC". DESC binds only to
	 * vocab_sort, so the prefix column stays ascending.
	 */
	public final String orderBy(String tablePrefix) {
		String namePrefix = "vocab_sort";
		if (!TextHelper.isBlank(tablePrefix)) {
			namePrefix = tablePrefix + "," + namePrefix;
		}
		if (!isAscending()) {
			namePrefix += " DESC";
		}
		return namePrefix;
	}

	protected abstract Pair<String, String[]> buildQuery(TableNames tableNames);

	public abstract boolean isAscending();

	public abstract String getWordIdColumn();

	public abstract String getIndexIdColumn();

	public MeaningReader createDisplay(DictSession session) {
		return null;
	}

	/** The column of the alternative phonetic in the tag's query, or null if it has none. */
	public String getAltPhonetic() {
		return null;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	public void setOwner(GroupTag owner) {
		this.owner = owner;
	}
}
