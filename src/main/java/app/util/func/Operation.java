package app.util.func;

import kotlin.Function;

/**
 * Combines an accumulated value with the next element, as in a fold; untyped, so callers cast.
 */
public interface Operation extends Function {
    Object apply(Object accumulated, Object element);
}
