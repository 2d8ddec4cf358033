/*
 * Checked exception for failures while processing a patch, with or without a cause.
 */
package com.jalvelio.backup.patching;

public class PatchProcessException extends Exception {
	public PatchProcessException(String message) {
		super(message);
	}

	public PatchProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
