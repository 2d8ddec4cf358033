package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The backup was cancelled on the platform; no more messages follow.
 */
public class CancelMessage implements PayloadResponseMessage
{
    /**
     * Code 4 carries no fields, so the reader returns this as soon as it reads the code byte.
     */
    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "CancelMessage";
    }
}
