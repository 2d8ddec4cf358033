/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita;

public class CapitaDuplicateServerNameException extends RuntimeException {
	public CapitaDuplicateServerNameException(final String message) {
		super(message);
	}
}
