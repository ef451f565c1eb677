/*
 * Untyped three-argument function, marked as a Kotlin Function type.
 */
package app.util.func;

import kotlin.Function;

public interface TriFunction extends Function {
    Object apply(Object a, Object b, Object c);
}
