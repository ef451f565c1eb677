package com.lannora.dictroid.util;

/**
 * Interface for objects that can be checked for validity
 */
public interface Validatable {

	/**
	 * @return true if object is valid, false if not
	 */
	public boolean isValid();

	/**
	 * Work checks this between steps; it answers as isValid does.
	 */
	default boolean isCancelled() {
		return isValid();
	}

}
