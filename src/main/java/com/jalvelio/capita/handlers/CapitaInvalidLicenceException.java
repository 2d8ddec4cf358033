/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita.handlers;

public class CapitaInvalidLicenceException extends RuntimeException {
	public CapitaInvalidLicenceException(final String msg) {
		super(msg);
	}
}
