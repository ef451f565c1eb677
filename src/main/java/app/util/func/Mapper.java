package app.util.func;

import kotlin.Function;

/**
 * An interface mapping one value to another.
 */
public interface Mapper extends Function {
    /**
     * The result is an untyped Object, so callers must cast it to the type they expect.
     */
    Object apply(Object from);
}
