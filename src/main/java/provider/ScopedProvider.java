package provider;

import javax.inject.Provider;

/** A {@link Provider} that caches the first instance returned by its delegate.
 * For example:
 * <pre>{@code
 * Provider scopedFooProvider = ScopedProvider.of(fooProvider);
 * }</pre>
 */
public final class ScopedProvider implements Provider {

	/**
	 * Sentinel that no delegate can return, so even a null result is cached and the delegate is
	 * not called again.
	 */
	private static final Object UNINITIALIZED = new Object();

	/** Wraps the given {@code provider}, unless it already is a scoped provider. */
	public static Provider of(final Provider provider) {
		Preconditions.checkNotNull(provider);
		if (provider instanceof ScopedProvider) {
			return provider;
		}
		return new ScopedProvider(provider);
	}

	/**
	 * Volatile so the unlocked read in get() sees a fully published instance.
	 */
	private volatile Object instance = UNINITIALIZED;

	private volatile Provider provider;

	private ScopedProvider(final Provider provider) {
		this.provider = provider;
	}

	/**
	 * Fails if a recursive call already stored an instance that differs
	 * from the one just created.
	 */
	private static Object checkRecursion(final Object current, final Object created) {
		if (current != UNINITIALIZED && current != created) {
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + current + " & " + created + ". This is likely due "
					+ "to a circular dependency.");
		}
		return created;
	}

	@Override
	public Object get() {
		// double-check idiom
		Object object = this.instance;
		// Fast path without the lock once an instance is cached.
		if (object == UNINITIALIZED) {
			synchronized (this) {
				object = this.instance;
				if (object == UNINITIALIZED) {
					object = this.provider.get();
					// The delegate can re-enter get() on this thread and store its own result. The
					// same object is accepted, but a different one throws.
					this.instance = checkRecursion(this.instance, object);

					// the delegate is no longer needed once the instance is cached
					this.provider = null;
				}
			}
		}
		return object;
	}
}
