/*
 * Parses the app's dictionary, word, search and tag URIs into query and tag objects, and rewrites
 * older URI forms into current ones. parseQueryUri is the main entry point: it asks
 * UriBuilder.UriPath what kind of URI it has and routes it to the word, search or tag parser. Tag
 * parsing then branches again, first on the scheme (dictroid, dictroidwordlist or none) and then
 * on the path's type segment. The helpers pass tag parameters to each other in an IndexTables
 * holder read through first, second and third. Callers cast these according to how the holder was
 * built: (language, tag type, code) for tags, or (code, page length, offset) for legacy top lists.
 */
package com.lannora.dictroid.util;

import app.lookup.LookupItem;
import search.BaseQuery;
import search.DictQuery;
import search.SearchQuery;
import search.Tag;
import search.TagType;

import app.search.SearchLang;
import app.search.SearchLangRegistry;

import app.analytics.AnalyticsFacade;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class DictionaryUris {
    
    private static final String LOG_TAG = "G0";
    
    /**
     * A legacy starred key equal to this character is treated like a blank key by toStarredKey.
     */
    private static final String STAR_UNICODE = "\u2605";
    
    /**
     * Returns the given key unless it is null, blank or exactly the star constant; those cases map
     * to the default key "_starred". So "favs" stays "favs", while null becomes "_starred".
     */
    public static String toStarredKey(String starredKey) {
        if (!TextHelper.isBlank(starredKey) && !STAR_UNICODE.equals(starredKey))
            return starredKey;
        return "_starred";
    }
    
    /**
     * Maps a legacy top-list name to (tag code, page length, offset) by its prefix, and returns
     * null for blank input or an unknown prefix. The page length is 300, except for YUE lists
     * other than character lists: 150 for idioms and 250 for spoken and written lists. For YUE
     * "idiom3" the offset is (3 - 1) * 150 = 300; a trailing 0 or a non-digit leaves the offset at
     * -1.
     */
    public static IndexTables parseLegacyTopList(String uriPath, Language lang) {
        if (TextHelper.isBlank(uriPath)) return null;
        int listLength = 300;
        if (lang == Language.YUE && !uriPath.startsWith("char")) {
            if (uriPath.startsWith("idiom")) {
                listLength = 150;
            } else if (uriPath.startsWith("spoken") || uriPath.startsWith("written")) {
                listLength = 250;
            }
        }
        String tagCode;
        int offset = -1;
        // Only the last character is read as a page number, so "char12" is treated as page 2,
        // giving an offset of 300.
        char c = uriPath.charAt(uriPath.length() - 1);
        if (Character.isDigit(c)) {
            int i = Integer.parseInt("" + c);
            if (i > 0) offset = (i - 1) * listLength;
        }
        if (uriPath.startsWith("char")) {
            tagCode = "topcharacters";
        } else if (uriPath.startsWith("idiom")) {
            tagCode = "topidioms";
        } else if (uriPath.startsWith("spoken")) {
            tagCode = "topspoken";
        } else if (uriPath.startsWith("written")) {
            tagCode = "topwritten";
        } else {
            tagCode = null;
        }
        if (tagCode == null) return null;
        return IndexTables.of(tagCode, listLength, offset);
    }
    
    /**
     * Get up to three subkeys, in order, from a word uri. Returns null for anything other than a word uri.
     */
    public static String[] getEntryKeys(Uri uri) {
        return getWordKeys(uri);
    }

        /**
         * Returns null unless the path has exactly three segments and the last one yields keys; a
         * longer key list is cut to its first three.
         */
        public static String[] getWordKeys(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) return null;
        String[] keys = TextHelper.splitKeys(uri.getLastPathSegment());
        if (keys == null) return null;
        return keys.length > 3 ? Arrays.copyOf(keys, 3) : keys;
    }
    
    /**
     * Builds a word query from the "word" query parameter rather than from the path. A "type"
     * value is upper-cased and matched by enum name, so an unknown name throws
     * IllegalArgumentException; with no type, the default search type is used. For a DICT-kind URI
     * the query is tied to the dictionary URI derived from it; otherwise it is tied only to the
     * URI's language.
     */
    private static DictQuery buildWordQuery(Uri uri) {
        String query = getQueryValue(uri, "word");
        if (query == null) return null;
        String[] keys = TextHelper.splitKeys(query);
        DictQuery.SearchType type;
        String typeString = getQueryValue(uri, "type");
        type = typeString == null ? null : DictQuery.SearchType.valueOf(typeString.toUpperCase(Locale.US));
        if (type == null) type = DictQuery.SearchType.DEFAULT;
        // getDictionaryUri returns null for paths with fewer than three segments, and then the
        // language-based constructor is used instead.
        Uri dictUri = UriBuilder.UriPath.fromUri(uri) == UriBuilder.UriPath.DICT ? getDictionaryUri(uri) : null;
        return dictUri == null ? new DictQuery(parseLangCode(uri), type, keys) : new DictQuery(dictUri, type, keys);
    }
    
    /**
     * Reads the keys from the last of exactly three path segments. Any other segment count returns
     * null, but a three-segment path whose last segment yields no keys throws. Type handling
     * matches buildWordQuery, and the query carries only the language, never a dictionary URI.
     */
    public static DictQuery parseWordUri(Uri uri) {
        if (uri.getPathSegments().size() != 3) return null;
        String[] keys = TextHelper.splitKeys(uri.getLastPathSegment());
        if (keys == null) throw new IllegalArgumentException("no keys in word uri: " + uri);
        DictQuery.SearchType type;
        String typeString = getQueryValue(uri, "type");
        type = typeString == null ? null : DictQuery.SearchType.valueOf(typeString.toUpperCase(Locale.US));
        if (type == null) type = DictQuery.SearchType.DEFAULT;
        return new DictQuery(parseLangCode(uri), type, keys);
    }
    
    /**
     * A "word" parameter takes precedence, so a URI that carries both "word" and "search" becomes
     * a word query.
     */
    public static BaseQuery parseWordOrSearchUri(Uri uri) {
        if (getQueryValue(uri, "word") != null) {
            return buildWordQuery(uri);
        } else if (getQueryValue(uri, "search") != null) {
            return parseSearchUri(uri);
        } else {
            return null;
        }
    }
    
    /**
     * Returns null when UriPath can't classify the URI or when its kind has no parser here; TAG
     * and LIST share the tag parser, which may itself return null.
     */
    public static BaseQuery parseQueryUri(Uri uri) {
        UriBuilder.UriPath uriType = UriBuilder.UriPath.fromUri(uri);
        if (uriType == null) return null;
        switch (uriType) {
            case APP:
                return parseSearchUri(uri);
            case DICT:
                return parseWordOrSearchUri(uri);
            case WORD:
                return parseWordUri(uri);
            case TAG:
            case LIST:
                return parseTagUri(uri);
            default:
                return null;
        }
    }
    
    /**
     * Treats any non-static legacy URI as a user's starred list, taking the tag name from
     * parseStarredTag once a leading "dictroid" segment is dropped. A URI whose language can't be
     * read yields null.
     */
    private static Tag parseEntryUri(Uri dictUri) {
        Language lang = Language.fromUri(dictUri);
        if (lang == null) return null;
        List<String> pathSegments = dictUri.getPathSegments();
        if ("dictroid".equals(pathSegments.get(0))) {
            FileLog.debug(LOG_TAG, "removing leading /dictroid from uri path");
            // ignore leading /dictroid in path
            pathSegments = new ArrayList<>(pathSegments);
            pathSegments.remove(0);
        }
        IndexTables params = parseStarredTag(dictUri, lang, pathSegments);
        return Tag.create((Language) params.first, (TagType) params.second, (String) params.third);
    }
    
    /**
     * Turns a legacy "/static/" URI into a CORE tag by running parseLegacyTopList on its last
     * segment, then applies the page length and offset when either is positive. For example, a CMN
     * URI ending "idiom2" gives code "topidioms" with limit 300 and offset 300.
     */
    private static Tag parseLegacyStaticUri(Uri uri) {
        Language lang = Language.fromUri(uri);
        if (lang == null) return null;
        IndexTables params = parseLegacyTopList(uri.getLastPathSegment(), lang);
        if (params == null) return null;
        String listCode = (String) params.first;
        int limit = (Integer) params.second;
        int offset = (Integer) params.third;
        Tag tag = Tag.create(lang, TagType.CORE, listCode);
        if (limit > 0 || offset > 0) tag.setLimitOffset(limit, offset);
        FileLog.info(LOG_TAG, "parsed legacy static uri: " + uri + " as: " + tag);
        return tag;
    }
    
    /**
     * Any URI whose string contains "/static/" is read as a legacy top list; every other URI goes
     * through parseEntryUri as a starred list.
     */
    public static Tag parseLegacyUri(Uri uri) {
        String uriString = uri.toString();
        if (uriString.contains("/static/")) {
            return parseLegacyStaticUri(uri);
        }
        return parseEntryUri(uri);
    }
    
    /**
     * Legacy static URIs are recognized only under the dictroid scheme. Other URIs are parsed by
     * parseTag into language, type and code, and then their "limit" and "offset" query parameters
     * are applied.
     */
    public static Tag parseTagUri(Uri tagUri) {
        if (tagUri == null) return null;
        if ("dictroid".equals(tagUri.getScheme())) {
            String uriString = tagUri.toString();
            if (uriString.contains("/static/")) {
                return parseLegacyStaticUri(tagUri);
            }
        }
        IndexTables params = parseTag(tagUri);
        if (params == null) return null;
        Tag tag = Tag.create((Language) params.first, (TagType) params.second, (String) params.third);
        String offsetString = tagUri.getQueryParameter("offset");
        String limitString = tagUri.getQueryParameter("limit");
        // A missing or blank parameter becomes -1, and limit and offset are set together only if
        // at least one of them is zero or more; "?limit=50" gives setLimitOffset(50, -1). A
        // non-numeric value throws NumberFormatException.
        int limit;
        if (!TextHelper.isBlank(limitString)) {
            limit = Integer.parseInt(limitString);
        } else {
            limit = -1;
        }
        int offset;
        if (!TextHelper.isBlank(offsetString)) {
            offset = Integer.parseInt(offsetString);
        } else {
            offset = -1;
        }
        if (limit >= 0 || offset >= 0) {
            tag.setLimitOffset(limit, offset);
        }
        return tag;
    }

    /**
     * Needs a "search" parameter. "exact" is true only for a case-insensitive "true", and an
     * absent "lang" leaves the search language null.
     */
    private static SearchQuery parseSearchUri(Uri uri) {
        String search = getQueryValue(uri, "search");
        if (search == null) return null;
        String exactString = getQueryValue(uri, "exact");
        boolean exact = exactString == null ? false : Boolean.parseBoolean(exactString);
        String langId = getQueryValue(uri, "lang");
        SearchLang lang = langId == null ? null : SearchLangRegistry.forCode(langId);
        return new SearchQuery(search, exact, lang, null);
    }
    
    /**
     * Resolves the URI's language and up to three keys, then lets that language's file info build
     * the item. Any exception, including the NullPointerException from an unreadable language, is
     * logged and turned into null.
     */
    public static LookupItem extractWord(Uri wordUri) {
        if (wordUri == null) return null;
        try {
            Language lang = Language.fromUri(wordUri);
            String[] keys = getWordKeys(wordUri);
            return lang.getFileInfo().toWord(keys);
        } catch (Exception ex) {
            FileLog.errorWithException(LOG_TAG, "Unable to extract word from uri: " + wordUri, ex);
            return null;
        }
    }
    
    /**
     * Rewrites three older URI forms and returns any other URI unchanged. A scheme-less path
     * starting with "/zh/dict/" gets its "/zh" prefix replaced by Language.CMN.getLowerName(). A
     * dictroid-scheme URI loses its scheme and authority but keeps its path and query. A
     * tag-scheme URI is rebuilt by UriBuilder from everything starting at its first '/'.
     */
    public static Uri correctLegacyUri(Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            // legacy ZH dict plugin path
            String path = uri.getPath();
            if (path != null && path.startsWith("/zh/dict/")) {
                // The "^" anchor limits the replacement to the leading "/zh", so any later "/zh"
                // in the path is left alone.
                String newPath = path.replaceAll("^/zh", "/" + Language.CMN.getLowerName());
                final Uri newUri = uri.buildUpon().path(newPath).build();
                FileLog.debug(LOG_TAG, "corrected legacy ZH dict plugin uri: " + uri + " to: " + newUri);
                return newUri;
            }
            return uri;
        }
        if ("dictroid".equals(scheme)) {
            final Uri newUri = uri.buildUpon().scheme(null).authority(null).build();
            FileLog.debug(LOG_TAG, "corrected legacy dictroid plugin uri: " + uri + " to: " + newUri);
            return newUri;
        }
        if ("tag".equals(scheme)) {
            String uriString = uri.toString();
            int i = uriString.indexOf('/');
            // With no '/' there is no path to rebuild from, so the URI is returned as it was.
            if (i < 0) return uri;
            uriString = uriString.substring(i);
            final Uri newUri = UriBuilder.buildUriFromPath(uriString);
            FileLog.debug(LOG_TAG, "corrected legacy tag-scheme plugin uri: " + uri + " to: " + newUri);
            return newUri;
        }
        return uri;
    }

    /**
     * Returns null for fewer than three path segments. With exactly three, the URI itself, minus
     * its query and fragment, is the dictionary URI; with more, a word URI for the third segment
     * is built from the stripped URI.
     */
    public static Uri getDictionaryUri(Uri uri) {
        if (uri == null) return null;
        final Uri trimmedUri = stripQueryUri(uri);
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3) return null;
        if (segments.size() == 3) return trimmedUri;
        return UriBuilder.forUri(trimmedUri).buildWordUri(segments.get(2));
    }
    
    public static Language parseLangCode(Uri uri) {
        return Language.fromUri(uri);
    }
    
    public static String getQueryValue(Uri uri, String key) {
        return uri.getQueryParameter(key);
    }
    
    public static Pair parseEntryIdUri(Uri uri) {
        if (uri == null) return null;
        // Expects exactly four path segments, the last a decimal long id. Returns the pair
        // (dictionary URI built from the third segment, entry id), or null on any mismatch.
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4) {
            FileLog.warning(LOG_TAG, "expected 4 path segments in dict entry uri: " + uri);
            return null;
        }
        long entryId;
        String entryIdString = segments.get(3);
        try {
            entryId = Long.parseLong(entryIdString);
        } catch (NumberFormatException ex) {
            FileLog.warning(LOG_TAG, "entry id missing at end of uri: " + uri);
            return null;
        }
        String mainKey = segments.get(2);
        Uri wordUri = UriBuilder.forUri(uri).buildDictUri(mainKey);
        if (wordUri == null) return null;
        return Pair.create(wordUri, entryId);
    }
    
    /**
     * Builds a USER tag for the given language. With four or more segments, the last one names the
     * list and is passed through toStarredKey; shorter paths get the default "_starred". For
     * example, [cmn, x, user, favs] gives "favs" and [cmn, x, user] gives "_starred".
     */
    public static IndexTables parseStarredTag(Uri uri, Language lang, List<String> pathSegments) {
        final String starredTagName = toStarredKey(pathSegments.size() < 4 ? null : pathSegments.get(pathSegments.size() - 1));
        IndexTables params = IndexTables.of(lang, TagType.USER, starredTagName);
        FileLog.info(LOG_TAG, "parsed legacy starred uri: " + uri + " as: " + params);
        return params;
    }
    
    /**
     * Uses the URI's last segment as the CORE tag code, replacing a legacy top-list name with its
     * code, so "idiom2" becomes "topidioms". The page length and offset from parseLegacyTopList
     * are not kept here.
     */
    private static IndexTables parseLegacyCoreTag(Uri uri, Language lang) {
        String tagName = uri.getLastPathSegment();
        IndexTables params = parseLegacyTopList(tagName, lang);
        if (params != null) tagName = (String) params.first;
        IndexTables newParams = IndexTables.of(lang, TagType.CORE, tagName);
        FileLog.info(LOG_TAG, "parsed legacy static uri: " + uri + " as: " + newParams);
        return newParams;
    }
    
    /**
     * For legacy list uris
     */
    private static IndexTables parseListTag(Uri uri) {
        // Accepts only URIs that UriPath classifies as LIST. The language code is the first path
        // segment and the tag type is the third: CORE goes to parseLegacyCoreTag, and any other or
        // unparseable type goes to parseStarredTag. A path shorter than three segments throws
        // IndexOutOfBoundsException here, outside parseTag's catch.
        if (uri == null) return null;
        if (UriBuilder.UriPath.fromUri(uri) != UriBuilder.UriPath.LIST) {
            FileLog.debug(LOG_TAG, "not a list uri: " + uri);
            return null;
        }
        List<String> pathSegments = new LinkedList<>(uri.getPathSegments());
        Language lang;
        String langId = pathSegments.get(0);
        lang = Language.fromCode(langId);
        if (lang == null) {
            FileLog.warning(LOG_TAG, "Unable to get langCode from uri: " + uri);
            return null;
        }
        // pathSegments.get(1) is ignored
        String strType = pathSegments.get(2);
        if (TagType.parse(strType) == TagType.CORE) return parseLegacyCoreTag(uri, lang);
        return parseStarredTag(uri, lang, pathSegments);
    }
    
    /**
     * Chooses the parser by scheme: dictroid for legacy lists, dictroidwordlist for word lists,
     * and the plain tag path for anything else. Only failures in the plain path are caught; they
     * are reported to analytics with the URI and yield null.
     */
    public static IndexTables parseTag(Uri uri) {
        if (uri == null) return null;
        if ("dictroid".equals(uri.getScheme())) return parseListTag(uri);
        else if ("dictroidwordlist".equals(uri.getScheme())) return parseWordListTag(uri);
        try {
            return parseTagPath(uri);
        } catch (Exception ex) {
            AnalyticsFacade.logExceptionWithDetails("readTag", ex, String.valueOf(uri));
            return null;
        }
    }
    
    /**
     * CORE needs exactly three segments with the code last, and USER needs exactly two with the
     * code in the "tag" query parameter. Any other or unreadable type, or a wrong segment count,
     * is reported to analytics and yields null.
     */
    private static IndexTables parseWordListTag(Uri uri) {
        if (uri == null) return null;
        LinkedList<String> pathSegments = new LinkedList<>(uri.getPathSegments());
        if (pathSegments.size() < 2 || pathSegments.size() > 3) {
            FileLog.error(LOG_TAG, "Invalid tag uri: " + uri);
            return null;
        }
        Language lang = Language.fromCode(pathSegments.get(0));
        TagType type = TagType.parse(pathSegments.get(1));
        String tagCode;
        if (type == null) {
            AnalyticsFacade.logExceptionWithDetails("invalidTagUri", null, String.valueOf(uri));
            return null;
        } else if (TagType.CORE == type) {
            if (pathSegments.size() != 3) {
                AnalyticsFacade.logExceptionWithDetails("invalidTagUri", null, String.valueOf(uri));
                return null;
            } else {
                tagCode = pathSegments.getLast();
            }
        } else if (TagType.USER == type) {
            if (pathSegments.size() != 2) {
                AnalyticsFacade.logExceptionWithDetails("invalidTagUri", null, String.valueOf(uri));
                return null;
            } else {
                // tag code is stored as query param (e.g. ?tag=My Starred List)
                tagCode = getQueryValue(uri, "tag");
            }
        } else {
            AnalyticsFacade.logExceptionWithDetails("invalidTagUri", null, String.valueOf(uri));
            return null;
        }
        return IndexTables.of(lang, type, tagCode);
    }
    
    /**
     * Reads the language, type and optional code from segments 0, 2 and 3, after any leading
     * "hanping" or "dictroid" segment is dropped. A code is lower-cased, so [cmn, x, type,
     * "MyList"] gives "mylist"; a missing code is allowed except for CORE. Bad input throws rather
     * than returning null, and parseTag's catch turns that into null.
     */
    private static IndexTables parseTagPath(Uri tagUri) {
        if (tagUri == null) throw new NullPointerException("tagUri null");
        List<String> pathSegments = tagUri.getPathSegments();
        if (pathSegments.size() < 3) throw new IllegalArgumentException("invalid tagUri: " + tagUri);
        String uriFirstPathSegment = pathSegments.get(0);
        if ("hanping".equals(uriFirstPathSegment) || "dictroid".equals(uriFirstPathSegment)) {
            pathSegments = new ArrayList<>(pathSegments);
            // ignore leading /hanping or /dictroid in path
            pathSegments.remove(0);
        }
        // pathSegments.get(1) is ignored
        Language lang = Language.fromCode(pathSegments.get(0));
        TagType type = TagType.parse(pathSegments.get(2));
        String tagName;
        if (type == null) throw new IllegalArgumentException("could not read type from tag uri: " + tagUri);
        else if (pathSegments.size() == 3) tagName = null;
        else {
            tagName = pathSegments.get(3);
            // special case: tag codes always use lowercase
            tagName = tagName.toLowerCase(Locale.US);
        }
        if (tagName == null && type == TagType.CORE) {
            throw new IllegalArgumentException("missing code from core tag uri: " + tagUri);
        }
        IndexTables params = IndexTables.of(lang, type, tagName);
        if (params == null) throw new IllegalArgumentException("unable to create tag from uri: " + tagUri);
        return params;
    }

    /**
     * Returns the same Uri object when there is nothing to strip. In that case stripQuery hands
     * back the very String it was given, the identity check detects it, and no reparse happens.
     */
    public static Uri stripQueryUri(Uri uri) {
        if (uri == null) return null;
        String uriString = uri.toString();
        String basicUriString = stripQuery(uriString);
        if (basicUriString == null) return null;
        if (uriString == basicUriString) return uri;
        return Uri.parse(basicUriString);
    }

    /**
     * Cuts at whichever of '?' or '#' comes first, so "a/b?x=1#f" and "a/b#f?x" both become "a/b".
     * A string with neither is returned as the same instance.
     */
    private static String stripQuery(String uri) {
        int i = uri.indexOf("?");
        int j = uri.length();
        int k = (i >= 0) ? i : j;
        i = uri.indexOf("#");
        k = (i >= 0 && i < k) ? i : k;
        return (k < uri.length()) ? uri.substring(0, k) : uri;
    }
}
