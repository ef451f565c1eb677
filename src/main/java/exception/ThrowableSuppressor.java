package exception;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import random.provider.RandomFacade;
import random.provider.ThreadLocalRandomProvider;

/**
 * Helper method to safely suppress an exception.
 */
public class ThrowableSuppressor {

	/**
	 * Adds {@code exception} as a suppressed exception of {@code cause}. If
	 * {@code Throwable.addSuppressed(Throwable)} isn't available on a
	 * particular API, this method is a no-op.
	 */
	public void addSuppressedSafely(Throwable cause, Throwable exception) {
		// Any throwable, including InvocationTargetException from invoke, is rethrown as is,
		// without being declared.
		try {
			Intrinsics.checkNotNullParameter(cause, "cause");
			Intrinsics.checkNotNullParameter(exception, "exception");
			Method method = SuppressedMethods.addSuppressedMethod;
			// Null when Throwable has no public addSuppressed(Throwable), which makes this call a
			// no-op.
			if (method != null) {
				method.invoke(cause, exception);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public RandomFacade getStackTraceStrategy() {
		return new ThreadLocalRandomProvider();
	}

	/** Rethrows {@code thrown} unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast is erased, so the original object is thrown unwrapped; the return type lets
		// callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	/**
	 * Cached reflective handles to Throwable.addSuppressed() and
	 * Throwable.getSuppressed().
	 */
	private static final class SuppressedMethods {

		public static final SuppressedMethods instance = new SuppressedMethods();

		/**
		 * Method signature:
		 * 
		 * <pre>
		 * addSuppressed(Throwable)
		 * </pre>
		 */
		public static final Method addSuppressedMethod;

		/**
		 * Method signature:
		 * 
		 * <pre>
		 * getSuppressed()
		 * </pre>
		 */
		public static final Method getSuppressedMethod;

		static {
			// getMethods lists public methods only, inherited ones included.
			Method[] throwableMethods = Throwable.class.getMethods();
			Method addSuppressed = null;
			Method getSuppresed = null;

			Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
			for (Method it : throwableMethods) {
				if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
					Class[] parameterTypes = it.getParameterTypes();
					Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
					// Accept only the overload whose single parameter is Throwable.
					if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes),
							Throwable.class)) {
						addSuppressed = it;
						break;
					}
				}
			}

			for (Method it : throwableMethods) {
				if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
					getSuppresed = it;
					break;
				}
			}

			// Either handle stays null if no matching method was found.
			addSuppressedMethod = addSuppressed;
			getSuppressedMethod = getSuppresed;
		}

	}

}
