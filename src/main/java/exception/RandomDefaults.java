package exception;

import random.provider.RandomFacade;
import random.provider.ThreadLocalRandomProvider;

/**
 * Chooses the source that RandomFacade forwards its numbers to.
 */
public final class RandomDefaults {
	public static final Companion Companion = new Companion();

	private RandomDefaults() {
	}

	public static final class Companion {
		private Companion() {
		}

		/** Each thread draws from its own java.util.Random. */
		public RandomFacade create() {
			return new ThreadLocalRandomProvider();
		}
	}
}
