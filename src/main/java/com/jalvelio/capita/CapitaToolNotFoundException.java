/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita;

public class CapitaToolNotFoundException extends RuntimeException {
	public CapitaToolNotFoundException(String message) {
		super(message);
	}
}
