package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The platform asks the client to stop sending the data of one item.
 */
public class StopMessage implements PayloadResponseMessage
{
    private final int itemId;

    /**
     * Decoded from code 3 followed by one 4-byte big-endian item id.
     */
    public StopMessage(int itemId)
    {
        this.itemId = itemId;
    }

    public int getItemId()
    {
        return itemId;
    }

    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "StopMessage[itemId=" + itemId + "]";
    }
}
