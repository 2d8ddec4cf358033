/*
 * Carries the no-space-in-group error; ErrorManager builds it for code 19, and other codes throw
 * IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class NoSpaceInGroupException extends StoragePlatformException {

	public NoSpaceInGroupException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.NoSpaceInGroup.getCode());
	}

}
