/*
 * Adds JNA bindings to kernel32 on top of those Kernel32 already declares. They cover enumerating
 * volumes and their mount points, reading volume information by root path or by open handle,
 * mapping paths and mount points to volume names, querying DOS device targets, getting a handle's
 * final path and getting the computer name. Text comes back in char arrays the caller allocates,
 * and each array's capacity is passed next to it, counted in characters. A BOOL result arrives as
 * a Java boolean, and false means the call failed, with details in the thread's last Win32 error.
 */
package com.jalvelio.disk.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32Ex extends Kernel32 {
    /**
     * Loaded once, when the interface initializes. UNICODE_OPTIONS makes JNA bind the
     * wide-character functions and pass Java Strings as UTF-16.
     */
    Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class, W32APIOptions.UNICODE_OPTIONS);

    boolean GetVolumeInformation(
            String lpRootPathName,
            char[] lpVolumeNameBuffer,
            int nVolumeNameSize,
            IntByReference lpVolumeSerialNumber,
            IntByReference lpMaximumComponentLength,
            IntByReference lpFileSystemFlags,
            char[] lpFileSystemNameBuffer,
            int nFileSystemNameSize
    );

    boolean GetVolumeInformationByHandleW(
            WinNT.HANDLE hFile,
            char[] lpVolumeNameBuffer,
            int nVolumeNameSize,
            IntByReference lpVolumeSerialNumber,
            IntByReference lpMaximumComponentLength,
            IntByReference lpFileSystemFlags,
            char[] lpFileSystemNameBuffer,
            int nFileSystemNameSize
    );


    /**
     * The returned search handle goes to FindNextVolume until that call returns false, and
     * FindVolumeClose must then release it. The three mount-point functions below follow the same
     * order.
     */
    WinNT.HANDLE FindFirstVolume(char[] lpszVolumeName, int cchBufferLength);

    boolean FindNextVolume(WinNT.HANDLE hFindVolume, char[] lpszVolumeName, int cchBufferLength);

    boolean FindVolumeClose(WinNT.HANDLE hFindVolume);

    boolean GetVolumePathNamesForVolumeName(String lpszVolumeName,
                                            char[] lpszVolumePathNames,
                                            int cchBufferLength,
                                            IntByReference lpcchReturnLength);

    WinNT.HANDLE FindFirstVolumeMountPoint(String lpszRootPathName, char[] lpszVolumeMountPoint, int cchBufferLength);

    boolean FindNextVolumeMountPoint(WinNT.HANDLE hFindVolumeMountPoint, char[] lpszVolumeMountPoint, int cchBufferLength);

    boolean FindVolumeMountPointClose(WinNT.HANDLE hFindVolumeMountPoint);

    int GetLogicalDriveStrings(
            int nBufferLength,
            char[] lpBuffer
    );

    boolean GetVolumePathName(String lpszFileName,
                              char[] lpszVolumePathName,
                              int cchBufferLength);


    boolean GetVolumeNameForVolumeMountPoint(String lpszVolumeMountPoint,
                                             char[] lpszVolumeName,
                                             int cchBufferLength);

    //[in]           COMPUTER_NAME_FORMAT NameType,
    //[out]          LPTSTR               lpBuffer,
    //[in, out]      LPDWORD              nSize
    boolean GetComputerNameEx(int nameType, char buffer[], IntByReference size);

    int QueryDosDevice(String lpDeviceName, char[] lpTargetPath, int ucchMax);

    int GetFinalPathNameByHandle(WinNT.HANDLE hFile, char[] lpszFilePath, int cchFilePath, int dwFlags);
}
