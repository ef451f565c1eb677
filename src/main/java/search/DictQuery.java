/*
 * Dictionary search query defined by a language, a search type, one or more key strings and,
 * optionally, a dictionary URI. Both constructors reject a null type and null or empty keys. The
 * URI constructor also derives the language from the URI and fails when none can be read. equals
 * compares all four fields, and toUri hands type, URI and keys to the language's store to build
 * the query URI.
 */
package search;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.util.Arrays;

/**
 * dictionary search query
 */
public class DictQuery extends BaseQuery {

    private final Language langCode;
    private final Uri dictUri;
    private final SearchType type;
    private final String[] keys;
    
    public static enum SearchType {
        DEFAULT, INVERSE_PREFIX, INVERSE_PREFIX_DEEP
    }

    /**
     * Language-only query, so dictUri stays null. Checks run in order, so a null language is
     * reported before a null type.
     */
    public DictQuery(Language domainLangCode, SearchType st, String... keys) {
        if (domainLangCode == null) {
            throw new NullPointerException("domainLangCode null");
        } else if (st == null) {
            throw new NullPointerException("type is null");
        } else if (keys == null) {
            throw new NullPointerException("keys is null");
        } else if (keys.length == 0) {
            throw new IllegalArgumentException("keys is empty");
        }
        this.langCode = domainLangCode;
        this.dictUri = null;
        this.type = st;
        // The caller's varargs array is kept as is, and getKeys returns that same array, so
        // changing its elements changes equality and hash.
        this.keys = keys;
    }
    
    public DictQuery(Uri dictUri, SearchType st, String... keys) {
        if (dictUri == null) {
            throw new NullPointerException("dictUri null");
        }
        // The URI is checked for null first, then for a readable language, then type and keys are
        // checked.
        final Language lang = Language.fromUri(dictUri);
        if (lang == null) {
            throw new IllegalArgumentException(
                    "Unable to read lang code from uri: " + dictUri);
        } else if (st == null) {
            throw new NullPointerException("type is null");
        } else if (keys == null) {
            throw new NullPointerException("keys is null");
        } else if (keys.length == 0) {
            throw new IllegalArgumentException("keys is empty");
        }
        this.langCode = lang;
        this.dictUri = dictUri;
        this.type = st;
        this.keys = keys;
    }

    @Override
    public Language getLangCode() {
        return langCode;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DictQuery)) {
            return false;
        }
        DictQuery otherQuery = (DictQuery) o;
        if (!AppUtils.equalsNullSafe(langCode, otherQuery.langCode)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(type, otherQuery.type)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(dictUri, otherQuery.dictUri)) {
            return false;
        }
        // Keys match only with equal length and pairwise equal elements in the same order, so
        // {"a","b"} differs from {"b","a"}.
        if (keys.length != otherQuery.keys.length) {
            return false;
        }
        for (int i = 0; i < keys.length; i++) {
            if (!AppUtils.equalsNullSafe(keys[i], otherQuery.keys[i])) {
                return false;
            }
        }

        return true;
    }

    public String[] getKeys() {
        return keys;
    }

    public SearchType getType() {
        return type;
    }

    public Uri toUri(Context ctx) {
        return langCode.getStore().buildDictQueryUri(type, dictUri, keys);
    }

    public int hashCode() {
        // Starts from the base seed 17 and folds in each non-null key, then type and URI, each
        // with multiplier 37. For example, a single key "a" gives 17*37+97 = 726 before type is
        // mixed in. Language is left out, so queries that differ only by language share a hash but
        // are still unequal.
        int result = super.hashCode();
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            result = 37 * result + key.hashCode();
        }
        if (type != null) {
            result = 37 * result + type.hashCode();
        }
        if (dictUri != null) {
            result = 37 * result + dictUri.hashCode();
        }
        return result;
    }
    
    public String toString() {
        // Formats as DictQuery:[k1, k2]:language:type, with :uri added when a URI is set.
        String result = getClass().getSimpleName() + ":" + Arrays.toString(keys);
        result += ":" + langCode;
        if (type != null) {
            result += ":" + type;
        }
        if (dictUri != null) {
            result += ":" + dictUri;
        }
        return result;
    }

}
