/*
 * Carries the no-online-storage-servers error; ErrorManager builds it for code 35, and other codes
 * throw IllegalArgumentException.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class NoOnlineStorageServerException extends StoragePlatformException {

	public NoOnlineStorageServerException(int status, int code, String message) {
		super(status, code, message);

		Preconditions.checkArgument(code == StoragePlatformError.NoOnlineStorageServers.getCode());
	}

}
