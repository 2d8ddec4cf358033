/*
 * Unauthorized platform error carrying the given status and the fixed Unauthorized code.
 */
package com.jalvelio.cloud;

public class UnauthorizedException extends StoragePlatformException
{
    public UnauthorizedException(int status, String message)
    {
        super(status, StoragePlatformError.Unauthorized.getCode(), message);
    }
}
