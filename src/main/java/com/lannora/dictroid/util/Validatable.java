package com.lannora.dictroid.util;

/**
 * Interface for objects that can be checked for validity
 */
public interface Validatable {

	/**
	 * @return true if the work this guards has been cancelled or aborted, false if it may go on
	 */
	public boolean isValid();

	/**
	 * Work checks this between steps; it answers as isValid does.
	 */
	default boolean isCancelled() {
		return isValid();
	}

}
