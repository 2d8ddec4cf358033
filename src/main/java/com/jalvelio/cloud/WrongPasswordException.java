/*
 * Wrong-password platform error; construction throws IllegalArgumentException unless the code is
 * WrongPassword's code.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class WrongPasswordException extends StoragePlatformException
{
    public WrongPasswordException(int status, int code, String message)
    {
        super(status, code, message);
        Preconditions.checkArgument(code == StoragePlatformError.WrongPassword.getCode());
    }
}
