/*
 * Reads the component name, logical path and writer id of a native writer-metadata dependency
 * through its raw handle. String results come back as BSTRs, which are converted to Java strings
 * on success and released on every path. The writer id arrives in a 16-byte GUID buffer and is
 * turned into a UUID. Each method sets its out-parameter only when the native status succeeds and
 * returns that status.
 */
package com.jalvelio.vss.win32;

import com.sun.jna.platform.win32.W32Errors;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class VssExamineWriterMetadataDependency {

    private final Win32Services win32;
    private final long handle;

    public VssExamineWriterMetadataDependency(Win32Services win32, long handle) {
        this.win32 = win32;
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    public int getComponentName(AtomicReference<String> componentNameOut) {
        long[] componentName = new long[1];
        int hr = GetComponentName(handle, componentName);
        if (W32Errors.SUCCEEDED(hr))
            componentNameOut.set(win32.bstrToString(componentName[0]));
        win32.releaseBstr(componentName[0]);
        return hr;
    }

    public int getLogicalPath(AtomicReference<String> logicalPathOut) {
        long[] logicalPath = new long[1];
        int hr = GetLogicalPath(handle, logicalPath);
        if (W32Errors.SUCCEEDED(hr))
            logicalPathOut.set(win32.bstrToString(logicalPath[0]));
        win32.releaseBstr(logicalPath[0]);
        return hr;
    }

    /**
     * Nothing needs releasing here, because the GUID lands in a Java byte array.
     */
    public int getWriterId(AtomicReference<UUID> writerIdOut) {
        byte[] writerId = new byte[16];
        int hr = GetWriterId(handle, writerId);
        if (W32Errors.SUCCEEDED(hr))
            writerIdOut.set(Win32VssUtils.toUUID(writerId));
        return hr;
    }
    private native static int GetComponentName(long handle, long[] componentName);

    private native static int GetLogicalPath(long handle, long[] logicalPath);

    private native static int GetWriterId(long handle, byte[] writerId);

}
