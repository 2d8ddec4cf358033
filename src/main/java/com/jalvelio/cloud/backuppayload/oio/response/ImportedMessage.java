package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The platform has imported the whole payload; no more messages follow.
 */
public class ImportedMessage implements PayloadResponseMessage
{
    /**
     * Code 1 has no fields; after returning it the reader goes on waiting for the next code.
     */
    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "ImportedMessage";
    }
}
