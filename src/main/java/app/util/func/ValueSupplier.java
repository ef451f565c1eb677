/*
 * Supplies an untyped value on demand, marked as a Kotlin Function.
 */
package app.util.func;

import kotlin.Function;

public interface ValueSupplier extends Function {
    Object get();
}
