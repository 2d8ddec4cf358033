/*
 * Looks up four NtDll entry points once, when the class initializes. Each static wrapper then
 * hands the stored address, together with the call's arguments, to a matching native method. The
 * query wrappers create a one-element array for the status information and pair it with the
 * returned code in a Win32IoStatusBlock. The two ntCreateFile overloads return only the status and
 * leave the handle and the I/O status in arrays the caller supplies. No wrapper checks the status,
 * so callers must test it before they use any output buffer.
 */
package com.jalvelio.disk.win32;

class Win32NtDll {
    private static final String ntDllName = "NtDll.dll";

    private static final long ntCreateFile;
    private static final long ntQueryInformationFileHandle;
    private static final long ntQueryDirectoryFileHandle;
    private static final long ntQueryVolumeInformationFileHandle;

    static {
        // The library must load first, because every lookup needs its module handle. Using
        // Win32Kernel here also runs that class's static block. If the load or any lookup throws,
        // this static block fails, class initialization fails, and every later use of the class
        // fails too.
        final long moduleHandle = Win32Kernel.loadLibrary(ntDllName);
        ntCreateFile = Win32Kernel.getProcAddress(moduleHandle, "NtCreateFile");
        ntQueryInformationFileHandle = Win32Kernel.getProcAddress(moduleHandle, "NtQueryInformationFile");
        ntQueryDirectoryFileHandle = Win32Kernel.getProcAddress(moduleHandle, "NtQueryDirectoryFile");
        ntQueryVolumeInformationFileHandle = Win32Kernel.getProcAddress(moduleHandle, "NtQueryVolumeInformationFile");
    }

    /**
     * The result lands in fsInfo from fsInfoOffset onward, filling at most length bytes. io[0] is
     * read only after the native call returns, and getInformation then exposes it.
     */
    static Win32IoStatusBlock ntQueryInformationFile(final long handle, final int fsInfoClass,
                                                     byte[] fsInfo, int fsInfoOffset, int length) {
        final int[] io = new int[1];
        final NTSTATUS status = new NTSTATUS(NtQueryInformationFile(ntQueryInformationFileHandle, handle, fsInfoClass, fsInfo, fsInfoOffset, length, io));
        return new Win32IoStatusBlock(status, io[0]);
    }

    private static native int NtQueryInformationFile(long procAddress, long handle, int infoClass, byte[] fileInfo, int offset, int len, int[] ioStatusInformation);

    /**
     * Buffer and status handling match ntQueryInformationFile. When a directory query has no
     * entries left, it reports this through the status, which NTSTATUS.isNoMoreFiles detects.
     */
    static Win32IoStatusBlock ntQueryDirectoryFile(final long handle, final int fileInformationClass,
                                                   byte[] fileInformation, int fileInformationOffset, int length) {
        final int[] io = new int[1];
        final NTSTATUS status = new NTSTATUS(NtQueryDirectoryFile(ntQueryDirectoryFileHandle, handle, fileInformationClass,
                fileInformation, fileInformationOffset, length, io));
        return new Win32IoStatusBlock(status, io[0]);
    }

    private static native int NtQueryDirectoryFile(long procAddress, long handle, int fileInfoClass,
                                                   byte[] fileInfo, int offset, int len, int[] ioStatusInformation);

    /**
     * Handling matches the other queries, but the stored NtQueryVolumeInformationFile address is
     * used, so fsInfoClass chooses a volume-level information class.
     */
    static Win32IoStatusBlock ntQueryVolumeInformationFile(final long handle, final int fsInfoClass,
                                                           byte[] fsInfo, int fsInfoOffset, int length) {
        final int[] io = new int[1];
        final NTSTATUS status = new NTSTATUS(NtQueryVolumeInformationFile(ntQueryVolumeInformationFileHandle, handle, fsInfoClass, fsInfo, fsInfoOffset, length, io));
        return new Win32IoStatusBlock(status, io[0]);
    }

    private static native int NtQueryVolumeInformationFile(long procAddress, long handle, int fileInfoClass,
                                                           byte[] fileInfo, int offset, int len, int[] ioStatusInformation);

    /**
     * This overload opens by numeric FileId relative to ParentHandle. FileHandle and IoStatusBlock
     * are arrays the caller passes in for the native call to fill, and FileHandle should be used
     * only after the returned status has been checked.
     */
    static NTSTATUS ntCreateFile(final long[] FileHandle, int DesiredAccess, final long ParentHandle, final long FileId,
                                 int[] IoStatusBlock, final long AllocationSize, final int FileAttributes,
                                 final int ShareAccess, final int CreateDisposition, final int CreateOptions) {
        return new NTSTATUS(NtCreateFile(ntCreateFile, FileHandle, DesiredAccess, ParentHandle, FileId, IoStatusBlock, AllocationSize,
                FileAttributes, ShareAccess, CreateDisposition, CreateOptions));
    }

    private static native int NtCreateFile(long procAddress, final long[] FileHandle, int DesiredAccess, final long ParentHandle, final long FileId,
                                           int[] IoStatusBlock, final long AllocationSize, final int FileAttributes,
                                           final int ShareAccess, final int CreateDisposition, final int CreateOptions);

    /**
     * Works like the FileId overload but names the target by Path. Java chooses between the two
     * overloads from the static type of the fourth argument, long or String.
     */
    static NTSTATUS ntCreateFile(final long[] FileHandle, int DesiredAccess, final long ParentHandle, final String Path,
                                 int[] IoStatusBlock, final long AllocationSize, final int FileAttributes,
                                 final int ShareAccess, final int CreateDisposition, final int CreateOptions) {
        return new NTSTATUS(NtCreateFile(ntCreateFile, FileHandle, DesiredAccess, ParentHandle, Path, IoStatusBlock, AllocationSize,
                FileAttributes, ShareAccess, CreateDisposition, CreateOptions));
    }

    private static native int NtCreateFile(long procAddress, final long[] FileHandle, int DesiredAccess, final long ParentHandle, final String Path,
                                           int[] IoStatusBlock, final long AllocationSize, final int FileAttributes,
                                           final int ShareAccess, final int CreateDisposition, final int CreateOptions);
}
