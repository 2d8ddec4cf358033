package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The platform has stored the payload up to this position; bytes before it may be released.
 */
public class PositionMessage implements PayloadResponseMessage
{
    private final long position;

    /**
     * Decoded from code 0 followed by one 8-byte big-endian long.
     */
    public PositionMessage(long position)
    {
        this.position = position;
    }

    public long getPosition()
    {
        return position;
    }

    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "PositionMessage[position=" + position + "]";
    }
}
