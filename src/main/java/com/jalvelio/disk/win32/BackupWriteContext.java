/*
 * Wraps a run of backup-style writes to one open file handle and carries a native context value
 * between calls. Each write passes the handle, the caller's byte range and a shared context cell
 * to Win32DiskApi, and turns a nonzero error code into an IOException. close aborts the run only
 * when that cell holds a nonzero value.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;

class BackupWriteContext implements Closeable {
    private final Win32DiskApi diskApi;
    private final SafeFileHandle handle;
    private final boolean processSecurity;
    private final StringResource strRes;
    /**
     * This single-element cell is passed to every native call, so its context value carries over
     * from one call to the next; close treats zero as nothing to abort.
     */
    private final long[] context = new long[1];
    private final int[] written = new int[1];

    BackupWriteContext(Win32DiskApi diskApi, SafeFileHandle handle, boolean processSecurity, @Nonnull StringResource strRes) {
        this.diskApi = diskApi;
        this.handle = handle;
        this.processSecurity = processSecurity;
        this.strRes = strRes;
    }

    public int write(byte[] data, int offset, int length) throws IOException {
        int error = this.diskApi.backupWrite(this.handle.getHandle(), data, offset, length, this.written, this.processSecurity, this.context);
        if (error != 0) {
            throw Win32Errors.interpretIoError(this.strRes, this.strRes.getString("write.file.failed"), this.handle.getFileName(), error);
        }
        return this.written[0];
    }

    public void close() throws IOException {
        if (this.context[0] == 0L) {
            return;
        }
        try {
            int error = this.diskApi.backupWriteAbort(this.handle.getHandle(), this.processSecurity, this.context);
            if (error != 0) {
                throw Win32Errors.interpretIoError(this.strRes, this.strRes.getString("close.file.failed"), this.handle.getFileName(), error);
            }
        }
        finally {
            // The cell is cleared even when the abort fails, so a second close returns at once.
            this.context[0] = 0L;
        }
    }
}
