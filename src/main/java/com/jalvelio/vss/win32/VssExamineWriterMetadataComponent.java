/*
 * Reads a native writer-metadata component through a raw handle. getComponentInfo obtains a native
 * info pointer and reads it through loadComponentInfo into a VssComponentInfo that keeps that
 * pointer. The same object is later handed to freeComponentInfo, which passes the pointer back to
 * the native side. The indexed getters return raw native handles for files, database files, log
 * files and dependencies, and every public method returns the native status code for the caller to
 * test.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssComponentType;
import com.sun.jna.platform.win32.W32Errors;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class VssExamineWriterMetadataComponent {

    private final Win32Services win32;
    private final long handle;

    public VssExamineWriterMetadataComponent(Win32Services win32, long handle) {
        this.win32 = win32;
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /**
     * componentInfo is set only on success; on failure the info pointer is never read.
     */
    public int getComponentInfo(AtomicReference<VssComponentInfo> componentInfo) {
        long[] info = new long[1];
        int hr = GetComponentInfo(handle, info);
        if (W32Errors.SUCCEEDED(hr))
            componentInfo.set(loadComponentInfo(info[0]));
        return hr;
    }

    /**
     * Reads every field of the native info structure through one native call with fifteen
     * out-parameters. It then builds the Java object around the original info pointer so that
     * freeComponentInfo can hand it back later.
     */
    private VssComponentInfo loadComponentInfo(long info) {
        int[] type = new int[1];
        long[] logicalPath = new long[1];
        long[] componentName = new long[1];
        long[] caption = new long[1];
        long[] icon = new long[1];
        int[] iconSizeInBytes = new int[1];
        boolean[] restoreMetadata = new boolean[1];
        boolean[] notifyOnBackupComplete = new boolean[1];
        boolean[] selectable = new boolean[1];
        boolean[] selectableForRestore = new boolean[1];
        int[] componentFlags = new int[1];
        int[] fileCount = new int[1];
        int[] databaseCount = new int[1];
        int[] logFileCount = new int[1];
        int[] dependencyCount = new int[1];

        LoadComponentInfo(info,
                type, logicalPath, componentName, caption,
                icon, iconSizeInBytes, restoreMetadata, notifyOnBackupComplete,
                selectable, selectableForRestore, componentFlags,
                fileCount, databaseCount, logFileCount, dependencyCount);

        // Logical path, caption and icon are wrapped with Optional.ofNullable, so a null
        // conversion result becomes an empty Optional, while the component name is passed as is.
        // The icon bytes are built from iconSizeInBytes and the icon pointer.
        return new VssComponentInfo(
                info,
                VssComponentType.fromCode(type[0]),
                Optional.ofNullable(win32.bstrToString(logicalPath[0])),
                win32.bstrToString(componentName[0]),
                Optional.ofNullable(win32.bstrToString(caption[0])),
                Optional.ofNullable(win32.nativeToByteArray(iconSizeInBytes[0], icon[0])),
                restoreMetadata[0],
                notifyOnBackupComplete[0],
                selectable[0],
                selectableForRestore[0],
                componentFlags[0],
                fileCount[0],
                databaseCount[0],
                logFileCount[0],
                dependencyCount[0]);
    }

    /**
     * Pairs with getComponentInfo: this component's handle and the info pointer stored in
     * componentInfo both go to the native free call.
     */
    public int freeComponentInfo(VssComponentInfo componentInfo) {
        return FreeComponentInfo(handle, componentInfo.getHandle());
    }

    /**
     * Each indexed getter sets its AtomicLong to the returned raw handle even when hr reports
     * failure.
     */
    public int getFile(int index, AtomicLong fileOut) {
        long[] file = new long[1];
        int hr = GetFile(handle, index, file);
        fileOut.set(file[0]);
        return hr;
    }

    public int getDatabaseFile(int index, AtomicLong fileOut) {
        long[] file = new long[1];
        int hr = GetDatabaseFile(handle, index, file);
        fileOut.set(file[0]);
        return hr;
    }

    public int getDatabaseLogFile(int index, AtomicLong fileOut) {
        long[] file = new long[1];
        int hr = GetDatabaseLogFile(handle, index, file);
        fileOut.set(file[0]);
        return hr;
    }

    public int getDependency(int index, AtomicLong dependencyOut) {
        long[] dependency = new long[1];
        int hr = GetDependency(handle, index, dependency);
        dependencyOut.set(dependency[0]);
        return hr;
    }

    private native static int GetComponentInfo(long handle, long[] info);

    private native static int FreeComponentInfo(long handle, long iInfo);

    private native static int LoadComponentInfo(long info,
            int[] type, long[] logicalPath, long[] componentName, long[] caption,
            long[] icon, int[] iconSizeInBytes, boolean[] restoreMetadata, boolean[] notifyOnCompleted,
            boolean[] selectable, boolean[] selectableForRestore, int[] componentFlags,
            int[] fileCount, int[] databaseCount, int[] logFileCount, int[] dependencyCount);

    private native static int GetFile(long handle, int iFile, long[] file);

    private native static int GetDatabaseFile(long handle, int iDBFile, long[] file);

    private native static int GetDatabaseLogFile(long handle, int iDBLogFile, long[] file);

    private native static int GetDependency(long handle, int iDependency, long[] dependency);

}
