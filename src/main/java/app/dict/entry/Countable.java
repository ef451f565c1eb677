package app.dict.entry;

import android.util.Pair;

/**
 * An item that carries a count
 */
public interface Countable extends Item {
    /**
     * An item with an integer count and a raw count-info pair.
     */
    int getCount();

    Pair getCountInfo();

    /**
     * Identifies the promotion that the count info shows, for logging.
     */
    int getPromoId();
}
