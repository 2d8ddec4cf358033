/*
 * Reads a native writer-metadata object through a raw handle. Each public method allocates
 * one-element arrays, or 16-byte arrays for GUIDs, as out-parameters and calls the matching
 * private native static method with the handle. It then converts the results into Java types and
 * returns the native status code unchanged for the caller to test. String results arrive as BSTR
 * handles, which are converted through Win32Services and then released here, while the indexed
 * getters hand back raw native handles in an AtomicLong without wrapping or releasing them.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssRestoreMethodType;
import com.jalvelio.vsstypes.VssWriterMetadataRestoreMethod;
import com.jalvelio.vsstypes.VssWriterRestoreInvolvementType;
import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class VssExamineWriterMetadata {

    /**
     * Supplies BSTR conversion and release for every string out-parameter in this class.
     */
    private final Win32Services win32;
    /**
     * The native object handle is the first argument to every native call, and no method here
     * releases it.
     */
    private final long handle;

    public VssExamineWriterMetadata(Win32Services win32, long handle) {
        this.win32 = win32;
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /**
     * The two 16-byte buffers receive the instance and writer GUIDs, which Win32VssUtils.toUUID
     * turns into UUIDs. identity is set only when the status succeeds.
     */
    public int getIdentity(AtomicReference<VssWriterIdentity> identity) {
        byte[] instanceId = new byte[16];
        byte[] writerId = new byte[16];
        long[] writerName = new long[1];
        int[] usage = new int[1];
        int[] source = new int[1];

        int hr = GetIdentity(handle, instanceId, writerId, writerName, usage, source);
        if (W32Errors.SUCCEEDED(hr)) {
            identity.set(new VssWriterIdentity(
                    Win32VssUtils.toUUID(instanceId),
                    Win32VssUtils.toUUID(writerId),
                    win32.bstrToString(writerName[0]),
                    com.jalvelio.vsstypes.VssUsageType.fromCode(usage[0]),
                    VssSourceType.fromCode(source[0])));
        }
        // The name BSTR is released on success and on failure alike, so its conversion above has
        // to happen before this line.
        win32.releaseBstr(writerName[0]);

        return hr;
    }

    /**
     * The mapping's raw handle is stored in fileOut even when hr reports failure, and interpreting
     * or freeing it is left to the caller.
     */
    public int getAlternateLocationMapping(int index, AtomicLong fileOut) {
        long[] file = new long[1];
        int hr = GetAlternateLocationMapping(handle, index, file);
        fileOut.set(file[0]);
        return hr;
    }

    public int getRestoreMethod(AtomicReference<VssWriterMetadataRestoreMethod> methodOut) {
        int[] method = new int[1];
        long[] serviceName = new long[1];
        long[] userProcedure = new long[1];
        int[] writerRestoreInvolvement = new int[1];
        boolean[] rebootRequired = new boolean[1];
        int[] mappingCount = new int[1];

        // Unlike getIdentity, the result below is built and set whatever hr is. On failure,
        // methodOut therefore holds values from the arrays, which are Java's default zero and
        // false unless the native call wrote them.
        int hr = GetRestoreMethod(handle,
                method, serviceName, userProcedure,
                writerRestoreInvolvement, rebootRequired, mappingCount);

        methodOut.set(new VssWriterMetadataRestoreMethod(
                VssRestoreMethodType.fromCode(method[0]),
                win32.bstrToString(serviceName[0]),
                win32.bstrToString(userProcedure[0]),
                VssWriterRestoreInvolvementType.fromCode(writerRestoreInvolvement[0]),
                rebootRequired[0],
                mappingCount[0]));

        // Both string handles are released after conversion, on every path.
        win32.releaseBstr(serviceName[0]);
        win32.releaseBstr(userProcedure[0]);

        return hr;
    }

    public int getBackupSchema(AtomicInteger schemaOut) {
        int[] backupSchema = new int[1];
        // schemaOut receives the value even when hr signals failure.
        int hr = GetBackupSchema(handle, backupSchema);
        schemaOut.set(backupSchema[0]);
        return hr;
    }

    public int getFileCounts(AtomicReference<VssWriterFileCounts> countsOut) {
        int[] includeFileCount = new int[1];
        int[] excludeFileCount = new int[1];
        int[] componentCount = new int[1];

        // countsOut is set whatever hr is; its three values come straight from the out-arrays.
        int hr = GetFileCounts(handle, includeFileCount, excludeFileCount, componentCount);

        countsOut.set(new VssWriterFileCounts(includeFileCount[0],
                excludeFileCount[0], componentCount[0]));

        return hr;
    }

    public int getComponent(int index, AtomicLong componentOut) {
        long[] component = new long[1];
        int hr = GetComponent(handle, index, component);
        componentOut.set(component[0]);
        return hr;
    }

    public int getExcludeFile(int index, AtomicLong fileOut) {
        long[] file = new long[1];
        int hr = GetExcludeFile(handle, index, file);
        fileOut.set(file[0]);
        return hr;
    }

    public int saveAsXML(AtomicReference<String> xmlOut) {
        long[] xml = new long[1];

        // xmlOut is set only on success, and the BSTR is released afterwards on every path.
        int hr = SaveAsXML(handle, xml);
        if (W32Errors.SUCCEEDED(hr))
            xmlOut.set(win32.bstrToString(xml[0]));
        win32.releaseBstr(xml[0]);

        return hr;
    }

    public int loadFromXML(String text) {
        // The text is turned into a BSTR for the native call and released right after it, whether
        // or not the load succeeded.
        long xml = win32.stringToBstr(text);
        int hr = LoadFromXML(handle, xml);
        win32.releaseBstr(xml);
        return hr;
    }

    private native static int GetIdentity(long handle, byte[] instanceId, byte[] writerId, long[] writerName, int[] usage, int[] source);

    private native static int GetBackupSchema(long handle, int[] backupSchema);

    private native static int GetFileCounts(long handle, int[] includeFileCount, int[] excludeFileCount, int[] componentCount);

    private native static int GetComponent(long handle, int index, long[] component);

    private native static int GetExcludeFile(long handle, int index, long[] file);

    private native static int GetRestoreMethod(long iWriterMetadata,
            int[] method, long[] serviceName, long[] userProcedure,
            int[] writerRestoreInvolvement, boolean[] rebootRequired, int[] mappingCount);

    private native static int GetAlternateLocationMapping(long handle, int iMapping, long[] file);

    private native static int SaveAsXML(long handle, long[] xml);

    private native static int LoadFromXML(long handle, long bstrXMLDoc);

}
