/*
 * Write-side counterpart of DataInput, with a write method for each value kind plus writeHashType,
 * which emits a hash type tag on its own. position reports where the next byte goes, and truncate
 * moves it back so later writes replace data past that point. The three writeData overloads write
 * raw bytes, and the shorter two start at offset 0.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.HashType;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public interface DataOutput extends Closeable
{
    public long position();
    
    public void truncate(long position) throws IOException;

    public void writeInt8(byte v) throws IOException;

    public void writeInt16(short v) throws IOException;

    public void writeUnsignedInt16(int v) throws IOException;

    public void writeInt32(int v) throws IOException;

    public void writeInt64(long v) throws IOException;

    public void writeBoolean(boolean v) throws IOException;
    
    public void writeUuid(UUID id) throws IOException;
    
    public void writeByteArray(byte[] array) throws IOException;

    public void writeLargeByteArray(byte[] array) throws IOException;
    
    public void writeString(String v) throws IOException;

    public void writeStringArray(String[] stringArray) throws IOException;

    public void writeHashType(HashType type) throws IOException;

    public void writeThumbprint(Thumbprint thumbprint) throws IOException;

    public void writeData(byte[] data) throws IOException;

    public void writeData(byte[] data, int length) throws IOException;

    public void writeData(byte[] data, int offset, int length) throws IOException;
}
