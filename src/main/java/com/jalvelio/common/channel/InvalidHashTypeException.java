/*
 * Format error for a hash type byte that readHash cannot decode; the message shows the byte in
 * signed decimal.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.GeneralDataFormatException;

public class InvalidHashTypeException extends GeneralDataFormatException
{

    public InvalidHashTypeException(byte type)
    {
        super("unknown hash type: " + type);
    }

}
