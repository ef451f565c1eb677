package app.util.func;

import rememberQuery.Base;

/**
 * An interface mapping one value to another.
 */
public interface Mapper extends Base {
    /**
     * The result is an untyped Object, so callers must cast it to the type they expect.
     */
    Object apply(Object from);
}
