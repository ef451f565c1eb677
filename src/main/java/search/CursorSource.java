/*
 * Base for sources that run a query and return a pair from runQuery, tagged with a mutable
 * priority. Priority order follows enum declaration order.
 */
package search;

import android.os.CancellationSignal;
import android.util.Pair;

import com.lannora.dictroid.util.Validatable;

public abstract class CursorSource {

    public Priority priority;

    public CursorSource(Priority priority) {
    	this.priority = priority;
    }
    
    public abstract Pair runQuery(int maxResults, Validatable querycancellable, CancellationSignal keyCS);
    
    public String toString() {
    	return getClass().getSimpleName() + ": " + priority.toString();
    }
    
    public static enum Priority {

        PRIMARY, SECONDARY, TERTIARY;

        public boolean precedes(Priority otherQuery) {
			// True only when strictly earlier: PRIMARY precedes SECONDARY and TERTIARY, but no
			// priority precedes itself.
			return this.compareTo(otherQuery) < 0;
		}
	
    }
	
}
