/*
 * Carries the invalid parameter error; ErrorManager builds it for code 38, and other codes throw
 * IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class InvalidParameterException extends StoragePlatformException {

	public InvalidParameterException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.InvalidParameter.getCode());
	}

}
