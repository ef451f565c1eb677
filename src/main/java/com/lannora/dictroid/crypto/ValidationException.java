/*
 * Checked exception, carrying an optional message; callers must catch or declare it.
 */
package com.lannora.dictroid.crypto;

public class ValidationException extends Exception {
	public ValidationException() {
		super();
	}

	public ValidationException(String message) {
		super(message);
	}
}
