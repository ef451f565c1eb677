/*
 * Base coroutine-context element that stores one non-null key. The fold, get, plus and minusKey
 * methods delegate to Kotlin's default Element implementations, so a subclass only has to provide
 * its key.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractElement implements Element {

    private final Key key;

    public AbstractElement(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public Element get(Key key) {
        // Returns this element when the key matches its own key, and null otherwise.
        return Element.DefaultImpls.get(this, key);
    }

    @Override
    public Key getKey() {
        return key;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // Yields the empty context when the key matches this element's key, and this element
        // otherwise.
        return Element.DefaultImpls.minusKey(this, key);
    }
}
