/*
 * Carries the incorrect group key error; ErrorManager builds it for code 10, and other codes throw
 * IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class IncorrectGroupKeyException extends StoragePlatformException {

	public IncorrectGroupKeyException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.IncorrectGroupKey.getCode());
	}

}
