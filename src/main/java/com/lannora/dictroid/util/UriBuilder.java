/*
 * Builds the app's URIs and the intents that open them. Instance methods build paths of a
 * lowercase language code, then a UriPath name, then optional words, with query parameters added
 * for searches and word lookups. Static methods either reach a per-language instance through
 * Language.forPackage or Language.fromUri and its store, or build intents aimed at SearchActivity
 * and DetailsActivity. Intent flags depend on whether the context is an activity and on a stored
 * force-new-task preference. Constructing an instance registers it in a static map keyed by
 * language code.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.analytics.AnalyticsFacade;
import app.core.ChineseLanguage;
import english.EnglishLanguage;
import app.search.SearchLang;
import search.DictQuery;
import search.TagType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds URIs for accessing dict and other data
 */
public class UriBuilder {
	private static final String LOG_TAG = "F0";

	/**
	 * Path segments that follow the language code; getPathName gives the lowercase constant name,
	 * so TAGS becomes tags.
	 */
	public enum UriPath {
		APP(false), DICT(true), EXAMPLES(true), TAG(false), LIST(false), TAGS(
				true), LISTS(true), CORE(true), AUDIO(true), STROKE(true), WORD(
				false), WORDENTRY(false);

		private final boolean langDependent;

		UriPath(boolean isLangDependent) {
			langDependent = isLangDependent;
		}

		public String getPathName() {
			return name().toLowerCase(Locale.US);
		}

		/**
		 * Reads the second segment because the first is the language code, so /cmn/tags gives
		 * TAGS. Fewer than two segments gives null, and an unknown name is logged and also gives
		 * null.
		 */
		public static UriPath fromUri(Uri uri) {
			if (uri == null)
				return null;
			final List<String> pathSegments = uri.getPathSegments();
			if (pathSegments != null && pathSegments.size() >= 2) {
				final String secondSegment = pathSegments.get(1);
				try {
					return UriPath.valueOf(secondSegment.toUpperCase(Locale.US));
				} catch (Exception e) {
					FileLog.warning(LOG_TAG, "Unknown second-level path segment: "
							+ uri);
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Holds one registered builder per lowercase language code and is filled only by the
	 * constructor.
	 */
	private static final Map<String, UriBuilder> instances = new HashMap<String, UriBuilder>();

	private final String langCode;

	/**
	 * Create a new UriBuilder for the specified lang code, registering it as
	 * the instance for that lang code.
	 */
	public UriBuilder(String langCode) {
		// The code is lowercased before registering, so CMN and cmn share one entry. A plain
		// UriBuilder never displaces an existing entry, a subclass always does, and both cases log
		// a warning when the code was already taken.
		if (langCode == null)
			throw new NullPointerException("langCode null");
		this.langCode = langCode.toLowerCase(Locale.US);
		synchronized (this) {
			UriBuilder existing = instances.get(this.langCode);
			if (existing == null) {
				instances.put(this.langCode, this);
			} else {
				FileLog.warning(LOG_TAG, "Lang code: " + langCode
						+ ", existing UriBuilder: " + existing.getClass()
						+ ", new UriBuilder: " + getClass());
				if (getClass() != UriBuilder.class) {
					instances.put(this.langCode, this);
				}
			}
		}
	}

	/**
	 * Build URI for the specified words and search type on top of the base
	 * URI. If type is null or SearchType.DEFAULT, no type is appended.
	 * 
	 * @param type
	 *            the type of search that should be performed
	 * @param baseUri
	 *            the URI to append the query to
	 * @param words
	 *            the words that will be looked up
	 * @return URI for dictionary look up of specified words and type
	 */
	public static Uri appendWordAndType(DictQuery.SearchType type, Uri baseUri,
			String... words) {
		// The query is assembled by string concatenation, so the joined words go in exactly as
		// TextHelper.joinKeysEncoded returns them. A null or DEFAULT type gives base?word=<words>,
		// and any other type adds &type= followed by its lowercase name.
		final String joinedWords = joinWords(words);
		String str = baseUri.toString() + "?word=" + joinedWords;
		if (type != null && type != DictQuery.SearchType.DEFAULT) {
			str += "&type=" + type.name().toLowerCase(Locale.US);
		}
		return Uri.parse(str);
	}

	/**
	 * Convert Uri to content Uri
	 */
	public static Uri toContentUri(Uri uri, Context context) {
		final String authority = context.getPackageName() + ".provider";
		String encodedPath = uri.getEncodedPath();
		if (encodedPath != null && !encodedPath.startsWith("/")) {
			encodedPath = "/" + encodedPath;
		}
		return uri.buildUpon().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(authority).encodedPath(uri.getScheme() + encodedPath)
				.build();
	}

	public static Intent createHomeIntent(Context context) {
		// Uses an empty keyword rather than null, so the search URI still carries an empty search
		// parameter; CLEAR_TOP is added to the flags set by searchIntent.
		Intent intent = createSearchIntent("", null, context);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createIntentForLang(Language language, Context context) {
		if (language != null) {
			// EN opens a search for a fixed English sample word. Every other language uses the
			// Chinese language instance with a fixed sample word, and a null language gives the
			// home intent.
			switch (language) {
			case EN:
				return createSearchIntent("pretty",
						EnglishLanguage.getInstance(), context);
			default:
				return createSearchIntent("协助",
						ChineseLanguage.getInstance(language), context);
			}
		}
		return createHomeIntent(context);
	}

	/** Create an intent to search for the specified keyword with specified lang */
	public static Intent createSearchIntent(String keyword, SearchLang lang,
			Context context) {
		Uri uri = buildSearchUriFor(keyword, false, lang, context);
		return searchIntent(uri, context);
	}

	/** Build a search URI using the specified lang */
	public static Uri buildSearchUri(String keyword, SearchLang lang,
			Context context) {
		return buildSearchUriFor(keyword, false, lang, context);
	}

	/** Build a search URI using the specified lang code */
	public static Uri buildUriForLang(String searchTerm, boolean appSearch,
			String langCode, Context context) {
		// The language and its store come from the context's package, and langCode only ends up as
		// the lang query parameter. When the package maps to no language the error is logged and
		// null is returned.
		Language lang = Language.forPackage(context);
		if (lang == null) {
			FileLog.error(LOG_TAG,
					"Unable to read lang code from context: " + context);
			return null;
		}
		return lang.getStore().buildSearchUriInstance(searchTerm, appSearch,
				langCode);
	}

	/** Build a search URI in specified lang */
	public static Uri buildSearchUriFor(String keyword, boolean appSearch,
			SearchLang lang, Context context) {
		String fullLangCode = null;
		if (lang != null) {
			fullLangCode = lang.getCode();
		}
		return buildUriForLang(keyword, appSearch, fullLangCode, context);
	}

	/**
	 * Append item ID to existing URI
	 * 
	 * @param baseUri
	 *            the existing base URI
	 * @param itemId
	 *            the ID of the item to append
	 * @return URI with item ID appended
	 */
	public static Uri appendItemId(Uri baseUri, long itemId) {
		// Unlike appendId, this adds the ID as an itemId query parameter, which the builder
		// encodes.
		return baseUri.buildUpon()
				.appendQueryParameter("itemId", String.valueOf(itemId)).build();
	}

	private Uri buildPath(UriPath appTags, String... words) {
		return buildPathWithScheme(null, appTags, words);
	}

	/**
	 * Segments are appended pre-encoded, so callers must encode words themselves. The resulting
	 * path is the language code, then the UriPath name, then each word, for example cmn, dict and
	 * then the word.
	 */
	private Uri buildPathWithScheme(String scheme, UriPath path,
			String... words) {
		Uri.Builder builder = new Uri.Builder();
		if (scheme != null) {
			builder.scheme(scheme);
		}
		builder.appendEncodedPath(langCode);
		builder.appendEncodedPath(path.getPathName());
		for (String word : words) {
			builder.appendEncodedPath(word);
		}
		return builder.build();
	}

	public static void setForceNewTask(Context context, boolean forceNewTask) {
		// The stored value is read by isForceNewTask, and when true it makes getIntentFlags start
		// a fresh, cleared task.
		AppPreferences
				.getInstance(context)
				.edit()
				.putBoolean("forceNewTaskForNonActivityContext", forceNewTask)
				.apply();
	}

	public static boolean canOpenDetails(Uri uri, Context context) {
		// Returns whatever AppUtils.startActivitySafely reports for the details intent.
		return AppUtils.startActivitySafely(detailsIntent(uri, context), context);
	}

	public static void openSearchFor(SearchLang lang, String newQuery,
			Context context) {
		String langCode = lang == null ? null : lang.getCode();
		Uri uri = buildUriForLang(newQuery, false, langCode, context);
		// The result of canOpenSearch is discarded here.
		canOpenSearch(uri, context);
	}

	public static boolean canOpenSearch(Uri uri, Context context) {
		return AppUtils.startActivitySafely(searchIntent(uri, context), context);
	}

	/**
	 * Join multiple word keys into a single encoded token
	 */
	public static String joinWords(String... words) {
		return TextHelper.joinKeysEncoded(words);
	}

	/**
	 * Unlike searchIntent, the flags here come from getIntentFlags, which consults the
	 * force-new-task preference, and they replace any flags set so far.
	 */
	public static Intent createDetailsIntent(Uri uri, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClassName(context,
				"com.lannora.dictroid.ui.DetailsActivity");
		if (uri != null) {
			intent.setData(uri);
		}
		intent.putExtra("callingClassName", context.getClass()
				.getName());
		// common flags
		int flags = getIntentFlags(context);
		if (flags != 0) {
			intent.setFlags(flags);
		}

		return intent;
	}

	public static Intent createDetailsIntentForWord(String word, Context context) {
		Language lang = Language.forPackage(context);
		// The Chinese language instance is used for whatever language the package maps to.
		SearchLang searchLang = ChineseLanguage.getInstance(lang);
		String fullLangCode = searchLang == null ? null : searchLang.getCode();
		Uri uri = buildUriForLang(word, false, fullLangCode, context);
		return createDetailsIntent(uri, context);
	}

	/** Create an intent to show search results for the specified uri */
	private static Intent createIntentForActivity(Uri uri,
			String targetClassName, Context context) {
		if (context == null)
			throw new NullPointerException("context null");
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClassName(context, targetClassName);
		if (uri != null) {
			intent.setData(uri);
		}
		intent.putExtra("callingClassName", context.getClass()
				.getName());
		Activity activity = AppUtils.getActivity(context);
		// A non-activity context needs a new task
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	private static Intent createIntentForClass(Uri uri, String packageName,
			String className, String callingClassName) {
		Intent intent = new Intent();
		// The search action is set only when the package or class name is missing; when both are
		// present the intent relies on its explicit component alone.
		if (className == null || packageName == null) {
			intent.setAction(Intent.ACTION_SEARCH);
		}
		intent.setClassName(packageName, className);
		if (uri != null) {
			intent.setData(uri);
		}
		if (callingClassName != null) {
			intent.putExtra("callingClassName", callingClassName);
		}
		return intent;
	}

	public static Intent detailsIntent(Uri uri, Context context) {
		return createIntentForActivity(uri,
				"com.lannora.dictroid.ui.DetailsActivity",
				context);
	}

	public static Uri buildUriFromPath(String uriString) {
		return buildUriWithScheme(null, uriString);
	}

	public static Uri buildUriWithScheme(String scheme, String uriString) {
		if (TextHelper.isBlank(uriString)) {
			return null;
		}
		// Every leading slash is stripped before the string is appended as a single pre-encoded
		// path, so //cmn/dict becomes cmn/dict.
		while (uriString.length() > 0 && uriString.charAt(0) == '/') {
			uriString = uriString.substring(1);
		}
		Uri.Builder builder = new Uri.Builder();
		if (scheme != null) {
			builder.scheme(scheme);
		}
		builder.appendEncodedPath(uriString);
		return builder.build();
	}

	public static Intent searchIntent(Uri uri, Context context) {
		return createIntentForActivity(uri,
				"com.lannora.dictroid.ui.SearchActivity",
				context);
	}

	public static Intent createSearchIntentFromSource(Uri uri,
			String sourceClassName, Context context) {
		// The source class name is passed as the package name, so the intent targets the
		// SearchActivity class inside that package. The calling class name is omitted when context
		// is null.
		return createIntentForClass(uri, sourceClassName,
				"com.lannora.dictroid.ui.SearchActivity", context == null ? null : context.getClass().getName());
	}

	public static UriBuilder forUri(Uri uri) {
		// Returns null when the URI names no known language; otherwise the language's store serves
		// as the builder.
		Language lang = Language.fromUri(uri);
		if (lang == null)
			return null;
		return lang.getStore();
	}

	public static Uri appendId(Uri uri, long id) {
		return Uri.parse(uri.toString() + "/" + id);
	}

	/**
	 * @param scheme
	 *            the scheme to use
	 */
	private Uri buildSearchQuery(String scheme, String keyword,
			boolean appSearch, SearchLang lang) {
		// Query parameters are encoded by the builder and added only when keyword is non-null, so
		// a null keyword yields the bare dict path with the given scheme.
		Uri baseUri = buildPath(UriPath.DICT);
		Uri.Builder builder = baseUri.buildUpon();
		builder.scheme(scheme);
		if (keyword != null) {
			builder.appendQueryParameter("search", keyword);
			if (appSearch) {
				builder.appendQueryParameter("exact", "true");
			}
			if (lang != null) {
				builder.appendQueryParameter("lang", lang.getCode());
			}
		}
		return builder.build();
	}

	public static int getIntentFlags(Context context) {
		final int result;
		// The force-new-task preference takes precedence over the activity test.
		if (isForceNewTask(context)) {
			result = Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK;
		} else {
			final Activity activity = AppUtils.getActivity(context);
			result = flagsFor(activity != null);
		}
		return result;
	}

	public static int flagsFor(boolean validActivity) {
		final int result;
		// With an activity the flags are MULTIPLE_TASK and NEW_DOCUMENT. Without one on API 24 (N)
		// or later, NEW_TASK is added to those two. Without one on older releases, the flags are
		// NEW_TASK and CLEAR_TASK.
		if (validActivity || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
					| (validActivity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			result = Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		return result;
	}

	public static boolean isForceNewTask(Context context) {
		return AppPreferences.getInstance(context).getBoolean(
				"forceNewTaskForNonActivityContext", false);
	}

	public Uri buildWordUriOrDefault(DictQuery.SearchType type, Uri baseUri,
			String... words) {
		// Falls back to this language's dict word URI when no base URI is given.
		if (baseUri == null)
			return buildDictWordUri(type, words);
		return appendWordAndType(type, baseUri, words);
	}

	/**
	 * Same query layout as appendWordAndType, but on a base of this language's dict path with the
	 * dictroid scheme.
	 */
	public Uri buildDictWordUri(DictQuery.SearchType type, String... words) {
		final String joinedWords = joinWords(words);
		Uri baseUri = buildPathWithScheme("dictroid", UriPath.DICT);

		String str = baseUri.toString() + "?word=" + joinedWords;
		if (type != null && type != DictQuery.SearchType.DEFAULT) {
			str += "&type=" + type.name().toLowerCase(Locale.US);
		}
		return Uri.parse(str);
	}

	public Uri buildDefaultWordUri(String... words) {
		return buildDictWordUri(DictQuery.SearchType.DEFAULT, words);
	}

	public Uri buildSearchUriInstance(String searchTerm, boolean appSearch,
			String fullLangCode) {
		// The search term is encoded with Uri.encode, but the lang code is appended as given, and
		// exact=true marks an app search. A null term returns the bare app path.
		Uri baseUri = buildPathWithScheme("dictroid", UriPath.APP);
		if (searchTerm != null) {
			String str = baseUri.toString() + "?search="
					+ Uri.encode(searchTerm);
			if (appSearch) {
				str += "&exact=true";
			}
			if (fullLangCode != null) {
				str += "&lang=" + fullLangCode;
			}
			return Uri.parse(str);
		} else {
			return baseUri;
		}
	}

	public Uri buildTagUri(TagType type, String tagName) {
		if (type == null) {
			throw new NullPointerException("type is null");
		}
		String scheme = "hanping";
		// The base is built before the CORE check, and a CORE tag with a blank name logs an
		// analytics error and yields null. Other types with a null name return the tag-type path
		// alone; otherwise the name is lowercased and encoded as the last segment.
		Uri baseUri = buildPathWithScheme(scheme, UriPath.TAG,
				type.toFragment());
		if (TagType.CORE == type && TextHelper.isBlank(tagName)) {
			AnalyticsFacade.logErrorDetails("tagUriMissingCode", null);
			return null;
		}
		if (tagName != null) {
			tagName = tagName.toLowerCase(Locale.US);
			baseUri = Uri.withAppendedPath(baseUri, Uri.encode(tagName));
		}
		return baseUri;
	}

	public Uri buildWordEntryUri(String translation, String... words) {
		final String joinedWords = joinWords(words);
		// Words and translation form one segment, separated by the U+001F unit separator. A null
		// translation leaves the translation part empty, and a space in the translation becomes
		// %20.
		final String encodedTranslation = translation == null ? "" : Uri
				.encode(translation);
		return buildPathWithScheme("dictroid", UriPath.WORDENTRY, joinedWords
				+ '\u001F' + encodedTranslation);
	}

	public Uri buildWordUri(String... words) {
		final String joinedWords = joinWords(words);
		return buildPathWithScheme("dictroid", UriPath.WORD, joinedWords);
	}

	public Intent createDetailsIntentInstance(String word, String packageName,
			Context context) {
		// Builds an explicit component in the given package with no action, because both names are
		// non-null; its flags are replaced by getIntentFlags.
		return createIntentForClass(buildSearchUriInstance(word, false, null),
				packageName,
				"com.lannora.dictroid.ui.DetailsActivity",
				context.getClass().getName()).setFlags(getIntentFlags(context));
	}

	public Uri buildImportUri() {
		return buildPathWithScheme("dictroid", UriPath.APP).buildUpon()
				.appendEncodedPath("import")
				.appendEncodedPath(String.valueOf(System.currentTimeMillis()))
				.build();
	}

	public Uri buildAudioUri(String... words) {
		return buildPath(UriPath.AUDIO, words);
	}

	public Uri buildCoreUri(String word) {
		return buildPath(UriPath.CORE, word);
	}

	public Uri buildDictUri(String word) {
		return buildPath(UriPath.DICT, word);
	}

	public Uri buildDictSearchUri(String word, boolean appSearch,
			SearchLang lang) {
		return buildSearchQuery("dictroid", word, appSearch, lang);
	}

	public Uri buildDictEntryUri(String entryId) {
		return buildPath(UriPath.DICT, entryId);
	}

	public Uri buildExamplesUri() {
		return buildPath(UriPath.EXAMPLES);
	}

	/**
	 * Same segments as buildWordUri, but under the hanping scheme instead of dictroid.
	 */
	public Uri buildHanpingWordUri(String... words) {
		final String joinedWords = joinWords(words);
		return buildPathWithScheme("hanping", UriPath.WORD, joinedWords);
	}

	/*
	 * The plugin and add-on uris of this language, such as "/cmn/dict/name".
	 */
	public Uri toUri(String suffix) {
		// Neither the language code nor the suffix is encoded by the builder.
		return new Uri.Builder().appendEncodedPath(langCode).appendEncodedPath(suffix).build();
	}

	public Uri resolve(String suffix) {
		return toUri(suffix);
	}

	/**
	 * getProduct, buildPluginUri and buildAddOnId all give the dict path of the name, without a
	 * scheme.
	 */
	public Uri getProduct(String dictName) {
		return buildDictUri(dictName);
	}

	public Uri buildPluginUri(String dictName) {
		return buildDictUri(dictName);
	}

	public Uri buildAddOnId(String dictName) {
		return buildDictUri(dictName);
	}

	public Uri getKey() {
		return buildExamplesUri();
	}

	/**
	 * The voice and set become two segments after the audio path.
	 */
	public Uri lookup(String voice, String set) {
		return buildAudioUri(voice, set);
	}

	public Uri buildUri(TagType type, String tagName) {
		return buildTagUri(type, tagName);
	}

	public Uri buildUri(String... keys) {
		return buildWordUri(keys);
	}

	public Uri buildDictQueryUri(DictQuery.SearchType type, Uri baseUri, String... words) {
		return buildWordUriOrDefault(type, baseUri, words);
	}

	public static Intent createLaunchIntent(Context context) {
		return createHomeIntent(context);
	}

	public static Intent createViewIntent(Uri uri, Context context) {
		return createDetailsIntent(uri, context);
	}

	public Uri buildSearchUri(String searchTerm, boolean appSearch, String fullLangCode) {
		return buildSearchUriInstance(searchTerm, appSearch, fullLangCode);
	}

	/**
	 * Searches the word in the edition with the given package name.
	 */
	public Intent buildSearchIntent(String word, String packageName, Context context) {
		// The URI carries no lang parameter and is not marked exact.
		return createSearchIntentFromSource(buildSearchUriInstance(word, false, null), packageName,
				context);
	}

	public static Intent createWordIntent(Uri uri, Context context) {
		return createDetailsIntent(uri, context);
	}

	public static Uri resolveUri(Uri uri, Context context) {
		return toContentUri(uri, context);
	}

	public static Intent createSearchIntent(Uri uri, Context context) {
		return searchIntent(uri, context);
	}
}
