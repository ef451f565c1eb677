package app.util.func;

import rememberQuery.Base;

/**
 * Takes three untyped arguments and returns an untyped result that callers cast.
 */
public interface TriFunction extends Base {
    Object apply(Object a, Object b, Object c);
}
