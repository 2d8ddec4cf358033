/*
 * Reads a whole disk stream into one buffer and stores the bytes in an ExtraMap under the key
 * given at construction. applyTo returns a result with 0 when the read fills the buffer; after a
 * short read it notifies the failure handler and returns 1. The two accept methods pass this
 * stream to the visitor's overload for this type.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.DiskStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.function.Consumer;

class Win32ItemMetaStream extends Win32ItemStream implements ItemMetaStream
{
    /**
     * Key under which the stream's bytes are put into the extra map.
     */
    private final String key;

    Win32ItemMetaStream(Consumer<DiskStream> failureHandler, String key, DiskStream stream)
    {
        super(failureHandler, stream);
        this.key = key;
    }

    public boolean isMeta()
    {
        return true;
    }

    @Override
    public MetaResult applyTo(ExtraMap extra) throws IOException
    {
        // The buffer is sized to the full stream size, so a single read has to fill it completely.
        byte[] buffer = Memory.newByteArray((int) stream.getSize());
        int byteCount = read(buffer);
        // On a short read the map is returned unchanged with 1, for example 10 of 12 bytes read;
        // otherwise the map returned by put is paired with 0.
        if (byteCount != buffer.length)
        {
            streamFailed();
            return new MetaResult(extra, 1);
        }
        return new MetaResult(extra.put(key, ExtraData.of(buffer)), 0);
    }

    /**
     * Double dispatch: the visitor chooses its handling for meta streams.
     */
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException
    {
        return visitor.visit(this);
    }

    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException
    {
        return visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "Win32ItemMetaStream{" +
            "key='" + key + '\'' +
            "stream=" + stream +
            '}';
    }
}
