/*
 * Platform error for unrecognised failures; its message is prefixed with the status and, when
 * known, the code.
 */
package com.jalvelio.cloud;

import com.google.common.base.Strings;

public class UnknownStoragePlatformException extends StoragePlatformException
{
    public UnknownStoragePlatformException(int status, String reason, String message)
    {
        // Uses the Unknown code but leaves it out of the message prefix.
        super(status, StoragePlatformError.Unknown.getCode(), formatMessage(status, null, reason, message));
    }
    
    public UnknownStoragePlatformException(int status, int code, String reason, String message)
    {
        super(status, code, formatMessage(status, code, reason, message));
    }

    /**
     * Builds "[status:code] reason - message". The code is omitted when null, and a null or empty
     * reason or message drops its part. For example, (500, null, "Oops", "") gives "[500] Oops",
     * and (500, 7, "", "m") gives "[500:7] m".
     */
    private static String formatMessage(int status, Integer code, String reason, String message)
    {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(status);
        if (code != null)
        {
            builder.append(':').append(code);
        }
        builder.append(']');
        if (!Strings.isNullOrEmpty(reason))
        {
            builder.append(' ').append(reason);
            if (!Strings.isNullOrEmpty(message))
            {
                builder.append(" - ").append(message);
            }
        }
        else if (!Strings.isNullOrEmpty(message))
        {
            builder.append(' ').append(message);
        }
        return builder.toString();
    }
}
