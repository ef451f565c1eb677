/*
 * Builds the SQL for reading rows of an attached dictionary's entries table and creates the three
 * query helpers used for key, phonetic and description lookups. The constructor attaches the
 * description index, checks whether key1_index exists, and reads column length limits from
 * DictInfo. It then gives the KeyQuery a reference to the DescriptionQuery. The remaining methods
 * only return SQL text, or SQL plus bind arguments, for callers to run. Each row query selects the
 * same five columns _id, key1, key2, key3 and description, so one row parser can read all of them.
 */
package app.dictionary;

import android.util.Pair;

import app.analytics.AnalyticsFacade;
import app.dict.CursorEntryFactory;

import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;

import dict.info.DictInfo;

public class CedictDatabase implements EntryColumns {

    /**
     * Ordering choices for Key3Query.buildQuery. EXACT_THEN_FREQ puts short key3 matches first and
     * then orders by priority. FREQ orders by priority and then by key3 length. NONE adds no ORDER
     * BY.
     */
    enum SortMode {
        EXACT_THEN_FREQ, FREQ, NONE
    }

    public static final String MIDDOT = "\u00b7";
    public static final String MIDDOT_JA = "\u30fb";

    /**
     * key1 value as it is stored for one entry, followed by the traditional, simplified and pinyin
     * keys that CedictSearch.readEntry substitutes whenever key1 equals it.
     */
    public static final String MEI_GUO_51_TRAD = "\u7f8e\u570b\uff15\uff11\u5340";
    public static final String MEI_GUO_51_TRAD_KANJI = "\u7f8e\u570b\u4e94\u5341\u4e00\u5340";
    public static final String MEI_GUO_51_SIMP = "\u7f8e\u56fd\u4e94\u5341\u4e00\u533a";
    public static final String MEI_GUO_51_PINYIN = "Mei3 guo2 wu3 shi2" + " yi1 qu1";

    /**
     * The three query helpers are package-visible so that CedictSearch can call them directly.
     */
    final KeyQuery keyQuery;
    final Key3Query key3Query;
    final DescriptionQuery descriptionQuery;
    private final String dbName;
    /**
     * When false, KeyQuery and Key3Query leave out every query that reads an index table.
     */
    private final boolean hasKey1Index;

    public CedictDatabase(SqliteDatabase db, String dbName, DictInfo info, CursorEntryFactory keyFormatter) {
        this.dbName = dbName;
        db.attachDatabase(dbName, "description_index", true);
        hasKey1Index = db.tableExists(dbName, "key1_index", false);
        if (!hasKey1Index)
            AnalyticsFacade.logLegacyEvent("cccedictKey1IndexTableNotExists");

        // Limits are read per table and column. KeyQuery keeps the larger of the key1 and key2
        // limits as maxKeyLength, which both prefixQuery and KeyQuery.query use to truncate input.
        int key1Len = info.getMaxLength("entries", "key1", 19);
        int key2Len = info.getMaxLength("entries", "key2", 19);
        keyQuery = new KeyQuery(dbName, db, key1Len, key2Len, hasKey1Index, keyFormatter);
        int key3Len = info.getMaxLength("entries", "key3", 91);
        this.key3Query = new Key3Query(dbName, db, key3Len, hasKey1Index);
        int descMaxLen = info.getMaxLength("description_index", "item", 100);
        this.descriptionQuery = new DescriptionQuery(dbName, db, descMaxLen);
        // KeyQuery exposes descriptionQuery as a public field that is set only here, after its
        // construction, so the field is null until this line runs.
        this.keyQuery.descriptionQuery = this.descriptionQuery;
    }

    /**
     * With earliest true no ORDER BY is added and the first row SQLite returns is used. With
     * earliest false the row with the largest _id is returned. The query takes no bind arguments.
     */
    String latestEntryQuery(boolean earliest) {
        String query = "SELECT _id,key1,key2,key3,description FROM " + dbName + ".entries";
        if (!earliest)
            query += " ORDER BY _id DESC";
        query += " LIMIT 1";
        return query;
    }

    /**
     * The id is not written into the SQL. The caller must bind it as the single ? argument, as
     * QueryRunner.queryById does.
     */
    String entryByIdQuery(long id) {
        String query = "SELECT _id,key1,key2,key3,description FROM " + dbName + ".entries";
        query += " WHERE _id=?";
        query += " LIMIT 1";
        return query;
    }

    /**
     * For previous, the filter _id < ? with descending order picks the largest smaller id, so id
     * 10 gives the row with the greatest _id below 10. Otherwise only _id > ? with LIMIT 1 is
     * applied. The caller binds the id.
     */
    String adjacentEntryQuery(long id, boolean previous) {
        String query = "SELECT _id,key1,key2,key3,description FROM " + dbName + ".entries";
        query += " WHERE _id" + (previous ? "<" : ">") + "?";
        if (previous)
            query += " ORDER BY _id DESC";
        query += " LIMIT 1";
        return query;
    }

	/**
	 * Builds an exact-match query over the key columns. Both the WHERE body and its bind arguments
	 * come from SqlUtil.buildKeyQuery. When dbName is null the table name is left unqualified.
	 */
	Pair<String, String[]> searchQuery(String hanziTrad,
                                               String hanziSimp, String hanzi) {
		if (hanzi != null)
			SqlUtil.escapeSql(hanzi.trim());
		String sql = "SELECT _id,key1,key2,key3,description" + " FROM "
				+ (dbName == null ? "" : (dbName + ".")) + "entries";

		sql += " WHERE ";

		Pair<String, String[]> key12Sql = SqlUtil.buildKeyQuery(
				hanziTrad, hanziSimp, hanzi);
		return Pair.create(sql + key12Sql.first, key12Sql.second);
	}

	/**
	 * Serves the inverse-prefix lookups. The traditional form is preferred for the length check,
	 * with the simplified form used when it is null. An empty word throws, and a word of one code
	 * point falls back to searchQuery.
	 */
	Pair<String,String[]> prefixQuery(String hanziTrad,
                                              String hanziSimp, String hanzi) {
        String hanziTmp = hanziTrad != null ? hanziTrad : hanziSimp;
        int hanziLen = TextHelper.codePointCount(hanziTmp);
        if (hanziLen == 0) {
            throw new IllegalArgumentException("hanzi is empty string");
        } else if (hanziLen == 1) {
            return searchQuery(hanziTrad, hanziSimp, hanzi);
        }
        int maxKeyLen = keyQuery.maxKeyLength;
        int len = hanziTmp.length();
        // Over-long input has both forms cut to maxKeyLength code points. For example, with
        // maxKeyLength 19 a 25-character word keeps its first 19.
        if (len > maxKeyLen) {
            if (hanziTrad != null)
                hanziTrad = TextHelper.substringByCodePoints(hanziTrad, 0, maxKeyLen);
            if (hanziSimp != null)
                hanziSimp = TextHelper.substringByCodePoints(hanziSimp, 0, maxKeyLen);
        }
        String sql = "SELECT _id,key1"
                + ",key2,key3,description"
                + " FROM " + dbName + ".entries WHERE ";

        Pair<String, String[]> key12Sql = SqlUtil.buildPrefixQuery(
                hanziTrad, hanziSimp, hanzi, "priority");

        return Pair.create(sql + key12Sql.first, key12Sql.second);
    }

    /**
     * Returns a LEFT OUTER JOIN fragment that links rows of the table aliased V to entries under
     * cedictTblAlias by simplified form. When hasVocabTable is true it also requires traditional
     * form to match key1 and the phoneticCol column to match key3. A non-null extraJoinClause is
     * ANDed onto the end.
     */
    String joinClause(String cedictTblAlias, String phoneticCol,
                             String extraJoinClause, boolean hasVocabTable) {
        String joinClause = "LEFT OUTER JOIN " + dbName + ".entries "
                + cedictTblAlias
                + " ON"
                // "V" is vocabulary table (vocabulary list)
                + " V.vocab_simp=" + cedictTblAlias + ".key2";

        if (hasVocabTable) {
            joinClause += " AND"
                    + " V.vocab_trad="
                    + cedictTblAlias + ".key1"
                    + " AND"
                    + " V." + phoneticCol + "="
                    + cedictTblAlias + ".key3";
        }
        if (extraJoinClause != null)
            joinClause += " AND " + extraJoinClause;

        return joinClause;
    }

}
