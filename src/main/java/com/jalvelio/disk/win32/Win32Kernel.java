package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.errors.win32.GetProcessAddressException;
import com.jalvelio.errors.win32.LibraryNotLoadedException;

/**
 * Native entry points implemented in the a5native library. Most return a nonzero int on success,
 * in the manner of BOOL, with out-values passed back through single-element arrays.
 */
public class Win32Kernel extends Win32Constants {

    /**
     * These hide the inherited constants of the same value so that Win32Kernel.X resolves here.
     */
    static final long INVALID_HANDLE_VALUE = -1;
    static final int FIND_FIRST_EX_LARGE_FETCH = 2;
    static final int FSCTL_SET_SPARSE = 0x000900C4;
    static final int FSCTL_SET_ZERO_DATA = 0x000980C8;
    static final int FSCTL_SET_REPARSE_POINT = 0x000900A4;
    static final int FSCTL_GET_REPARSE_POINT = 0x000900A8;
    static final int FSCTL_DELETE_REPARSE_POINT = 0x000900AC;

    static final int IOCTL_DISK_GET_DRIVE_LAYOUT_EX = 0x00070050;

    static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x002D1400;

    static {
        // The library must load before any native method here is called, or the calls fail with
        // UnsatisfiedLinkError.
        NativeUtils.loadWindowsLibrary("a5native");
    }

    //WINBASEAPI HMODULE WINAPI LoadLibraryW(LPCWSTR lpLibFileName);
    static long loadLibrary(final String fileName) {
        long[] moduleHandle = new long[1];
        final int result = LoadLibrary(fileName, moduleHandle);
        // The native wrapper returns an error code, not a module handle, and zero means the handle
        // is in moduleHandle[0].
        if (result == ERROR_SUCCESS) {
            return moduleHandle[0];
        }
        throw new LibraryNotLoadedException("Could not load library '" + fileName + "' error code: " + result);
    }

    //FARPROC GetProcAddress([in] HMODULE hModule, [in] LPCSTR lpProcName)
    static long getProcAddress(final long moduleHandle, final String procName) {
        long[] procAddress = new long[1];
        // The name is passed as a Java String and converted by the native side.
        final int result = GetProcAddress(moduleHandle, procName, procAddress);
        if (result == ERROR_SUCCESS) {
            return procAddress[0];
        }
        throw new GetProcessAddressException("Could not get process address for '" + procName + "' error code: " + result);
    }

    private static native int LoadLibrary(String fileName, long[] moduleHandle);

    private static native int GetProcAddress(long moduleHandle, String procName, long[] procAddress);

    //WINBASEAPI HANDLE WINAPI FindFirstFileExW(
    //  [in]            LPCWSTR            lpFileName,
    //  [in]            FINDEX_INFO_LEVELS fInfoLevelId,
    //  [out]           LPVOID             lpFindFileData,
    //  [in]            FINDEX_SEARCH_OPS  fSearchOp,
    //  [in, optional]  LPVOID             lpSearchFilter,
    //  [in]            DWORD              dwAdditionalFlags
    //);

    private native static int FindFirstFile0(String wPath, int infoLevel, int additionalFlag, long[] result, byte[] data);

    static int FindFirstFile(String wPath, int infoLevel, int additionalFlag, long[] result, byte[] data) {
        // The handle is preset to invalid so that callers see -1 if the native call fails without
        // writing it.
        result[0] = Win32Kernel.INVALID_HANDLE_VALUE;
        return FindFirstFile0(wPath, infoLevel, additionalFlag, result, data);
    }

    // BOOL FindNextFileW([in] HANDLE hFindFile, [out] LPWIN32_FIND_DATAW lpFindFileData)
    static native int FindNextFile(long handle, byte[] data);

    //BOOL FindClose([in, out] HANDLE hFindFile)
    static native int FindClose(long handle);

    //WINBASEAPI BOOL WINAPI GetFileAttributesExW([in] LPCWSTR lpFileName, [in] GET_FILEEX_INFO_LEVELS fInfoLevelId, [out] LPVOID lpFileInformation)
    static native int GetFileAttributesEx(String wPath, byte[] data);

    //WINADVAPI BOOL WINAPI GetFileSecurityW([in] LPCWSTR lpFileName, [in] SECURITY_INFORMATION RequestedInformation, [out, optional] PSECURITY_DESCRIPTOR pSecurityDescriptor, [in] DWORD nLength, [out] LPDWORD lpnLengthNeeded)
    static native int GetFileSecurityLength(String wPath);

    /**
     * The buffer should be sized from GetFileSecurityLength first.
     */
    static native int GetFileSecurity(String wPath, byte[] securityDescriptor);

    //WINBASEAPI HANDLE WINAPI CreateFileW([in] LPCWSTR lpFileName, [in] DWORD dwDesiredAccess, [in] DWORD dwShareMode, [in, optional] LPSECURITY_ATTRIBUTES lpSecurityAttributes, [in] DWORD dwCreationDisposition, [in] DWORD dwFlagsAndAttributes, [in, optional] HANDLE hTemplateFile)
    private native static int CreateFile0(String fileName, int access, int share, int disposition, int flagsAndAttributes, long[] result);

    static int CreateFile(String fileName, int access, int share, int disposition, int flagsAndAttributes, long[] result) {
        // The handle is preset to invalid for the same reason as in FindFirstFile.
        result[0] = Win32Kernel.INVALID_HANDLE_VALUE;
        return CreateFile0(fileName, access, share, disposition, flagsAndAttributes, result);
    }

    //BOOL CreateDirectoryW([in] LPCWSTR lpPathName, LPSECURITY_ATTRIBUTES lpSecurityAttributes);
    static native int CreateDirectory(String wPath);

    //BOOL ReadFile([in] HANDLE hFile, [out, optional] LPVOID lpBuffer, [in] DWORD nNumberOfBytesToRead, [out, optional] LPDWORD lpNumberOfBytesRead, [in, out, optional] LPOVERLAPPED lpOverlapped)
    static native int ReadFile(long handle, byte[] bytes, int start, int stop, int[] result);

    //BOOL WriteFile ([in] HANDLE hFile, [in] LPCVOID lpBuffer, [in] DWORD nNumberOfBytesToWrite, [out, optional] LPDWORD lpNumberOfBytesWritten, [in, out, optional] LPOVERLAPPED lpOverlapped);
    static native int WriteFile(long handle, byte[] bytes, int start, int stop, int[] result);

    //DWORD GetFileType([in] HANDLE hFile);
    static native int GetFileType(long handle, int[] fileType);

    //BOOL WINAPI GetFileInformationByHandle([in] HANDLE hFile, [out] LPBY_HANDLE_FILE_INFORMATION lpFileInformation)
    static native int GetFileInformationByHandle(long handle, byte[] handleFileInformation);

    //BOOL GetFileInformationByHandleEx([in] HANDLE hFile, [in] FILE_INFO_BY_HANDLE_CLASS FileInformationClass, [out] LPVOID lpFileInformation, [in] DWORD dwBufferSize)
    static native int GetFileInformationByHandleEx(long handle, int fileInfoClass, byte[] fileInformation);

    //BOOL SetFileAttributesW([in] LPCWSTR lpFileName, [in] DWORD dwFileAttributes)
    static native int SetFileAttributes(String wPath, int fileAttribs);

    //BOOL SetFileInformationByHandle([in] HANDLE hFile, [in] FILE_INFO_BY_HANDLE_CLASS FileInformationClass, [in] LPVOID lpFileInformation, [in] DWORD dwBufferSize)
    static native int SetFileInformationByHandle(long handle, int fileInfoClass, byte[] fileInformation);

    //BOOL BackupRead([in] HANDLE hFile, [in, out] LPBYTE lpBuffer, [in] DWORD nNumberOfBytesToRead, [out] LPDWORD lpNumberOfBytesRead, [in] BOOL bAbort, [in] BOOL bProcessSecurity, [in, out] LPVOID* lpContext)
    static native int BackupRead(long handle, byte[] buffer, int offset, int len, int[] lengthOut, boolean bAbort, long[] lpContext);

    //BOOL BackupSeek([in] HANDLE hFile, [in] DWORD dwLowBytesToSeek, [in] DWORD dwHighBytesToSeek, [out] LPDWORD lpdwLowByteSeeked, [out] LPDWORD lpdwHighByteSeeked, [in, out] LPVOID *lpContext)
    static native int BackupSeek(long handle, long nLowSeek, long[] bytesSeeked, long[] lpContext);

    //BOOL BackupWrite([in] HANDLE hFile, [in] LPBYTE lpBuffer, [in] DWORD nNumberOfBytesToWrite, [out] LPDWORD lpNumberOfBytesWritten, [in] BOOL bAbort, [in] BOOL bProcessSecurity, [in, out] LPVOID *lpContext)
    static native int BackupWrite(long handle, byte[] arr, int offset, int len, int[] bytesWrite, boolean abort, long[] lpContext);

    /**
     * These pass the same lpContext as the read or write loop so that the native side can free the
     * backup context.
     */
    static native int BackupReadAbort(long handle, boolean abort, long[] lpContext);

    static native int BackupWriteAbort(long handle, boolean abort, long[] lpContext);


    //BOOL CloseHandle([in] HANDLE hObject);
    static native int CloseHandle(long handle);

    //BOOL WINAPI SetFilePointerEx([in] HANDLE hFile, [in] LARGE_INTEGER liDistanceToMove, [out, optional] PLARGE_INTEGER lpNewFilePointer, [in] DWORD dwMoveMethod)
    static native int SetFilePointerEx(long handle, long move, int method);

    //BOOL FlushFileBuffers([in] HANDLE hFile)
    static native int FlushFileBuffers(long handle);

    //BOOL EmptyWorkingSet( HANDLE hProcess );
    static native int EmptyWorkingSet(long process);

    //BOOL WINAPI DeviceIoControl(HANDLE hDevice, DWORD dwIoControlCode, LPVOID lpInBuffer, DWORD nInBufferSize, LPVOID lpOutBuffer, DWORD nOutBufferSize, LPDWORD lpBytesReturned, LPOVERLAPPED lpOverlapped)
    static native int DeviceIoControl(long hDevice, int controlCode, byte[] inBuffer, int inBufferSize, byte[] outBuffer, int outBufferSize, int[] bytesReturned);
}
