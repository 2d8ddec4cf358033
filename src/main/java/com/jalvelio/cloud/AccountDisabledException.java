package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * Thrown to indicate an account is disabled on the SP.
 */
public class AccountDisabledException extends StoragePlatformException {
    /**
     * Creates a AccountDisabledException.
     *
     * @param status    HTTP status code.
     * @param code      SP error code.
     * @param reason    HTTP reason string.
     */
    public AccountDisabledException(int status, int code, String reason) {
        super(status, code, reason);
        // Only the matching SP error code is accepted, so this type always means that error.
        Preconditions.checkArgument(code == StoragePlatformError.AccountDisabled.getCode());
    }
}
