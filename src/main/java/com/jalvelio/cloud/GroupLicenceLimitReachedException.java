/*
 * Carries the group licence limit error; ErrorManager builds it for code 2, and construction
 * throws IllegalArgumentException unless code matches
 * StoragePlatformError.GroupLicenceLimitReached.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class GroupLicenceLimitReachedException extends StoragePlatformException {

	public GroupLicenceLimitReachedException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.GroupLicenceLimitReached.getCode());
	}

}
