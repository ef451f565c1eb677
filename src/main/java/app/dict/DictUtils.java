/*
 * Static helpers for building SQL comparison fragments and for resolving a session's directory or
 * an entry's dictionary URI, with null inputs giving null.
 */
package app.dict;

import android.net.Uri;

import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.search.WildcardMode;

import com.lannora.dictroid.util.SqlUtil;

import java.io.File;

public abstract class DictUtils {

    /**
     * Returns a fragment that starts with a space, ready to append after a column name. Null gives
     * " IS NULL". A value containing wildcards gives a GLOB against its single-char pattern, and
     * any other value gives " = " and the escaped value in quotes.
     */
    public static String toSqlLikeClause(String charInput) {
        String clause;
        if (charInput == null) {
            clause = " IS NULL";
        } else if (WildcardMode.hasWildcard(charInput)) {
            clause = " GLOB '" + SqlUtil.escapeSql(WildcardMode.toSingleCharPattern(charInput)) + "'";
        } else {
            clause = " = '" + SqlUtil.escapeSql(charInput) + "'";
        }
        return clause;
    }

    /**
     * Utility helper to get the dir
     */
    public static File getDictDir(DictSession dictionary) {
        return dictionary == null ? null : dictionary.getInfo().getFile();
    }

    /**
     * Only a DictionaryEntry can be traced back to its dictionary; every other Entry gives null.
     */
    public static Uri getUri(Entry entry) {
        if (entry == null) {
            return null;
        } else if (entry instanceof DictionaryEntry) {
            return ((DictionaryEntry) entry).getDictionary().getInfo().getUri();
        } else {
            return null;
        }
    }
}
