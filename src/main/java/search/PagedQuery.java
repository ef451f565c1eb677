/*
 * Pages through a SQL query by appending LIMIT and OFFSET, and moves its offset forward after each
 * full page. runQuery is synchronized, so callers sharing one instance read and advance the offset
 * one page at a time.
 */
package search;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.Validatable;

import search.CursorSource.Priority;

public class PagedQuery extends CursorSource {
    
    public final String baseQuery;
    private int offset = 0;
    private final SqliteDatabase database;
    
    public PagedQuery(String baseQuery, Priority priority, SqliteDatabase database) {
        super(priority);
        this.baseQuery = baseQuery;
        this.database = database;
    }
    
    /**
     * For example, ("SELECT x", 20, 0) gives "SELECT x LIMIT 20", and offset 40 gives "SELECT x
     * LIMIT 20 OFFSET 40".
     */
    public static String withLimitOffset(String baseQuery, int limit, int offset) {
        String result = baseQuery + " LIMIT " + limit;
        if (offset > 0) {
            result += " OFFSET " + offset;
        }
        return result;
    }
    
    public synchronized Pair runQuery(int pageSize, Validatable querycancellable, CancellationSignal cs) {
        String pagedQuery = withLimitOffset(baseQuery, pageSize, offset);
        System.currentTimeMillis();
        Cursor results = database.rawQueryCancellable(pagedQuery, null, cs);
        final int resultCount = results.getCount();
        if (querycancellable.isValid()) {
            results.close();
        	return null;
        }
        // a full page means more results may follow
        if (resultCount >= pageSize) {
            // A short page leaves offset unchanged, so a repeated call re-reads from the same
            // position.
            offset += resultCount;
        }
        // The pair holds the open cursor and whether the page was full, which signals that another
        // page may exist.
        return Pair.create(results, resultCount >= pageSize);
    }
    
    public String toString() {
        return super.toString() + ":" + baseQuery;
    }
    
}
