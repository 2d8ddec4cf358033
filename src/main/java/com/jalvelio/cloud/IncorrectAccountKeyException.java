/*
 * Carries the incorrect account key error; ErrorManager builds it for code 13, and other codes
 * throw IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class IncorrectAccountKeyException extends StoragePlatformException {

	public IncorrectAccountKeyException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.IncorrectAccountKey.getCode());
	}

}
