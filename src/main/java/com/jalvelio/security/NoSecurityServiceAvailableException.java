/*
 * Unchecked wrapper thrown when the JCE security service cannot be constructed.
 */
package com.jalvelio.security;

public class NoSecurityServiceAvailableException extends RuntimeException {

	public NoSecurityServiceAvailableException(Throwable cause) {
		super(cause);
	}
}
