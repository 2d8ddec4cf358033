/*
 * Owns a native file handle and releases it through Win32DiskApi.closeHandle. A close failure is
 * reported as an IOException that names the file.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.Closeable;
import java.io.IOException;

public class SafeFileHandle implements Closeable {

    private final String fileName;
    private final Win32DiskApi diskApi;
    private final StringResource strRes;
    private final long[] handle = new long[]{-1L};

    SafeFileHandle(StringResource strRes, Win32DiskApi diskApi, String fileName, long handle) {
        this.strRes = strRes;
        this.diskApi = diskApi;
        this.fileName = fileName;
        this.handle[0] = handle;
    }

    public String getFileName() {
        return fileName;
    }

    public long getHandle() {
        return handle[0];
    }

    @Override
    public void close() throws IOException {
        // -1 marks an invalid or already closed handle
        if (handle[0] == -1L) {
            return;
        }
        // The field is cleared before the native close, so a failed close is not retried and any
        // later close call returns at once.
        long h = handle[0];
        handle[0] = -1L;
        int error = diskApi.closeHandle(h);
        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("close.file.failed"), fileName, error);
        }
    }
}
