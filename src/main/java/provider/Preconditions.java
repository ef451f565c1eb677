package provider;

/** Argument checks for the providers and the factories that use them. */
public final class Preconditions {

	private Preconditions() {
	}

	/** Returns the reference, or throws a NullPointerException when it is null. */
	public static <T> T checkNotNull(final T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
