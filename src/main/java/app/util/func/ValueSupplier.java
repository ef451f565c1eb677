package app.util.func;

import rememberQuery.Base;

/**
 * Supplies a value on demand; the result is an untyped Object that callers cast.
 */
public interface ValueSupplier extends Base {
    Object get();
}
