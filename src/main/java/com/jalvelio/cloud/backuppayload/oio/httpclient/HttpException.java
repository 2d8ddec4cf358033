package com.jalvelio.cloud.backuppayload.oio.httpclient;

/**
 * A violation of the HTTP protocol by the other side, such as a malformed status line or header,
 * or a failed exchange such as a refused proxy CONNECT. Unchecked, so parsers can raise it from
 * helpers that do no I/O themselves.
 */
public class HttpException extends RuntimeException
{
    public HttpException()
    {
        super();
    }

    public HttpException(String message)
    {
        super(message);
    }

    public HttpException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public HttpException(Throwable cause)
    {
        super(cause);
    }

    public HttpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
