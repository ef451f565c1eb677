/*
 * Offers menu actions that open a word's headword on outside dictionary, image and translation
 * sites. The constructor restores the site order saved in preferences and appends any site left
 * out of it. collectLinks walks that order and wraps each available site in a MenuAction. Picking
 * an action moves its site to the front and saves the new order, so the last used site is listed
 * first next time. The list and preferences are shared by every action this instance creates.
 */
package english;

import app.entry.SimpleWordEntry;
import app.lookup.LookupItem;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import com.lannora.dictroid.framework.PreferenceStore;
import com.lannora.dictroid.ui.ExternalLinksDialogActivity;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.lib.common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class ExternalLinks implements PreferenceStore {

	private static final String TAG = "b";

	/**
	 * Preference key holding the site order as comma-joined constant names, which the constructor
	 * reads back through ExternalLinkSite.valueOf.
	 */
	private static final String orderPrefKey = Language.EN.getLowerName() + "ExternalLinkList";

	private final Context context;
	private final ChinesePrefs host;
	private final AppPreferences prefs;
	private final List<ExternalLinkSite> links;

	public ExternalLinks(ChinesePrefs host) {
		this.context = host.getContext();
		this.host = host;
		prefs = AppPreferences.getInstance(context);

		links = new ArrayList<ExternalLinks.ExternalLinkSite>();
		// attempt to load previously saved order from preferences
		Collection<ExternalLinkSite> existing = AppUtils.loadEnumListFromPrefs(orderPrefKey,
				new AppUtils.EnumParser<ExternalLinks.ExternalLinkSite>() {
					@Override
					public ExternalLinkSite parse(String str) {
						return ExternalLinkSite.valueOf(str);
					}
				}, prefs);
		// Saved sites come first, and the loop below appends the rest in declaration order, so
		// with nothing saved the order is Bing, Wiktionary, Dictionary.com, Google Images, Google
		// Translate.
		links.addAll(existing);
		// append any links missing from the saved order
		for (ExternalLinkSite link : ExternalLinkSite.values())
			if (!links.contains(link))
				links.add(link);
	}

	@Override
	public LinkedHashSet<MenuAction> loadItems(LookupItem lookupItem, String lookupText) {
		return collectLinks((SimpleWordEntry) lookupItem, lookupText);
	}

	public LinkedHashSet<MenuAction> collectLinks(SimpleWordEntry entry, final String lookupText) {
		// lets build our links
		LinkedHashSet<MenuAction> linkSet = new LinkedHashSet<MenuAction>();
		// Returns an empty set rather than null, so callers can iterate the result directly.
		if (TextHelper.isBlank(entry.getHeadword()))
			// don't collect external links without a headword
			return linkSet;
		// Iterates in the current priority order, and the LinkedHashSet keeps that order for
		// display.
		for (ExternalLinkSite link : links) {
			if (!link.isAvailable(entry, host, context))
				continue;
			MenuAction link2 = createLinkAction(link, entry, lookupText);
			linkSet.add(link2);
		}
		return linkSet;
	}

	private MenuAction createLinkAction(final ExternalLinkSite site,
			final SimpleWordEntry entry, final String lookupText) {
		MenuAction link = new MenuAction() {
			@Override
			public CharSequence getTitle() {
				int label = site.labelRes();
				return ExternalLinks.this.context.getString(label);
			}

			@Override
			public Intent createIntent(Activity activity) {
				// First update priority for item
				moveToFront(site);
				// Second record interaction with item.
				AnalyticsFacade.eventBuilder("outgoing_link")
					.putString("referrer", site.name()).putEntry("headword", entry).log();
				// Last set up intent
				Intent linkIntent = site.buildIntent(entry, lookupText, host, activity);
				ExternalLinksDialogActivity.putWordExtras(entry, lookupText, linkIntent);
				return linkIntent;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}
		};
		return link;
	}

	/** Upgrades the passed link in the link list to the highest priority. */
	private void moveToFront(ExternalLinkSite link) {
		// links always holds every site, so index 0 exists; returning early skips a needless
		// preferences write.
		if (links.get(0) == link)
			// already top of list
			return;
		// Remove and then reinsert at index 0: for example, picking GOOGLE_IMAGES turns
		// [BING_DICTIONARY, WIKTIONARY, DICTIONARY_COM, GOOGLE_IMAGES, GOOGLE_TRANSLATE] into
		// [GOOGLE_IMAGES, BING_DICTIONARY, WIKTIONARY, DICTIONARY_COM, GOOGLE_TRANSLATE].
		links.remove(link);
		links.add(0, link);
		// since the link order changed, we should save the new order for next time
		AppLog.debug(TAG, "Updating prefs with new ordering of external links...");
		// apply() writes asynchronously, and the joined names parse back with valueOf because
		// toString returns name().
		prefs.edit()
			.putString(orderPrefKey, AppUtils.joinWithCommas(links))
			.apply();
	}


	/**
	 * Each site supplies a label resource and a view intent for the headword, and availability
	 * defaults to true.
	 */
	private static enum ExternalLinkSite {

		BING_DICTIONARY {
			@Override
			int labelRes() {
				return R.string.externalLinkBingDictionary;
			}

			@Override
			Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host, Activity activity) {
				// The traditional-character preference selects the Chinese variant used as the
				// target language.
				String lang = host.isTraditional() ? "TW" : "CN";
				String homoglyph = entry.getHeadword();
				// Uri.encode escapes spaces and reserved characters in the headword so that it
				// stays a single query value.
				Uri uri = Uri.parse("https://dict.bing.com.cn"
						+ "/?ulang=EN-US&tlang=ZH-" + lang + "&q="
						+ Uri.encode(homoglyph));
				return new Intent(Intent.ACTION_VIEW, uri);
			}
		},

		WIKTIONARY {
			Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host,
					Activity activity) {
				// The #English fragment points to the English section of the page.
				Uri uri = Uri.parse("https://en.wiktionary.org/wiki/"
						+ Uri.encode(entry.getHeadword()) + "#English");
				return new Intent(Intent.ACTION_VIEW, uri);
			}

			@Override
			int labelRes() {
				return R.string.externalLinkWiktionary;
			}
		},

		DICTIONARY_COM {
			@Override
			int labelRes() {
				return R.string.externalLinkDictionaryCom;
			}

			@Override
			Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host, Activity activity) {
				String homoglyph = entry.getHeadword();
				Uri uri = Uri.parse("https://dictionary.reference.com/browse/" +
						Uri.encode(homoglyph));
				return new Intent(Intent.ACTION_VIEW, uri);
			}
		},

		GOOGLE_IMAGES {
			@Override
			int labelRes() {
				return R.string.externalLinkGoogleImages;
			}

			@Override
			boolean isAvailable(SimpleWordEntry entry, ChinesePrefs host, Context context) {
				return true;
			}

			@Override
			Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host, Activity activity) {
				String homoglyph = entry.getHeadword();
				Uri uri = Uri.parse("https://www.google.com/search"
						+ "?tbm=isch&q=" + Uri.encode(homoglyph));
				return new Intent(Intent.ACTION_VIEW, uri);
			}
		},

		GOOGLE_TRANSLATE {
			@Override
			int labelRes() {
				return R.string.externalLinkGoogleTranslate;
			}

			@Override
			boolean isAvailable(SimpleWordEntry entry, ChinesePrefs host, Context context) {
				return true;
			}

			@Override
			Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host, Activity activity) {
				String lang = host.isTraditional() ? "zh-TW" : "zh-CN";
				String homoglyph = entry.getHeadword();
				// The fragment carries the source language, English, then the chosen Chinese
				// variant, then the encoded headword.
				Uri uri = Uri.parse("https://translate.google.com/"
						+ "#en|" + lang + "|" + Uri.encode(homoglyph));
				return new Intent(Intent.ACTION_VIEW, uri);
			}
		};

		/**
		 * Keeps the saved order format equal to the constant names that the constructor parses
		 * with valueOf.
		 */
		@Override
		public String toString() {
			return name();
		}

		/**
		 * Every site here returns true, so collectLinks offers all five whenever the headword is
		 * not blank.
		 */
		boolean isAvailable(SimpleWordEntry entry, ChinesePrefs host, Context context) {
			return true;
		}

		// i18n String
		abstract int labelRes();

		abstract Intent buildIntent(SimpleWordEntry entry, String lookupText, ChinesePrefs host,
				Activity activity);
	}

}
