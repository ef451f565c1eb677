/*
 * Builds the SQL that matches input against the traditional and simplified key columns. The result
 * is either a QueryQueue for streaming or a cursor that is scanned directly. buildSelect queues a
 * pattern match on key1 or key2, and when fuzzy is set and the index tables exist it adds lookups
 * through key1_index and key2_index. query and scanKeyMatches run an exact-or-prefix match built
 * by SqlUtil on input truncated to maxKeyLength code points. Each row is converted with the
 * CursorEntryFactory before being appended.
 */
package app.dictionary;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import app.dict.CursorEntryFactory;
import app.dict.DictUtils;
import app.search.WildcardMode;
import app.stream.EntryAppendable;

import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;

import app.dict.entry.ListItem;

import search.CursorSource;
import search.QueryQueue;

/** SQL queries for the key columns (1 and 2). */
class KeyQuery implements EntryColumns {

    /** Maximum number of characters that can be looked up at once */
    final int maxKeyLength;
    private final boolean hasKey1Index;
    private final CursorEntryFactory keyFormatter;
    final SqliteDatabase database;
    private final String dbName;
    /**
     * Set by CedictDatabase right after construction; this class never reads it.
     */
    public DescriptionQuery descriptionQuery;

    KeyQuery(String dbName, final SqliteDatabase database, int maxKey1Len,
                    int maxKey2Len, boolean hasKey1Index,
                    CursorEntryFactory keyFormatter) {
        this.dbName = dbName;
        this.database = database;
        // The larger of the two column limits, so input is truncated only when it exceeds both.
        // For example, limits of 19 and 17 give 19.
        this.maxKeyLength = Math.max(maxKey1Len, maxKey2Len);
        this.hasKey1Index = hasKey1Index;
        this.keyFormatter = keyFormatter;
    }

    /**
     * Matches key1 or key2 with the same comparison from DictUtils.toSqlLikeClause, highest
     * priority first.
     */
    private String buildKey1Query(String lowerQuery) {
        String likeClause = DictUtils.toSqlLikeClause(lowerQuery);
        String where = " key1" + likeClause + " OR key2" + likeClause;
        String sql = "SELECT _id,key1,key2,key3,description,priority FROM " + dbName + ".entries";
        sql += " WHERE" + where;
        sql += " ORDER BY priority DESC";
        return sql;
    }

    /**
     * Compares the index table's item column with GLOB when the input contains a wildcard, and
     * with equality otherwise. Each hit is joined to its entry by entry_id.
     */
    private String buildIndexQuery(String indexTable, String lowerQuery) {
        // the value is embedded in a string literal, so quotes are doubled
        String quotedQuery = lowerQuery == null ? null : lowerQuery.replace("'", "''");
        String itemWhere = WildcardMode.hasWildcard(lowerQuery) ?
                " S.item GLOB '" + quotedQuery + "'" :
                " S.item='" + quotedQuery + "'";
        String where = itemWhere +
                " AND S.entry_id = _id";
        String sql = "SELECT _id,key1,key2,key3,description,priority FROM " + dbName + "." +
                indexTable + " S, " + dbName + ".entries";
        sql += " WHERE" + where;
        sql += " ORDER BY priority DESC";
        return sql;
    }

    /**
     * Runs query with key1Only null and appends each row through keyFormatter. Rows arrive longest
     * key1 first, so the first row sets minLen. Unless exhaustive is set, the first shorter key1
     * ends the scan with true before it is appended. For example, key lengths 3, 3, 2 append the
     * two length-3 rows and then stop. Returns false when the appendable refuses an item.
     */
    boolean scanKeyMatches(String key, boolean exhaustive, SqliteDatabase db, EntryAppendable app) {
        Cursor cursor = query(key, null, db);
        final int keyIdx = cursor.getColumnIndex("key1");
        int minLen = -1;
        try {
            while (cursor.moveToNext()) {
                int curLen = TextHelper.codePointCount(cursor.getString(keyIdx));
                if (minLen < 0)
                    minLen = curLen;
                else if (!exhaustive && curLen < minLen) {
                    return true;
                }
                if (!app.append((ListItem) keyFormatter.create(cursor)))
                    return false;
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    /**
     * With key1Only null, exact-or-prefix selects on key1 and on key2 are combined by UNION, which
     * also drops duplicate rows. True or false restricts the match to key1 or to key2. Every
     * variant sorts by longest key1 first, then priority, then longer description.
     */
    private Pair<String, String[]> buildKeyQuery(String key, Boolean key1Only) {
        String sql;
        String[] selParams;
        if (key1Only == null) {
            String selectBase = "SELECT * FROM " + dbName + ".entries";
            Pair<String, String[]> key1Sql = SqlUtil.buildExactOrPrefixQuery(key, "key1");
            Pair<String, String[]> key2Sql = SqlUtil.buildExactOrPrefixQuery(key, "key2");
            sql = "SELECT "
                    + "_id,"
                    + "key1,key2"
                    + ",key3,description"
                    + " FROM ("
                    + selectBase + " WHERE " + key1Sql.first
                    + " UNION "
                    + selectBase + " WHERE " + key2Sql.first
                    + ")" // end union
            ;
            selParams = key1Sql.second;
        } else {
            String selectBase = "SELECT "
                    + "_id,"
                    + "key1,key2"
                    + ",key3,description"
                    + " FROM " + dbName + ".entries WHERE ";
            String key1OrKey2 = key1Only ? "key1" : "key2";
            Pair<String, String[]> key1Sql = SqlUtil.buildExactOrPrefixQuery(key, key1OrKey2);
            sql = selectBase + key1Sql.first;
            selParams = key1Sql.second;
        }
        sql += " ORDER BY LENGTH(key1) DESC,priority DESC, " +
                "LENGTH(description) DESC";
        return Pair.create(sql, selParams);
    }

    /**
     * The plain key match is always queued first. The two index lookups follow only when fuzzy is
     * set and hasKey1Index is true, and all of them use priorityOverride.
     */
    QueryQueue buildSelect(String query, boolean fuzzy,
                                  CursorSource.Priority priorityOverride) {
        QueryQueue queries = new QueryQueue();
        queries.addQuery(buildKey1Query(query), priorityOverride, database);
        if (fuzzy && hasKey1Index) {
            queries.addQuery(buildIndexQuery("key1_index", query), priorityOverride, database);
            queries.addQuery(buildIndexQuery("key2_index", query), priorityOverride, database);
        }
        return queries;
    }

    /**
     * Runs the key query, truncated to the maximum key length. A null
     * key1Only matches either key 1 or key 2.
     */
    Cursor query(String query, Boolean key1Only, SqliteDatabase db) {
        // Null or empty input returns the shared EMPTY_CURSOR without touching the database.
        if (TextUtils.isEmpty(query))
            return EntryColumns.EMPTY_CURSOR;

        // Counting and cutting by code points keeps surrogate pairs whole. For example, with
        // maxKeyLength 19, a 30-character input keeps its first 19 code points.
        if (TextHelper.codePointCount(query) > maxKeyLength)
            query = TextHelper.substringByCodePoints(query, 0, maxKeyLength);

        Pair<String, String[]> sqlPair = buildKeyQuery(query, key1Only);
        return db.rawQuery(sqlPair.first, sqlPair.second);
    }

}
