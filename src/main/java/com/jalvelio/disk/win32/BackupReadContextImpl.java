/*
 * Drives the Win32 backup read and seek calls for one handle and decodes the stream headers they
 * return. nextStream reads a 20-byte header and the name after it, then returns a
 * BackupOperatorStreamImpl that reads and seeks through this context, so header parsing and data
 * reads share one position. The single-element arrays are out-parameters: context keeps the read
 * state between calls, and read and seeked receive byte counts. A short read of any header part
 * ends iteration with null, native errors become IOExceptions, and close aborts only a read whose
 * state was set.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BackupReadContextImpl implements BackupReadContext {

    private final SafeFileHandle handle;
    private final boolean processSecurity;
    private final StringResource strRes;
    /**
     * Kept across calls and passed to every backupRead, backupSeek and abort; 0 means no state has
     * been set, which close checks.
     */
    private final long[] context = new long[1];
    private final int[] read = new int[1];
    private final long[] seeked = new long[1];
    private static final int STREAM_HEADER_SIZE = 20;

    /**
     * Reused for every header and for the 8-byte offset of id 9 streams, so its contents are
     * overwritten on each nextStream.
     */
    private final byte[] header = new byte[STREAM_HEADER_SIZE];
    private final Win32DiskApi diskApi;

    BackupReadContextImpl(Win32DiskApi diskApi, SafeFileHandle handle, boolean processSecurity,
            @Nonnull StringResource strRes) {

        this.diskApi = diskApi;
        this.handle = handle;
        this.processSecurity = processSecurity;
        this.strRes = strRes;
    }

    /**
     * Loops because one read may return fewer bytes than asked. Returns false when the read
     * reports end before length bytes arrive, which can leave the buffer partly filled.
     */
    private boolean readFully(byte[] buffer, int offset, int length) throws IOException {

        int remaining = length;

        while (remaining > 0) {
            int read = read(buffer, offset, remaining);

            if (read == -1) {
                return false;
            }
            offset += read;
            remaining -= read;
        }
        return true;
    }

    private byte[] readStreamName(int nameSize) throws IOException {

        byte[] name = Memory.newByteArray(nameSize);
        if (nameSize > 0) {
            if (!readFully(name, 0, nameSize)) {
                return null;
            }
        }
        return name;
    }

    private Win32StreamId readStreamId() throws IOException {

        if (!readFully(header, 0, STREAM_HEADER_SIZE)) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Little-endian fields in this order: id 4 bytes, attributes 4, size 8, name size 4,
        // making up the 20 header bytes. A name size of 12, for example, is followed by 12 name
        // bytes.
        int id = buffer.getInt();
        int attributes = buffer.getInt();
        long size = buffer.getLong();
        int nameSize = buffer.getInt();

        byte[] name = readStreamName(nameSize);
        if (name == null) {
            return null;
        }

        // stream id 9 starts with an 8-byte offset that counts toward the stream size
        if (id == 9) {
            if (!readFully(header, 0, 8)) {
                return null;
            }
            buffer = ByteBuffer.wrap(header);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            long offset = buffer.getLong();
            // The offset is consumed here, so the reported size drops by 8: a size field of 4104
            // leaves 4096 readable bytes.
            return new Win32StreamId(id, attributes, size - 8, name, offset);
        }
        return new Win32StreamId(id, attributes, size, name, 0);
    }

    int read(byte[] data, int offset, int length) throws IOException {

        int error = diskApi.backupRead(this.handle.getHandle(),
                data, offset, length,
                read, this.processSecurity, context);

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes,
                    strRes.getString("read.file.failed"),
                    handle.getFileName(),
                    error);
        }
        // A zero count becomes -1, the end signal that readFully and the streams check for; a
        // nonzero error throws instead.
        return read[0] == 0 ? -1 : read[0];
    }

    /**
     * Returns the count that the native call writes into seeked, which can be less than requested,
     * so callers loop or add up what was actually skipped.
     */
    long seek(long bytesToSeek) throws IOException {

        int error = diskApi.backupSeek(this.handle.getHandle(), bytesToSeek, seeked, context);

        switch (error) {
            case 0:
            // seek error 25 is tolerated
            case 25:
                return seeked[0];
            default:
                throw Win32Errors.interpretIoError(
                        strRes,
                        strRes.getString("seek.file.failed"),
                        handle.getFileName(),
                        error);
        }
    }

    @Override
    public BackupOperatorStream nextStream() throws IOException {

        Win32StreamId streamId = readStreamId();
        if (streamId == null) {
            return null;
        }
        return new BackupOperatorStreamImpl(this, streamId);
    }

    @Override
    public void close() throws IOException {

        // No native read state exists yet, so there is nothing to abort.
        if (context[0] == 0) {
            return;
        }
        try {
            int error = diskApi.backupReadAbort(this.handle.getHandle(), this.processSecurity, context);

            if (error != 0) {
                throw Win32Errors.interpretIoError(
                        strRes,
                        strRes.getString("close.file.failed"),
                        handle.getFileName(), error);

            }
        } finally {
            // Reset even when the abort fails, so a second close returns at once.
            context[0] = 0;
        }
    }
}
