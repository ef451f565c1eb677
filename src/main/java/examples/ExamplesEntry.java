/*
 * Adapts an ExampleHit into a list entry. The base class gets the hit's entry and a meaning built
 * from its label and its source's abbreviation. Launching, abbreviation, sort order and deferred
 * work are all delegated to the owning ExamplesSource.
 */
package examples;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.lookup.WordType;
import app.lookup.WordUris;

import com.lannora.dictroid.util.TextHelper;

public class ExamplesEntry extends ListEntry implements ExamplesItem {

	private final ExamplesSource source;
	private final ExampleHit item;

	public ExamplesEntry(final ExampleHit sentence, final ExamplesSource source, final DictionarySource dictionary) {
		super(sentence.getEntry(), null, createEntryRecord(sentence.getLabel(), source.getAbbreviation()), dictionary);
		this.source = source;
		this.item = sentence;
	}

	/**
	 * A blank label yields null, so the entry then carries no meaning line.
	 */
	private static Meaning createEntryRecord(final String text, final String name) {
		if (TextHelper.isBlank(text)) return null;
		return new Meaning(text, name);
	}

	@Override
	public void launch(final Context context) {
		source.launchEntry(item, context);
	}

	@Override
	public ListItem getItem() {
		// The entry serves as both list row and item, so no separate wrapper is built.
		return this;// this entry is its own item
	}

	@Override
	public String getAbbreviation() {
		return source.getAbbreviation();
	}

	@Override
	public Intent getIntent() {
		// The intent opens the hit's own URI. getUri below instead derives a word URI from the
		// entry URI, so the two can differ.
		final Uri uri = item.getUri();
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Override
	public Uri getUri() {
		return WordUris.fromEntryUri(this.getEntryUri());
	}

	@Override
	public int getSortOrder() {
		return source.getSortOrder();
	}

	@Override
	public final CharSequence getText(final boolean showPinyin, boolean showTranslation, WordType mode) {
		return buildText(showPinyin, showTranslation, mode);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasDetails() {
		// Examples have no detail view, so selecting one launches it instead.
		return false;
	}

	@Override
	public void runDeferred(Context context) {
		// No runnable is passed, so only the source's deferred handling runs.
		source.runDeferred(null, context);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
