/*
 * Checked IOException that FramedInputStream throws when incoming frames break the framing rules;
 * each constructor just passes its message and cause on to IOException.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

import java.io.IOException;

public class BadFramingException extends IOException
{
    public BadFramingException()
    {
        super();
    }

    public BadFramingException(String message)
    {
        super(message);
    }

    public BadFramingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BadFramingException(Throwable cause)
    {
        super(cause);
    }
}
