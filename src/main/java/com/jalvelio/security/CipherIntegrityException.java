/*
 * Checked exception with the fixed message "cipher error" that the cipher I/O exceptions wrap as
 * their cause.
 */
package com.jalvelio.security;

public class CipherIntegrityException extends Exception {

	public CipherIntegrityException() {
		super("cipher error");
	}
}
