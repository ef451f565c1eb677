/*
 * Builds queries that match the phonetic key3 column against a set of patterns and queues them for
 * streaming. buildSearch is the entry point. It produces a direct match on entries.key3 ordered by
 * priority. For input without wildcards, when the index flag is set, it adds a second query that
 * reaches entries through key3_index and keeps those whose description contains "also pr". Each
 * pattern becomes a comparison through DictUtils.toSqlLikeClause, and the comparisons are ORed
 * together.
 */
package app.dictionary;

import android.util.Pair;

import app.dict.DictUtils;
import app.search.WildcardMode;

import com.lannora.dictroid.util.SqliteDatabase;

import java.util.Iterator;
import java.util.Set;

import search.CursorSource;
import search.QueryQueue;

/** SQL queries for the phonetic column (3). */
class Key3Query implements EntryColumns {

    /**
     * GLOB in SQLite is case-sensitive, so only the lowercase text "also pr" matches, anywhere in
     * the description.
     */
    private static final String ALSO_CLAUSE = " AND E.description GLOB '*also pr*'";
    private final boolean hasKey1Index;
    private final String dbName;
    private final int maxLength;
    private final SqliteDatabase database;

    public Key3Query(String dbName, SqliteDatabase database, int maxLen, boolean hasKey1Index) {
        this.dbName = dbName;
        this.database = database;
        this.hasKey1Index = hasKey1Index;
        this.maxLength = maxLen;
    }

    /**
     * Returns null for an empty set. For EXACT_THEN_FREQ with n > 0 characters, the first sort key
     * caps key3 length at n+1, so all longer rows tie there and are ordered by priority. For
     * example, n=4 sorts lengths below 5 by length and puts everything of length 5 or more after
     * them.
     */
    private String buildQuery(Set<String> values, CedictDatabase.SortMode sortMode) {
        if (values.isEmpty()) {
            return null;
        }
        String sql = "SELECT _id,key1,key2,key3,description FROM " + dbName + ".entries"
                + " WHERE";
        Pair<String, Integer> clausePair = keyClause(values);
        if (clausePair == null) {
            return null;
        }
        sql += clausePair.first;
        int numChars = clausePair.second;

        if (CedictDatabase.SortMode.NONE != sortMode) {
            if (CedictDatabase.SortMode.EXACT_THEN_FREQ == sortMode && numChars > 0) {
                sql += " ORDER BY MIN(LENGTH(key3)," + (numChars+1)
                    + ") ASC, priority DESC, LENGTH(key3) ASC";
            } else {
                sql += " ORDER BY priority DESC, LENGTH(key3) ASC";
            }
        }

        return sql;
    }

    /**
     * Returns null when the set is empty or hasKey1Index is false. Otherwise it matches
     * key3_index.item against the patterns, joins each hit back to entries by entry_id, optionally
     * adds ALSO_CLAUSE, and orders the sub-select by priority.
     */
    private String buildAlsoQuery(Set<String> values, boolean alsoPr) {
        if (values.isEmpty() || !hasKey1Index)
            return null;
        Pair<String, Integer> clausePair = buildClause(values, "item");
        if (clausePair == null)
            return null;
        String sql = "SELECT _id,key1,key2,key3,description,priority"
                + " FROM ( SELECT _id,key1,key2,key3,description,priority"
                + " FROM " + dbName + ".key3_index S," + " " + dbName + ".entries E"
                + " WHERE " + clausePair.first;

        sql += " AND S.entry_id = E._id";

        if (alsoPr)
            sql += ALSO_CLAUSE;

        sql += ")" // close the sub-select
                + " ORDER BY priority DESC";

        return sql;
    }

    private static Pair<String, Integer> keyClause(Set<String> keys) {
        return buildClause(keys, "key3");
    }

    /**
     * Joins one comparison per value with OR and pairs the result with the largest
     * WildcardMode.countChars over the values; the starting value of -1 is replaced by any count.
     * Several values are wrapped in parentheses so the OR group stays intact when AND terms
     * follow. For example, {a, b} gives " (key3... OR key3...)". Returns null for an empty set.
     */
    private static Pair<String, Integer> buildClause(Set<String> querySet, String col) {
        int minChars = -1;
        String clause = "";
        for (String query : querySet) {
            if (clause != "")
                clause += " OR";
            clause += " " + col;
            clause += DictUtils.toSqlLikeClause(query);
            minChars = Math.max(minChars, WildcardMode.countChars(query));
        }
        int size = querySet.size();
        if (size == 0)
            return null;
        if (size == 1)
            return Pair.create(clause, minChars);
        return Pair.create(" (" + clause + ")", minChars);
    }

    /**
     * Only the first value from the iterator drives the length guard against the recorded key3
     * maximum and the wildcard check. Both queries are queued as PRIMARY against the same
     * database.
     */
    public QueryQueue buildSearch(Set<String> querySet) {
        if (querySet.isEmpty())
            return QueryQueue.DEFAULT;
        Iterator<String> iterator = querySet.iterator();
        String next = iterator.next();
        if (next.length() > maxLength) {
            return QueryQueue.DEFAULT;
        }

        QueryQueue queries = new QueryQueue();
        String query = buildQuery(querySet, CedictDatabase.SortMode.FREQ);
        if (query != null)
            queries.addQuery(query, CursorSource.Priority.PRIMARY, database);
        if (!WildcardMode.hasWildcard(next)) {
            String alsoQuery = buildAlsoQuery(querySet, true);
            if (alsoQuery != null)
                queries.addQuery(alsoQuery, CursorSource.Priority.PRIMARY, database);
        }
        return queries;
    }

}
