/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita.handlers;

public class CapitaInvalidModelException extends RuntimeException {
	public CapitaInvalidModelException(final String msg) {
		super(msg);
	}
}
