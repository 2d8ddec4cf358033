package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

/**
 * Thrown to indicate an account is temporarily locked.
 */
public class AccountLockedException extends StoragePlatformException {
    /**
     * Creates an AccountLockedException.
     *
     * @param status HTTP status code.
     * @param strRes string resources used for the message
     */
    public AccountLockedException(int status, StringResource strRes) {
        // No SP error code comes with this condition, so Unknown is used and the message comes
        // from string resources.
        super(
                status,
                StoragePlatformError.Unknown.getCode(),
                strRes.getString("account.is.temporarily.locked.due.to.an.operation.on.the.sp"));
    }
}
