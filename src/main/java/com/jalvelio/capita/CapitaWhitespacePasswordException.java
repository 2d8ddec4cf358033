/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita;

public class CapitaWhitespacePasswordException extends RuntimeException {
	public CapitaWhitespacePasswordException(String message) {
		super(message);
	}
}
