package examples;

import android.content.Context;
import android.net.Uri;

import app.dict.words.Word;
import app.plugin.AddOn;

import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;

import java.util.Locale;

/**
 * Defines API for an abstract sentence source. Concrete sources extend this
 * class, to provide the appropriate logic for their own dictionaries and
 * databases.
 * 
 */
public abstract class ExamplesSource extends AddOn {
	private final ZhExamplesPlugin plugin;
	private final String sourceName;

	public ExamplesSource(final ZhExamplesPlugin plugin, final String instanceName) {
		super(plugin.getOwner(), false);
		this.plugin = plugin;
		this.sourceName = instanceName;
	}

	/** {@inheritDoc} */
	@Override
	public ZhExamplesPlugin getPlugin() {
		return plugin;
	}

	/**
	 * @return a brief abbreviation for the UI (should be 3 characters or less)
	 */
	public String getAbbreviation() {
		// Locale.US keeps the case mapping independent of the device locale, e.g. "abcdef" gives
		// "ABC" and "ab" gives "AB". A null name throws.
		if (sourceName.length() <= 3) return sourceName.toUpperCase(Locale.US);
		return sourceName.substring(0, 3).toUpperCase(Locale.US);
	}

	/**
	 * Entries from this source report this value as their own sort order.
	 */
	public abstract int getSortOrder();

	/**
	 * @param uri
	 *            to test
	 * @return true if this source can launch and fully handle this URI
	 */
	public abstract boolean acceptsUri(Uri uri);

	/**
	 * @param entry
	 *            to launch
	 * @param context
	 *            to use to launch
	 */
	public abstract void launchEntry(ExampleHit entry, Context context);

	/**
	 * @param runnable
	 *            to run deferred
	 * @param context
	 *            to use
	 */
	public abstract void runDeferred(final Runnable runnable, final Context context);

	/**
	 * @param context
	 *            to use
	 * @return true if available
	 */
	public abstract boolean isSourceAvailable(Context context);

	/**
	 * Create entry.
	 * 
	 * @param displayText
	 *            to display
	 * @return an entry
	 */
	public abstract ExampleHit createEntry(Word wordEntry, String displayText, final Uri sentenceUri);
}
