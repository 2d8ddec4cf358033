/*
 * Thrown when a native cipher call returns -1; the message is fixed.
 */
package com.jalvelio.security.openssl;

public class CipherIntegrityException extends Exception {
	public CipherIntegrityException() {
		super("cipher error");
	}
}
