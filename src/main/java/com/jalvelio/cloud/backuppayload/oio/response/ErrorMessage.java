package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * An error on the platform side: a platform error code and a message.
 */
public class ErrorMessage implements PayloadResponseMessage
{
    private final int errorCode;
    private final String message;

    /**
     * A zero-length message from the platform arrives as an empty string. The reader rejects
     * lengths above 64 KiB before building one.
     */
    public ErrorMessage(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "ErrorMessage[errorCode=" + errorCode + ", message=" + message + "]";
    }
}
