package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The payload would take the account past its storage limit: the size sent and the limit.
 */
public class LimitExceededMessage implements PayloadResponseMessage
{
    private final long size;
    private final long limit;

    /**
     * Both fields are 8-byte big-endian longs on the wire, size first, so the limit starts at byte
     * offset 8.
     */
    public LimitExceededMessage(long size, long limit)
    {
        this.size = size;
        this.limit = limit;
    }

    public long getSize()
    {
        return size;
    }

    public long getLimit()
    {
        return limit;
    }

    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "LimitExceededMessage[size=" + size + ", limit=" + limit + "]";
    }
}
