package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.util.Optional;

/**
 * Represents the failure of a proxy connection.
 */
public class ProxyFailedException extends HttpException
{
    /**
     * The proxy status details, if present.
     */
    private final HttpResponseStatus status;

    /**
     * Create an exception.
     */
    public ProxyFailedException()
    {
        // With no status, getStatus returns an empty Optional.
        this.status = null;
    }

    /**
     * Create an exception.
     *
     * @param status the status to attach.
     */
    public ProxyFailedException(HttpResponseStatus status)
    {
        this.status = status;
    }

    /**
     * Create an exception.
     *
     * @param status  the status to attach.
     * @param message the message to send.
     */
    public ProxyFailedException(HttpResponseStatus status, String message)
    {
        super(message);
        this.status = status;
    }

    /**
     * Create an exception.
     *
     * @param status  the status to attach.
     * @param message the message to send.
     * @param cause   the cause.
     */
    public ProxyFailedException(HttpResponseStatus status, String message, Throwable cause)
    {
        super(message, cause);
        this.status = status;
    }

    /**
     * Create an exception.
     *
     * @param status the status to attach.
     * @param cause  the cause.
     */
    public ProxyFailedException(HttpResponseStatus status, Throwable cause)
    {
        super(cause);
        this.status = status;
    }

    /**
     * Create an exception.
     *
     * @param status            the status to attach.
     * @param message           the message to send.
     * @param cause             the cause.
     * @param enableSuppression if suppression is enabled.
     * @param writableStackTrace if the stack trace can be changed.
     */
    public ProxyFailedException(HttpResponseStatus status, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
        this.status = status;
    }


    /**
     * Create an exception.
     *
     * @param message the message to send.
     */
    public ProxyFailedException(String message)
    {
        // Passing null picks the (HttpResponseStatus, String) constructor, because null cannot be
        // passed as a primitive or used to pick the Throwable overload.
        this(null, message);
    }

    /**
     * Create an exception.
     *
     * @param message the message to send.
     * @param cause   the cause.
     */
    public ProxyFailedException(String message, Throwable cause)
    {
        this(null, message, cause);
    }

    /**
     * Create an exception.
     *
     * @param cause the cause.
     */
    public ProxyFailedException(Throwable cause)
    {
        // The cast is required; a bare null would match both (HttpResponseStatus, Throwable) and
        // (String, Throwable), and the call would not compile.
        this((HttpResponseStatus) null, cause);
    }

    /**
     * Create an exception.
     *
     * @param message            the message to send.
     * @param cause              the cause.
     * @param enableSuppression  if suppression is enabled.
     * @param writableStackTrace if the stack trace can be changed.
     */
    public ProxyFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        // Delegates with no status so that getStatus reports an empty result, while the
        // suppression and stack-trace flags are passed on unchanged.
        this(null, message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Get the status, if present.
     *
     * @return the status or an empty result.
     */
    public Optional<HttpResponseStatus> getStatus()
    {
        return Optional.ofNullable(status);
    }
}
