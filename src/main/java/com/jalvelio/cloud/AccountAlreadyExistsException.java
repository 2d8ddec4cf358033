package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * Thrown to indicate an Account already exists on the SP.
 */
public class AccountAlreadyExistsException extends StoragePlatformException {
    /**
     * Creates a AccountAlreadyExistsException.
     *
     * @param status    HTTP status code.
     * @param code      SP error code.
     * @param reason    HTTP reason string.
     */
    public AccountAlreadyExistsException(int status, int code, String reason) {
        super(status, code, reason);
        // Only the matching SP error code is accepted, so this type always means that error.
        Preconditions.checkArgument(code == StoragePlatformError.AccountAlreadyExists.getCode());
    }
}
