/*
 * Reads the alternate location, backup type mask, file spec, path and recursive flag of a native
 * writer-metadata file descriptor through its raw handle. Each getter calls its native counterpart
 * with a one-element out-array and copies the value into the caller's Atomic holder only when the
 * status succeeds. On failure the holder therefore keeps whatever the caller put there. The three
 * string getters convert the BSTR first and then release it on every path, and each method returns
 * the native status code.
 */
package com.jalvelio.vss.win32;

import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class VssExamineWriterMetadataFileDescriptor {

    private final Win32Services win32;
    private final long handle;

    public VssExamineWriterMetadataFileDescriptor(Win32Services win32, long handle) {
        this.win32 = win32;
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    public int getAlternateLocation(AtomicReference<String> alternateLocationOut) {
        long[] alternateLocation = new long[1];
        int hr = GetAlternateLocation(handle, alternateLocation);
        if (W32Errors.SUCCEEDED(hr))
            alternateLocationOut.set(win32.bstrToString(alternateLocation[0]));
        // The release follows the conversion and also runs on failure.
        win32.releaseBstr(alternateLocation[0]);
        return hr;
    }

    public int getBackupTypeMask(AtomicInteger backupTypeMaskOut) {
        int[] backupTypeMask = new int[1];
        // Numeric and boolean results need no release, unlike the string getters.
        int hr = GetBackupTypeMask(handle, backupTypeMask);
        if (W32Errors.SUCCEEDED(hr))
            backupTypeMaskOut.set(backupTypeMask[0]);
        return hr;
    }

    public int getFileSpec(AtomicReference<String> fileSpecOut) {
        long[] fileSpec = new long[1];
        int hr = GetFileSpec(handle, fileSpec);
        if (W32Errors.SUCCEEDED(hr))
            fileSpecOut.set(win32.bstrToString(fileSpec[0]));
        win32.releaseBstr(fileSpec[0]);
        return hr;
    }

    public int getPath(AtomicReference<String> pathOut) {
        long[] path = new long[1];
        int hr = GetPath(handle, path);
        if (W32Errors.SUCCEEDED(hr))
            pathOut.set(win32.bstrToString(path[0]));
        win32.releaseBstr(path[0]);
        return hr;
    }

    public int getRecursive(AtomicBoolean recursiveOut) {
        boolean[] recursive = new boolean[1];
        int hr = GetRecursive(handle, recursive);
        if (W32Errors.SUCCEEDED(hr))
            recursiveOut.set(recursive[0]);
        return hr;
    }

    private native static int GetAlternateLocation(long handle, long[] alternateLocation);

    private native static int GetBackupTypeMask(long handle, int[] backupTypeMask);

    private native static int GetFileSpec(long handle, long[] fileSpec);

    private native static int GetPath(long handle, long[] path);

    private native static int GetRecursive(long handle, boolean[] recursive);

}
