/*
 * An immutable progress report from the platform: a byte position and a processed-file count, both
 * set once in the constructor and delivered through accept.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * How far the platform has processed the payload: the position and the number of files done.
 */
public class ProgressMessage implements PayloadResponseMessage
{
    private final long position;
    private final int processedFileCount;

    public ProgressMessage(long position, int processedFileCount)
    {
        this.position = position;
        this.processedFileCount = processedFileCount;
    }

    public long getPosition()
    {
        return position;
    }

    public int getProcessedFileCount()
    {
        return processedFileCount;
    }

    @Override
    public void accept(PayloadResponseMessageVisitor visitor)
    {
        // Picks the ProgressMessage overload at compile time, so the visitor receives this exact
        // type and can read both values directly.
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "ProgressMessage[position=" + position + ", processedFileCount=" + processedFileCount + "]";
    }
}
