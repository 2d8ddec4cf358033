/*
 * Exception for the too-many-accounts platform error; construction throws IllegalArgumentException
 * unless the given code is that error's code.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class TooManyAccountsException extends StoragePlatformException
{
    public TooManyAccountsException(int status, int code, String message)
    {
        super(status, code, message);
        Preconditions.checkArgument(code == StoragePlatformError.TooManyAccounts.getCode());
    }
}
