/*
 * Write-side counterpart of CacheDataInput used by CacheEntryWriter; truncate(position) drops
 * everything written past that offset, which lets the writer discard or rewrite a partly written
 * entry.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public interface CacheDataOutput extends Closeable
{
    long position();

    void truncate(long position) throws IOException;

    void writeInt8(byte value) throws IOException;

    void writeInt32(int value) throws IOException;

    void writeInt64(long value) throws IOException;

    void writeData(byte[] data, int length) throws IOException;

    void writeUuid(UUID uuid) throws IOException;

    void writeHashType(HashType hashType) throws IOException;

}
