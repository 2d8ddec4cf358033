/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.jalvelio.security;

public class InvalidSettingKeyException extends Exception {
	public InvalidSettingKeyException(String msg) {
		super(msg);
	}
}
