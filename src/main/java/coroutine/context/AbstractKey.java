/*
 * Coroutine-context key that can stand for a subtype of a base key, with a mapper that casts
 * elements to that subtype.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;

import app.util.func.Mapper;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractKey implements Key {

    private final Mapper safeCast;
    private final Key topKey;

    public AbstractKey(Key baseKey, Mapper safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Nested AbstractKeys share the root key. If A is built on base K and B is built on A, B's
        // topKey is K, so B.isSubKeyOf(K) is true but B.isSubKeyOf(A) is false.
        this.topKey = baseKey instanceof AbstractKey ? ((AbstractKey)baseKey).topKey : baseKey;
    }

    public final boolean isSubKeyOf(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || topKey == key;
    }

    public final Element tryCast(Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // A mapper that returns something other than an Element throws ClassCastException here.
        return (Element)safeCast.apply(element);
    }
}
