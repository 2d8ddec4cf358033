/*
 * Holds a fixed-size block of native memory allocated through VirtualAlloc, with set and get
 * copying whole byte arrays into and out of it and close releasing it with VirtualFree. The size
 * is fixed at construction, and every copy must match it exactly. The handle field is the shared
 * state: non-zero while the block is held and zero after close, and get and set refuse to run once
 * it is zero. The native methods report failure through a non-zero return value, which the Java
 * side turns into exceptions or a log line.
 */
package com.talrotro.common.win32;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A native virtual memory buffer backed by {@code VirtualAlloc} instead of the GC heap.
 *
 * <p>The contents of the buffer exist outside of the JVM heap.
 */
public class VirtualBuffer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualBuffer.class);

    private static final int MEM_COMMIT = 0x00001000;
    private static final int MEM_RESERVE = 0x00002000;
    private static final int MEM_RESET = 0x00080000;
    private static final int MEM_RESET_UNDO = 0x1000000;
    private static final int MEM_LARGE_PAGES = 0x20000000;
    private static final int MEM_PHYSICAL = 0x00400000;
    private static final int MEM_TOP_DOWN = 0x00100000;
    private static final int MEM_WRITE_WATCH = 0x00200000;

    private static final int MEM_DECOMMIT = 0x00004000;
    private static final int MEM_RELEASE = 0x00008000;

    private static final int PAGE_EXECUTE = 0x10;
    private static final int PAGE_EXECUTE_READ = 0x20;
    private static final int PAGE_EXECUTE_READWRITE = 0x40;
    private static final int PAGE_EXECUTE_WRITECOPY = 0x80;
    private static final int PAGE_NOACCESS = 0x01;
    private static final int PAGE_READONLY = 0x02;
    private static final int PAGE_READWRITE = 0x04;
    private static final int PAGE_WRITECOPY = 0x08;
    private static final int PAGE_TARGETS_INVALID = 0x40000000;
    private static final int PAGE_TARGETS_NO_UPDATE = 0x40000000;

    private static final int PAGE_GUARD = 0x100;
    private static final int PAGE_NOCACHE = 0x200;
    private static final int PAGE_WRITECOMBINE = 0x400;

    private long handle;
    private final int size;

    public VirtualBuffer(int size) {
        this.size = size;
        long[] handle = new long[1];
        // Reserves and commits the whole range in one call with read-write access. The address
        // comes back through the one-element array, and a non-zero return throws
        // IllegalStateException before the handle is stored.
        int err = VirtualAlloc(handle, size, MEM_COMMIT | MEM_RESERVE, PAGE_READWRITE);
        checkState(err == 0, "buffer allocation failed (err=%s)", err);
        this.handle = handle[0];
        // A zero return together with a zero address is treated as exhaustion and raised as
        // OutOfMemoryError.
        if (this.handle == 0L) {
            throw new OutOfMemoryError();
        }
    }

    public int getSize() {
        return size;
    }

    public long getHandle() {
        return handle;
    }

    public void set(byte[] data) {
        // Copies all size bytes, so partial writes are rejected: for a 4096-byte buffer, only an
        // array of length 4096 passes.
        checkArgument(data.length == size, "invalid data length (expected %s, actual %s)", size,
                data.length);
        checkState(handle != 0L, "no buffer allocated");
        int err = memcpy_s(handle, size, data);
        checkState(err == 0, "buffer copy failed (err=%s)", err);
    }

    public void get(byte[] data) {
        checkArgument(data.length == size, "invalid data length (expected %s, actual %s)", size,
                data.length);
        checkState(handle != 0L, "no buffer allocated");
        int err = memcpy_s(data, handle, size);
        checkState(err == 0, "buffer copy failed (err=%s)", err);
    }

    @Override
    public void close() {
        // Clears the field before freeing, so a second close sees zero and does nothing. A failed
        // VirtualFree is only logged, not thrown.
        long handle = this.handle;
        this.handle = 0L;
        if (handle != 0L) {
            // Size 0 with MEM_RELEASE frees the entire region reserved by the constructor.
            int err = VirtualFree(handle, 0, MEM_RELEASE);
            if (err != 0) {
                LOGGER.error("failed to free virtual buffer (err={})", err);
            }
        }
    }

    private static native int memcpy_s(long dest, int len, byte[] src);

    private static native int memcpy_s(byte[] dest, long src, int len);

    private static native int VirtualAlloc(long[] address, int size, int allocationType, int protect);

    private static native int VirtualFree(long address, int size, int type);
}
