/*
 * Shows each entry of the adapter's entry stream as one list row and caches the styled text for
 * each position. bindView finds the row's text view and uses the cached item or calls
 * buildDefinition. That method appends the display text, an optional tag label and either the
 * meaning with query matches highlighted, or an italic placeholder or promo message. The highlight
 * pattern is built once, from the first entry that has meaning text, and is then reused for every
 * later row. Rows use one of two layouts: one with a translate icon, allowed only when
 * TranslateHelper permits it and the entry has no meaning. newView stores a ViewHolder that
 * bindView reads back.
 */
package app.results;

import search.BaseQuery;
import search.SearchQuery;
import search.TagUtils;

import app.stream.EntryStream;
import app.stream.SearchEntryStream;

import app.analytics.AnalyticsFacade;

import app.dict.DictPluginEntry;

import app.dict.entry.Countable;
import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.dict.entry.TaggedEntry;

import app.dict.hanzi.ComponentEntry;
import app.dict.hanzi.CompositeEntry;

import app.core.ChineseText;

import app.lookup.Highlighter;

import app.mandarin.PinyinLanguage;

import app.search.SearchLang;
import app.search.WildcardMode;

import cantonese.JyutpingSystem;

import billing.iab.BillingHelperBase;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.ActivityHost;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays a cursor of {@link Entry}s, formatted for readability in a
 * list view.
 * 
 */
public class ResultsAdapter extends CursorBaseAdapter {

	private static final String TAG;

	/**
	 * The maximum number of cursor entries we're willing to cache.
	 */
	private static final int MAX_ENTRY_CACHE_SIZE = 1000;

	/**
	 * Used to store the {@link CharSequence} text or promo of individual
	 * definitions, plus other metadata to facilitate the display of a custom
	 * layout.
	 * 
	 */
	private static class CachedItem {

		/**
		 * Full row text: display text, a newline, then the meaning or a placeholder. It is an
		 * empty string when the stream has no entry at that position.
		 */
		private CharSequence text;

		/**
		 * true if there's a promotion as part of this cached entry or else
		 * false.
		 */
		private boolean hasPromo = false;

		/**
		 * Set only for entries with blank meaning text that are not DictionaryEntry, and only when
		 * the row's view has an icon; bindView binds the translate icon only when this is true.
		 */
		private boolean showTranslate = false;

	}

	/**
	 * Indexed by list position. It grows in bindView, up to MAX_ENTRY_CACHE_SIZE, and positions
	 * past the cap are rebuilt on every bind.
	 */
	private CachedItem cache[] = new CachedItem[16];

	private final LayoutInflater inflater;

	private final TranslateHelper translateHelper;

	/**
	 * Read once here, so the view type of each position cannot change for the adapter's life, as
	 * getViewTypeCount and view recycling require.
	 */
	private final boolean translateEnabled;

	/**
	 * Null until the first entry with meaning text is built. After that it holds the pattern,
	 * which may itself be null when no highlighting applies, so the pattern is never built again;
	 * clearCache does not reset it.
	 */
	private AtomicReference<Pattern> pattern;

	public ResultsAdapter(BaseQuery query, EntryStream results, int resContext,
			Activity activity) {
		super(query, results, resContext, activity);
		inflater = LayoutInflater.from(activity);
		translateHelper = new TranslateHelper(this, activity);
		translateEnabled = translateHelper.shouldShowIcon();
	}

	static {
		TAG = "h";
		// Shared by all instances and attached in bindView only to rows whose cached item carries
		// a promo span.
		TOUCH_LISTENER = UiViewUtils.createLinkTouchListener();
	}

	private final static View.OnTouchListener TOUCH_LISTENER;

	private CachedItem buildDefinition(Context context, Entry e, int color,
			float size, boolean showIcon) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// The first line is always the entry's display text; the rest of the row follows the
		// newline.
		sb.append(e.getDisplayText(false, false, dataList.getLookupResult())).append('\n');
		CharSequence meaningText = e.getMeaningText(false);
		// For tagged or countable entries, the label is styled with the text view's color and size
		// and placed above the meaning. If the meaning is blank, the label alone becomes the
		// meaning text, so the blank-meaning branch below is skipped.
		if (e instanceof TaggedEntry || e instanceof Countable) {
			String label = e.getLabel();
			if (!TextHelper.isBlank(label)) {
				SpannableStringBuilder ssb = TagUtils.buildSpannable(label, true, color, size, context);
				if (!TextHelper.isBlank(meaningText)) {
					ssb.append("\n").append(meaningText);
				}
				meaningText = ssb;
			}
		}

		CharSequence content = null;
		CachedItem cachedItem = new CachedItem();
		if (TextHelper.isBlank(meaningText)) {
			if (e instanceof DictionaryEntry) {
				// Dictionary entries with no meaning get a bracketed resource string, with no
				// italics and no translate icon.
				sb.append('<').append(this.context.getString(2131952256))
						.append('>');
			} else {
				if (e instanceof Countable) {
					Countable countable = (Countable) e;
					// Bit 2 of the count marks a promo candidate: a count of 3 has it set and a
					// count of 4 does not.
					if ((countable.getCount() & 2) != 0) {
						Pair maybePromoPair = ((Countable) e).getPairInfo();
						if (maybePromoPair != null) {
							// Logged each time the row is built, that is, on every cache miss for
							// this position.
							AnalyticsFacade.logCategoryParams(
									AnalyticsFacade.LogCategory.PROMO,
									"promoMsgShown",
									String.valueOf(countable.getPromoId()));
							String promoMsg = this.context
									.getString(((Integer) maybePromoPair.first)
											.intValue());
							int aBCPromoIndex = promoMsg.indexOf("ABC");
							if (aBCPromoIndex >= 0) {
								// The clickable span covers seven characters starting at "ABC".
								// For example, with "ABC" at index 4 the span runs from 4 to 11.
								int aBCPromoEndIndex = aBCPromoIndex + 7;
								content = new SpannableString(promoMsg);
								BillingHelperBase helper = dataList
										.getAppContext().getBillingHelper();
								((SpannableString) content).setSpan(
										((DictPluginEntry) maybePromoPair.second)
												.createClickableSpan(helper),
										aBCPromoIndex, aBCPromoEndIndex, 0);
								cachedItem.hasPromo = true;
							}
						}
					}
				}

				// Fallback placeholder used when there is no promo or its message lacks "ABC".
				if (content == null) {
					content = this.context.getText(2131952266);
				}
				// The start offset is kept so the italic span covers only the appended content and
				// not the display text.
				int length = sb.length();
				sb.append(content);
				sb.setSpan(new StyleSpan(Typeface.ITALIC), length, sb.length(),
						0);
				// The icon is requested only when the row view has an icon.
				if (showIcon == true) {
					cachedItem.showTranslate = true;
				}
			}
		} else {
			/*
			 * If this entry is a match and we know the query that was used,
			 * then try to highlight all instances of the query text in the
			 * meaning.
			 */
			if (pattern == null) {
				// The pattern depends on this entry, for example its dictionary's target language,
				// but it is cached and applied to all later rows.
				Pattern maybePattern = buildHighlightPattern(source,
						dataList, e);
				pattern = new AtomicReference<Pattern>(maybePattern);
			}
			Pattern highlightPattern = pattern.get();
			if (highlightPattern != null) {
				Matcher matcher = highlightPattern.matcher(meaningText);
				Spannable spanSb = null;
				while (matcher.find()) {
					if (spanSb == null) {
						// An existing Spannable meaning is highlighted in place; any other
						// CharSequence is first copied into a new SpannableString. No copy is made
						// when nothing matches.
						if (meaningText instanceof Spannable) {
							spanSb = ((Spannable) meaningText);
						} else {
							spanSb = new SpannableString(meaningText);
						}
					}

					Highlighter.highlight(
							spanSb, matcher.start(), matcher.end());
				}
				// replace the meaning only if it contains spans
				if (spanSb != null) {
					meaningText = spanSb;
				}
			}

			sb.append(meaningText);
		}
		cachedItem.text = sb;
		return cachedItem;
	}

	/**
	 * Build a pattern based on a particular result.
	 */
	private static Pattern buildHighlightPattern(BaseQuery query,
			EntryStream rs, Entry e) {
		// Null means no highlighting. That happens unless the query is a SearchQuery and the
		// stream unwraps to a SearchEntryStream.
		if (query instanceof SearchQuery == false)
			return null;
		SearchEntryStream res = SearchEntryStream.unwrap(rs);
		if (res == null)
			return null;
		SearchQuery lookupQuery = (SearchQuery) query;
		String queryEntered = lookupQuery.getQueryText();
		SearchLang resultsLang = res.getQuery();
		if (resultsLang != null) {
			// Results in Pinyin or Jyutping are never highlighted.
			if (resultsLang.equals(PinyinLanguage.getInstance())
					|| resultsLang.equals(JyutpingSystem
							.getInstance())) {
				return null;
			}
			// A dictionary entry whose dictionary targets a language other than the results
			// language also gets no pattern.
			if (e instanceof DictionaryEntry
					&& ((DictionaryEntry) e).getDictionary().getInfo()
							.getTargetLang() != resultsLang.getDictionary()) {
				return null;
			}
			// The normalized query replaces the raw text only when it is not blank.
			String normalizedStr = resultsLang.getNormalizedStr(lookupQuery.getQueryText());
			if (TextHelper.isBlank(normalizedStr) == false) {
				queryEntered = normalizedStr;
			}
		}
		// Literal runs between wildcards are quoted with \Q...\E, and each '#' becomes one
		// lowercase letter or digit. Example "ca#": the match is at 2 and lastEnd is 0, so sb
		// becomes "\Qca\E[a-z0-9]"; lastEnd becomes 3, the full length, so no tail is added.
		Matcher m = WildcardMode.wildcardPattern.matcher(queryEntered);
		StringBuffer sb = null;
		int lastEnd = 0;
		while (m.find()) {
			char optionCharacter = m.group().charAt(0);
			if (sb == null) {
				sb = new StringBuffer();
			}
			if (m.start() > lastEnd) {
				sb.append("\\Q");
				// The replacement "\\\\E" writes a literal \E after the copied literal text,
				// closing the \Q opened just before.
				lastEnd = m.appendReplacement(sb, "\\\\E").end();
			} else {
				// A wildcard at the start, or right after another one, has no literal text to
				// quote.
				lastEnd = m.appendReplacement(sb, "").end();
			}
			if ('#' == optionCharacter) {
				sb.append("[a-z0-9]");
			} else if (m.start() > 0 && m.end() < queryEntered.length()) {
				sb.append("[^•]*?"); // wildcard is anything but •
			}
		}
		String rawPattern;
		if (sb == null) {
			// Without wildcards the trimmed query is quoted, and a leading or trailing space in
			// the query adds a word boundary on that side, for example " cat" gives "\b\Qcat\E".
			rawPattern = "\\Q" + queryEntered.trim() + "\\E";
			if (queryEntered.startsWith(" ")) {
				rawPattern = "\\b" + rawPattern;
			}
			if (queryEntered.endsWith(" ")) {
				rawPattern = rawPattern + "\\b";
			}
		} else {
			// Any literal text after the last wildcard is quoted as the tail.
			if (lastEnd < queryEntered.length()) {
				sb.append("\\Q");
				m.appendTail(sb);
				sb.append("\\E");
			}
			rawPattern = sb.toString();
		}
		// Chinese results, or queries of four or more characters (spaces included), match
		// anywhere. Shorter queries must start at a word boundary, so "cat" is not highlighted
		// inside "concatenate".
		if (ChineseText.isCantoneseOrMandarin(resultsLang)
				|| queryEntered.length() >= 4) {
			return Pattern.compile(rawPattern,
					Pattern.CASE_INSENSITIVE);
		}
		return Pattern.compile("\\b" + rawPattern,
				Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Type 1 is the icon layout and type 0 the plain one; newView and getViewTypeCount rely on
	 * these two values.
	 */
	private int viewTypeOf(int position) {
		if (isSimpleAt(position)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Whether the entry is an item without a value that the translate icon
	 * can be offered for.
	 */
	private static boolean isSimpleEntry(Entry entry) {
		// An item with a null meaning qualifies. A CompositeEntry qualifies only when it has no
		// children.
		if (entry instanceof Item && entry.getMeaning() == null) {
			if (!(entry instanceof CompositeEntry)) {
				boolean isPhrase = entry instanceof ComponentEntry;
				return true;
			}
			if (((CompositeEntry) entry).getChildren().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For a SearchEntryStream only positions 0 and below are checked; any other stream checks
	 * every position.
	 */
	private boolean isSimpleAt(int index) {
		if (!translateEnabled)
			return false;
		EntryStream entryStream = dataList;
		if (!(entryStream instanceof SearchEntryStream)
				|| index <= 0)
			return isSimpleEntry(entryStream.getEntry(index));
		return false;
	}

	/**
	 * Handles what happens when an item is clicked. The default implementation
	 * attempts to launch a {@link DetailsActivity} with the entry chosen.
	 * 
	 * @param index
	 *            the index that was clicked, or negative if none was clicked
	 */
	@Override
	public void onItemClick(int index, long id,
			ActivityHost activity) {
		// A negative index is logged and ignored.
		if (index < 0) {
			AppLog.error(TAG,
					"Trying to handle item click, but did not click in results");
			return;
		}
		Intent intent = DetailsActivity.createIntent(dataList, index,
				context);
		// No screen is launched when createIntent returns null.
		if (intent != null)
			activity.launchIntent(intent);
	}

	@Override
	public void clearCache() {
		// The current capacity is kept and all built items are dropped; the highlight pattern is
		// not touched.
		cache = new CachedItem[cache.length];
	}

	@Override
	public int getItemViewType(int index) {
		return viewTypeOf(index);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public void bindView(View v, Context context, int index) {
		Entry entry = dataList.getEntry(index);

		TextView textView = null;
		ImageView icon = null;
		Object tag = v.getTag();
		// The text view comes from the holder set in newView, the view itself, or a child with
		// R.id.text; an icon is found only through the holder.
		if (tag instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) tag;
			textView = holder.text;
			icon = holder.icon;
		} else if (v instanceof TextView) {
			textView = (TextView) v;
		} else {
			View view = v.findViewById(R.id.text);
			if (view instanceof TextView) {
				textView = (TextView) view;
			}
		}
		if (textView == null) {
			throw new IllegalStateException(
					"bindViewInternal() view generated outside of newView(): "
							+ v);
		}

		CachedItem item = null;
		// Growth example: with a length of 16, index 40 gives max(41, 32) = 41 and index 20 gives
		// 32. Both are capped at 1000, so positions from 1000 up are never cached. A row that
		// triggers growth is built fresh, because item stays null.
		if (index >= cache.length) {
			// no action necessary if cache length >= max cache size
			if (cache.length < MAX_ENTRY_CACHE_SIZE) {
				// grow to at least index + 1, doubling the current size
				int size = Math.max(index + 1, cache.length * 2);
				// Don't let it exceed the max cache size
				size = Math.min(size, MAX_ENTRY_CACHE_SIZE);
				CachedItem[] old = cache;
				if (size > old.length)
					try {
						// On OutOfMemoryError the old array is kept, and the item built below is
						// not stored when its index is still out of range.
						cache = Arrays.copyOf(old, size);
						AppLog.info(TAG, "increased cache to size: "
								+ cache.length);
					} catch (OutOfMemoryError e) {
						AnalyticsFacade
								.errorBuilder(
										"entryStreamCacheOOM",
										e).detailed()
								.put("size", cache.length)
								.send();
					}
			}
		} else {
			item = cache[index];
		}

		if (item == null) {
			// A missing entry gets an empty item, which is cached like any other.
			if (entry == null) {
				item = new CachedItem();
				item.text = "";
			} else {
				// The text view's color and size style the tag label; whether the view has an icon
				// decides showTranslate.
				item = buildDefinition(context,
						entry,
						textView.getCurrentTextColor(),
						textView.getTextSize(), (icon != null ? true : false));

			}
			// to be completely safe
			if (index < cache.length) {
				cache[index] = item;
			}
		}

		try {
			// A NullPointerException here is shown as a toast and logged, and the rest of the
			// binding still runs.
			textView.setText(item.text);
		} catch (NullPointerException e) {
			Toaster.showResToastWithDetail(context, 2131951909,
					"Unable to show definition");
			AnalyticsFacade.logLegacyException(
					"textViewSetTextNPE", e);
		}
		// The listener is cleared on non-promo rows because views are recycled between positions.
		textView.setOnTouchListener((item.hasPromo ? TOUCH_LISTENER : null));
		if (icon != null) {
			// The icon is hidden when there is no entry or the item does not ask for translation.
			if ((entry != null) && item.showTranslate) {
				translateHelper.bindIcon(icon, entry);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View newView(int position, Context context, EntryStream entryStream, ViewGroup parent) {
		View view;
		ImageView icon = null;
		// Only the icon layout looks up android.R.id.icon, so the holder's icon is null for plain
		// rows.
		if (viewTypeOf(position) == 1) {
			view = inflater.inflate(
					2131558553,
					parent, false);
			icon = (ImageView) view
					.findViewById(android.R.id.icon);
		} else {
			view = inflater
					.inflate(2131558552, parent,
							false);
		}
		TextView text = (TextView) view
				.findViewById(R.id.text);
		view.setTag(new ViewHolder(text, icon));
		return view;
	}

}
