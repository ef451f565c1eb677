/*
 * Supplies the Random held by its own RandomStorage: current() reads storage.get() on each call,
 * throws if that is null, and casts the result to Random.
 */
package random.provider;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class ThreadLocalRandomProvider extends RandomProvider {

    private final RandomStorage storage;

    @Override // random.provider.RandomProvider
    public Random current() {
        Object scope = this.storage.get();
        Intrinsics.checkNotNullExpressionValue(scope, "implStorage.get()");
        return (Random) scope;
    }

    public ThreadLocalRandomProvider() {
        this.storage = new RandomStorage();
    }
}
