/*
 * Carries the group-not-found error; ErrorManager builds it for code 9, and other codes make
 * construction throw IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class GroupNotFoundException extends StoragePlatformException {

	public GroupNotFoundException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.GroupNotFound.getCode());
	}

}
