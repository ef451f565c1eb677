/*
 * Collects cursor sources while tracking a current priority that only moves toward later
 * priorities.
 */
package search;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SqliteDatabase;

import java.util.LinkedList;

import search.CursorSource.Priority;

public class QueryQueue {

    public Priority currentPriority = Priority.PRIMARY;
    public final LinkedList<CursorSource> items;
    
    public QueryQueue() {
        this(new LinkedList());
    }
    
    public void addQuery(String query, Priority priority, SqliteDatabase db) {
        enqueue(new PagedQuery(query, priority, db));
    }
    
    public boolean enqueue(CursorSource cs) {
        // A source earlier than the current priority is lowered to it, and a later one raises the
        // current priority. For example, with current SECONDARY, an enqueued PRIMARY source
        // becomes SECONDARY, and an enqueued TERTIARY moves current to TERTIARY.
        if (cs.priority.precedes(currentPriority)) {
            cs.priority = currentPriority;
        } else if (currentPriority.precedes(cs.priority)) {
            currentPriority = cs.priority;
        }
        items.add(cs);
        // Always reports success.
        return true;
    }
    
    private QueryQueue(LinkedList list) {
        items = list;
    }

    public static final QueryQueue DEFAULT = createShared();
    
	private static QueryQueue createShared() {
        return new QueryQueue(AppUtils.getEmptyLockedList());
	}
    
}
