package com.jalvelio.vss.win32;

import com.jalvelio.disk.win32.Kernel32Ex;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.IUnknown;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;

/**
 * A set of general-purpose service utilities for the JNI layer.
 */
class Win32Services {
    /**
     * The singleton instance.
     */
    public static final Win32Services INSTANCE = new Win32Services(Kernel32Ex.INSTANCE, Ole32Ex.INSTANCE, OleAuto.INSTANCE);

    /**
     * The native libraries are injected so another implementation can be passed in place of the
     * singleton's.
     */
    private final Kernel32Ex kernel;
    private final Ole32Ex ole32Ex;
    private final OleAuto oleAuto;

    /**
     * Constructor.
     */
    public Win32Services(Kernel32Ex kernel, Ole32Ex ole32Ex, OleAuto oleAuto) {
        this.kernel = kernel;
        this.ole32Ex = ole32Ex;
        this.oleAuto = oleAuto;
    }

    /**
     * Releases a COM object.
     * @param handle the (native) handle of the {@link IUnknown} object
     * @return the updated reference count after the release (if &gt;0) or an unspecified
     *  value (if &le;0)
     */
    public int releaseComObject(long handle) {
        // The handle is wrapped without any check; a zero handle is passed straight to Release.
        IUnknown unknown = new Unknown(new Pointer(handle));
        return unknown.Release();
    }

    /**
     * Convert a native BSTR pointer to a Java string, assuming the BSTR points to a UTF-16
     * null-terminated string.
     *
     * <p>If the BSTR passed is NULL, {@code null} is returned.
     * @param ptr the native BSTR pointer
     * @return the converted string
     */
    public String bstrToString(long ptr) {
        if (ptr == 0L) {
            return null;
        }
        // The BSTR is only wrapped, not copied or freed; the caller still owns the native memory.
        WTypes.BSTR b = new WTypes.BSTR();
        b.setPointer(new Pointer(ptr));
        return b.getValue();
    }

    /**
     * Convert a Java string to a native BSTR.
     * @param str the Java string to convert to a BSTR
     * @return the native BSTR pointer
     */
    public long stringToBstr(String str) {
        // The returned BSTR is allocated natively and must later be freed, for example with
        // releaseBstr, or it leaks.
        WTypes.BSTR b = oleAuto.SysAllocString(str);
        return Pointer.nativeValue(b.getPointer());
    }

    /**
     * Release a BSTR allocated by another system call.  Only use this method for BSTRs that
     * were allocated by other system calls as you are responsible for manually releasing them.
     * @param ptr the pointer to the BSTR to release
     */
    public void releaseBstr(long ptr) {
        // A zero pointer is ignored, so releasing a null BSTR twice is harmless; freeing the same
        // nonzero pointer twice is not.
        if (ptr == 0L) {
            return;
        }
        WTypes.BSTR b = new WTypes.BSTR();
        b.setPointer(new Pointer(ptr));
        oleAuto.SysFreeString(b);
    }

    /**
     * Converts a native memory pointer as a byte array to a Java byte array.
     * @param size the size of the native byte array
     * @param ptr the (native) address of the start of the byte array
     * @return the Java byte array
     */
    public byte[] nativeToByteArray(int size, long ptr) {
        // A zero pointer yields null rather than an empty array, whatever size is given.
        if (ptr == 0L) {
            return null;
        }
        Pointer p = new Pointer(ptr);
        // Copies exactly size bytes from the native address into a new Java array.
        return p.getByteArray(0L, size);
    }

    /**
     * Initialize COM for an application.
     * @return the return value of the {@code CoInitialize()} call
     */
    public int CoInitialize() {
        return ole32Ex.CoInitialize(null).intValue();
    }

    /**
     * Initializes security for an application.
     * @return the return value of the {@code CoInitializeSecurity()} call
     */
    public int CoInitializeSecurity() {
        // The -1 passes no authentication service list, so COM chooses the services; the levels
        // request packet privacy and impersonation with dynamic cloaking.
        return ole32Ex.CoInitializeSecurity(
                Pointer.NULL,
                new WinDef.LONG(-1L),
                Pointer.NULL,
                Pointer.NULL,
                Ole32Ex.RPC_C_AUTHN_LEVEL_PKT_PRIVACY,
                Ole32Ex.RPC_C_IMP_LEVEL_IMPERSONATE,
                Pointer.NULL,
                Ole32Ex.EOAC_DYNAMIC_CLOAKING,
                Pointer.NULL
        ).intValue();
    }

    /**
     * Uninitializes the Win32 COM library.
     */
    public void CoUninitialize() {
        ole32Ex.CoUninitialize();
    }

    /**
     * Gets the last error reported by Win32.
     * @return the last Win32 error code
     */
    public int GetLastError() {
        return kernel.GetLastError();
    }

    /**
     * Retrieves the volume mount point where the specified path is mounted.
     * @param fileName A string that specifies the input path.
     * @param volumePathName A buffer that receives the volume mount point.
     * @param cchBufferLength The length of the buffer to receive the path pointed to by volumePathName
     * @return true if the volume mount point is found
     */
    public boolean GetVolumePathName(String fileName, char[] volumePathName, int cchBufferLength) {
        return kernel.GetVolumePathName(fileName, volumePathName, cchBufferLength);
    }

    /**
     * Retrieves the volume GUID path for the volume the volume mount point points to.
     * @param volumeMountPoint A string that contains the path of a volume mount point in the form "drive:", "drive:\", etc. for which to retrieve
     * @param volumeName A pointer to a character buffer that receives the volume GUID path of the volume mounted at the location specified by volumeMountPoint.
     * @param cchBufferLength The length of the buffer to receive the volume GUID path
     * @return true if the volume GUID path is found
     */
    public boolean GetVolumeNameForVolumeMountPoint(String volumeMountPoint, char[] volumeName, int cchBufferLength) {
        return kernel.GetVolumeNameForVolumeMountPoint(volumeMountPoint, volumeName, cchBufferLength);
    }
}
