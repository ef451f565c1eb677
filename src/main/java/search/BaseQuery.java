/*
 * Base for language-bound queries, holding ready and locked flags that both start false.
 * switchLangCode never converts a query. It accepts only the query's own language and throws
 * IllegalStateException for any other.
 */
package search;

import com.lannora.dictroid.util.Language;

public abstract class BaseQuery {

	protected BaseQuery() {
	}
	
    private boolean ready = false;
    private boolean locked = false;
    
    public boolean isReady() {
        return ready;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public BaseQuery switchLangCode(Language langCode) {
        // Compared by reference, so only the identical Language object counts as compatible.
        if (langCode == getLangCode()) {
            return this;
        } else {
            throw new IllegalStateException(
                    "Tried to switch lang code to incompatible value: "
                            + langCode);
        }
    }

    public abstract Language getLangCode();
    
    /**
     * @param locked
     *            whether this query has been locked from editing
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int hashCode() {
        // Constant seed that DictQuery and Tag start from before mixing in their own fields with
        // multiplier 37.
        return 17;
    }

}
