/*
 * Contract for reading the big-endian binary format: fixed-width integers, booleans, UUIDs,
 * length-prefixed byte arrays, strings and string arrays, and thumbprints, plus raw readFully and
 * skip. position reports the current read offset. Because the interface is Closeable, close
 * releases the source.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public interface DataInput extends Closeable
{
    public long position();

    public byte readInt8() throws IOException;

    public short readInt16() throws IOException;

    public int readUnsignedInt16() throws IOException;

    public int readInt32() throws IOException;

    public long readInt64() throws IOException;

    public byte[] readByteArray() throws IOException;

    public byte[] readLargeByteArray() throws IOException;

    public boolean readBoolean() throws IOException;

    public UUID readUuid() throws IOException;

    public String readString() throws IOException;

    public String[] readStringArray() throws IOException;

    public Thumbprint readThumbprint() throws IOException;

    public void readFully(byte[] data, int offset, int length) throws IOException;

    public void skip(int length) throws IOException;

}
