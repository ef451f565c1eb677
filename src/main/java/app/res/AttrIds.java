package app.res;

/**
 * Holds an attribute resource id.
 */
public abstract class AttrIds {

    /**
     * A compile-time constant, so dependent classes must be rebuilt after a change.
     */
    public static final int ATTR_ID = 0x7f04036f;
}
