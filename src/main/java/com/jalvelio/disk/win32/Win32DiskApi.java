/*
 * Wraps Win32 kernel and NT native file-system calls for use on open file handles, turning failed
 * calls into IOExceptions whose messages come from the localized string resource. Each native call
 * runs inside a ResponsivenessMonitor session named after that call, and the session is closed by
 * try-with-resources even when the call throws. Most query helpers allocate a byte buffer sized by
 * the target structure's SIZE_IN_BYTES, fill it through a low-level wrapper, then parse it into an
 * information object. Setters go the other way: a builder serializes the values to bytes before
 * the call. Handles opened here are returned as SafeFileHandle objects that carry the string
 * resource, this API instance and a display name used in later error messages.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.HexFormat;
import com.jalvelio.disk.ResponsivenessMonitor;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.errors.win32.Win32IOException;
import com.jalvelio.scan.ItemRecallInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

public class Win32DiskApi implements RsRecallDiskApi {

    /**
     * Seeds the handle out-array in fileExists before the open; that array is only read after a
     * successful open.
     */
    static final long INVALID_HANDLE_VALUE = -1;

    /**
     * Supplies the localized message templates passed to Win32Errors and the names formatted in
     * refreshParentFolders; it is also handed to every SafeFileHandle created here.
     */
    private final StringResource strRes;
    /**
     * Shared by every wrapper: each native call is bracketed by monitor.enter(name) and the
     * session's close, so each call is reported under the Win32 or NT function name.
     */
    private final ResponsivenessMonitor monitor;

    /**
     * Lets callers such as tests build the API from a string resource alone, using a monitor on
     * the UTC system clock with a zero duration and an empty emitter factory.
     */
    @VisibleForTesting
    public Win32DiskApi(final StringResource strRes) {
        this(strRes, new ResponsivenessMonitor(Clock.systemUTC(), Duration.ZERO, ResponsivenessMonitor.EmitterFactory.empty()));
    }

    /**
     * Main constructor; both collaborators are stored as given and never replaced, so they are
     * shared for the lifetime of the object.
     */
    public Win32DiskApi(final StringResource strRes, final ResponsivenessMonitor monitor) {
        this.strRes = strRes;
        this.monitor = monitor;
    }

    /**
     * Queries into the whole array, starting at offset 0 with length data.length, so data must not
     * be null.
     */
    Win32IoStatusBlock queryInformationFile(final long handle, final int fileInformationClass, final byte[] data) {
        return queryInformationFile(handle, fileInformationClass, data, 0, data.length);
    }

    /**
     * Returns the raw status block without checking it; callers such as getFileInternalInfo decide
     * whether the status is a failure.
     */
    Win32IoStatusBlock queryInformationFile(final long handle, final int fileInformationClass, final byte[] data, final int offset, final int length) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("NtQueryInformationFile")) {
            return Win32NtDll.ntQueryInformationFile(handle, fileInformationClass, data, offset, length);
        }
    }

    /**
     * Passes the caller's window of data straight to the native directory query; the caller has to
     * interpret the status block and any partial results.
     */
    Win32IoStatusBlock queryDirectoryFile(
            final long handle,
            final int fileInformationClass,
            final byte[] data,
            final int offset,
            final int length) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("NtQueryDirectoryFile")) {
            return Win32NtDll.ntQueryDirectoryFile(handle, fileInformationClass, data, offset, length);
        }
    }

    /**
     * Whole-array form of the volume query, used by getFileVolumeInfo.
     */
    Win32IoStatusBlock queryVolumeInformationFile(final long handle, final int fileInformationClass, final byte[] data) {
        return queryVolumeInformationFile(handle, fileInformationClass, data, 0, data.length);
    }

    /**
     * Forces the release of memory currently allocated to the current process.
     *
     * @throws IOException if the free-memory request was not honoured for any reason by the operating system
     */
    public void emptyWorkingSetForCurrentProcess() throws IOException {
        // Wraps the current process pseudo-handle in a by-reference holder; the next line reads
        // the handle value stored in that holder's memory at offset 0 and passes it on as a raw
        // long.
        WinNT.HANDLEByReference targetHandle = new WinNT.HANDLEByReference(Kernel32.INSTANCE.GetCurrentProcess());

        int errorCode = Win32Kernel.EmptyWorkingSet(targetHandle.getPointer().getLong(0));
        // Any nonzero result is treated as a failure and turned into an IOException carrying the
        // interpreted message.
        if (errorCode != 0) {
            throw new IOException(Win32Errors.interpretIoError(strRes, errorCode));
        }
    }

    /**
     * Uses the same pattern as queryInformationFile, but targets volume information classes and
     * runs under the NtQueryVolumeInformationFile session name.
     */
    Win32IoStatusBlock queryVolumeInformationFile(
            final long handle,
            final int fileInformationClass,
            final byte[] data,
            final int offset,
            final int length) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("NtQueryVolumeInformationFile")) {
            return Win32NtDll.ntQueryVolumeInformationFile(handle, fileInformationClass, data, offset, length);
        }
    }

    /**
     * Reads a fixed-size basic-information record with GetFileInformationByHandleEx. A nonzero
     * return code becomes an IOException that names the handle's file.
     */
    FileBasicInformation getFileBasicInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileBasicInformation.SIZE_IN_BYTES];
        final int returnCode = getFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileBasicInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.basic.information"), handle.getFileName(), returnCode);
        }
        return new FileBasicInformation(data);
    }

    /**
     * Same fixed-buffer pattern as getFileBasicInfo, but reads the attribute-tag information
     * class.
     */
    FileAttributeTagInformation getFileAttributeTagInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileAttributeTagInformation.SIZE_IN_BYTES];
        final int returnCode = getFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileAttributeTagInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.attribute.tag.information"), handle.getFileName(), returnCode);
        }
        return new FileAttributeTagInformation(data);
    }

    /**
     * Goes through the NT volume query instead of the kernel call, so failure is detected from the
     * NTSTATUS in the status block and reported through the NTSTATUS overload of interpretIoError.
     */
    FileFsVolumeInformation getFileVolumeInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileFsVolumeInformation.SIZE_IN_BYTES];
        final Win32IoStatusBlock result = queryVolumeInformationFile(
                handle.getHandle(),
                NtFsInformationClass.FileFsVolumeInformation.getValue(),
                data);

        final NTSTATUS error = result.getStatus();
        if (error.isSuccess())
            return new FileFsVolumeInformation(data);
        else
            throw Win32Errors.interpretIoError(strRes.getString("could.not.read.file.volume.information"), handle.getFileName(), error);
    }

    /**
     * Reads the internal information class, the record that holds the file's id, into a fixed-size
     * buffer. A non-success NTSTATUS throws an exception with the file-id message.
     */
    FileInternalInformation getFileInternalInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileInternalInformation.SIZE_IN_BYTES];
        final Win32IoStatusBlock result = queryInformationFile(
                handle.getHandle(),
                NtFileInformationClass.FileInternalInformation.getValue(),
                data);

        final NTSTATUS error = result.getStatus();
        if (error.isSuccess())
            return new FileInternalInformation(data);
        else
            throw Win32Errors.interpretIoError(strRes.getString("could.not.read.file.id"), handle.getFileName(), error);
    }

    /**
     * Reads the extended-attribute information class in the same way as getFileInternalInfo and
     * parses it only when the status is a success.
     */
    FileEaInformation getFileEaInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileEaInformation.SIZE_IN_BYTES];
        final Win32IoStatusBlock result = queryInformationFile(
                handle.getHandle(),
                NtFileInformationClass.FileEaInformation.getValue(),
                data);

        final NTSTATUS error = result.getStatus();
        if (error.isSuccess())
            return new FileEaInformation(data);
        else
            throw Win32Errors.interpretIoError(strRes.getString("could.not.read.file.ea.size"), handle.getFileName(), error);
    }

    /**
     * Starts with a 0x400 (1024-byte) buffer because the number of hard links, and so the size of
     * the result, is not known in advance.
     */
    FileLinksInformation getFileLinksInfo(final SafeFileHandle handle) throws IOException {
        byte[] data = new byte[0x400];
        NTSTATUS error;

        // Grow the buffer to the size reported by the system until the links fit
        do {
            final Win32IoStatusBlock result = queryInformationFile(
                    handle.getHandle(),
                    NtFileInformationClass.FileHardLinkInformation.getValue(),
                    data);

            error = result.getStatus();
            if (error.isBufferOverflow()) {
                // Even on overflow, the header of the partial buffer holds the required size, so
                // it is parsed only to read getBytesNeeded.
                final FileLinksInformation information = new FileLinksInformation(data);
                data = Memory.newByteArray(information.getBytesNeeded());
            }
        } while (error.isBufferOverflow());

        // Exits the loop on any status other than overflow; only a success is parsed, and every
        // other status throws.
        if (error.isSuccess())
            return new FileLinksInformation(data);
        else
            throw Win32Errors.interpretIoError(strRes.getString("could.not.read.file.id"), handle.getFileName(), error);
    }

    FileStandardInformation getFileStandardInfo(final SafeFileHandle handle) throws IOException {
        final byte[] data = new byte[FileStandardInformation.SIZE_IN_BYTES];
        final int returnCode = getFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileStandardInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.standard.information"), handle.getFileName(), returnCode);
        }
        return new FileStandardInformation(data);
    }

    /**
     * Begins with the structure's fixed size, which may be too small for the variable-length file
     * name.
     */
    FileNameInformation getFileNameInfo(final SafeFileHandle handle) throws IOException {
        byte[] data = new byte[FileNameInformation.SIZE_IN_BYTES];

        int returnCode = getFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileNameInfo.getValue(), data);
        // The kernel wrapper reports a name that does not fit as ERROR_MORE_DATA; the buffer
        // already holds the name-length field at its start.
        if (returnCode == WinError.ERROR_MORE_DATA) {
            // More data needed, so make array big enough
            final int length = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Grows the array by that length on top of the header size. For example, a reported
            // length of 40 makes the new array 40 bytes longer than the first one. Only one retry
            // is made.
            data = new byte[data.length + length];
            returnCode = getFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileNameInfo.getValue(), data);
        }

        // Covers both the first call and the retry: any nonzero code left at this point, including
        // a second ERROR_MORE_DATA, throws.
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.file.name"), handle.getFileName(), returnCode);
        }
        return new FileNameInformation(data);
    }

    /**
     * Reads the type through a one-element out-array. The error check and the exception are thrown
     * inside the session, so the session is closed as the exception leaves the method.
     */
    int getFileType(final SafeFileHandle handle) throws IOException {
        try (final ResponsivenessMonitor.Session session = monitor.enter("GetFileType")) {
            final int[] type = new int[1];
            final int returnCode = Win32Kernel.GetFileType(handle.getHandle(), type);
            if (returnCode != 0) {
                throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.file.type"), handle.getFileName(), returnCode);
            }
            return type[0];
        }
    }

    /**
     * Raw wrapper that returns the kernel error code (0 on success); callers such as
     * getFileBasicInfo check it and build the exception.
     */
    int getFileInformationByHandleEx(final long handle, final int fileInformationClass, final byte[] data) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("GetFileInformationByHandleEx")) {
            return Win32Kernel.GetFileInformationByHandleEx(handle, fileInformationClass, data);
        }
    }

    /**
     * Passes every argument through unchanged. The one-element context array carries the native
     * read state, so callers keep the same array across successive calls on one handle; written
     * receives the byte count.
     */
    int backupRead(
            final long handle,
            final byte[] input,
            final int inputOffset,
            final int inputLength,
            final int[] written,
            final boolean processSecurity,
            final long[] context) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("BackupRead")) {
            return Win32Kernel.BackupRead(handle, input, inputOffset, inputLength, written, processSecurity, context);
        }
    }

    /**
     * Shares its context array with backupRead on the same handle; bytesSeeked receives how far
     * the stream position moved.
     */
    int backupSeek(
            final long handle,
            final long bytesToSeek,
            final long[] bytesSeeked,
            final long[] context) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("BackupSeek")) {
            return Win32Kernel.BackupSeek(handle, bytesToSeek, bytesSeeked, context);
        }
    }

    /**
     * Takes the same context array used by backupRead, so the native state can be released when
     * reading stops.
     */
    int backupReadAbort(
            final long handle,
            final boolean processSecurity,
            final long[] context) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("BackupReadAbort")) {
            return Win32Kernel.BackupReadAbort(handle, processSecurity, context);
        }
    }

    /**
     * Mirror of backupRead for restoring data: input is the source buffer, and written receives
     * how many bytes were consumed.
     */
    int backupWrite(
            final long handle,
            final byte[] input,
            final int inputOffset,
            final int inputLength,
            final int[] written,
            final boolean processSecurity,
            final long[] context) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("BackupWrite")) {
            return Win32Kernel.BackupWrite(handle, input, inputOffset, inputLength, written, processSecurity, context);
        }
    }

    /**
     * Takes the context array used by backupWrite, so the native write state can be released.
     */
    int backupWriteAbort(
            final long handle,
            final boolean processSecurity,
            final long[] context) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("BackupWriteAbort")) {
            return Win32Kernel.BackupWriteAbort(handle, processSecurity, context);
        }
    }

    /**
     * Convenience form that shares the file for reading and writing but not deletion, then
     * delegates to the full createFile.
     */
    SafeFileHandle createFile(
            final String fileName,
            final int desiredAccess,
            final int creationDisposition,
            final int flagsAndAttributes) throws IOException {
        return createFile(fileName, desiredAccess, Win32Constants.FILE_SHARE_READ | Win32Constants.FILE_SHARE_WRITE,
                creationDisposition, flagsAndAttributes);
    }

    /**
     * Opens through createFile0 and throws on any nonzero error, naming the caller's original
     * fileName rather than the converted one. On success, the raw handle from the out-array is
     * wrapped together with this API instance.
     */
    @Override
    public SafeFileHandle createFile(
            final String fileName,
            final int desiredAccess,
            final int shareMode,
            final int creationDisposition,
            final int flagsAndAttributes) throws IOException {
        final long[] handle = new long[1];
        final int error = createFile0(fileName, desiredAccess, shareMode, creationDisposition, flagsAndAttributes, handle);
        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("open.file.failed"), fileName, error);
        }
        return new SafeFileHandle(strRes, this, fileName, handle[0]);
    }

    /**
     * Converts the name with Win32FileUtils.getSafeFileName inside the session, so the conversion
     * is timed along with CreateFile. The opened handle is written to handle[0] and the error code
     * is returned unchecked.
     */
    private int createFile0(
            final String fileName,
            final int desiredAccess,
            final int shareMode,
            final int creationDisposition,
            final int flagsAndAttributes,
            final long[] handle) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("CreateFile")) {
            final String safeFileName = Win32FileUtils.getSafeFileName(fileName);
            return Win32Kernel.CreateFile(
                    safeFileName,
                    desiredAccess,
                    shareMode,
                    creationDisposition,
                    flagsAndAttributes,
                    handle);
        }
    }

    /**
     * Converts the name the same way as createFile0 and throws on any nonzero error, reporting the
     * caller's original name.
     */
    void createDirectory(final String fileName) throws IOException {
        try (final ResponsivenessMonitor.Session session = monitor.enter("CreateDirectory")) {
            final String safeFileName = Win32FileUtils.getSafeFileName(fileName);
            final int error = Win32Kernel.CreateDirectory(safeFileName);
            if (error != 0) {
                throw Win32Errors.interpretIoError(strRes, strRes.getString("create.dir.failed"), fileName, error);
            }
        }
    }

    /**
     * Answers the question by trying to open the file with fixed access, share and flag values and
     * OPEN_EXISTING, rather than by querying attributes.
     */
    boolean fileExists(final String fileName) throws IOException {
        final long[] handle = { INVALID_HANDLE_VALUE };
        final int error = createFile0(fileName,
                1048704,
                7,
                Win32Constants.OPEN_EXISTING,
                573571072,
                handle);

        switch (error) {
            // When the open succeeds, the probe handle is closed straight away; if the close
            // fails, the method throws instead of returning true.
            case 0: {
                final int closeError = closeHandle(handle[0]);
                if (closeError != 0) {
                    throw Win32Errors.interpretIoError(strRes, strRes.getString("close.file.failed"), fileName, closeError);
                }
                return true;
            }
            // Only ERROR_FILE_NOT_FOUND means "absent"; any other error, such as a missing parent
            // path or a denied open, goes to the default branch and throws.
            case Win32Constants.ERROR_FILE_NOT_FOUND:
                return false;
            default:
                throw Win32Errors.interpretIoError(strRes, strRes.getString("file.exists.failed"), fileName, error);

        }
    }

    /**
     * Returns the kernel error code unchecked; fileExists turns a nonzero value into an exception.
     */
    int closeHandle(final long handle) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("CloseHandle")) {
            return Win32Kernel.CloseHandle(handle);
        }
    }

    /**
     * Path-based form that returns the raw error code; the handle-based overload below throws
     * instead.
     */
    int setFileAttributes(final String path, final int dwFileAttributes) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("SetFileAttributes")) {
            return Win32Kernel.SetFileAttributes(path, dwFileAttributes);
        }
    }

    /**
     * Sets the attributes through the basic-information class; only the attributes field is given
     * to the builder before it serializes.
     */
    void setFileAttributes(final SafeFileHandle handle, final int attributes) throws IOException {
        final int error = setFileInformationByHandle(handle.getHandle(),
                Win32Constants.FileBasicInfo,
                BasicFileAttributeData.builder()
                        .attributes(attributes)
                        .toBytes());

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("set.file.attributes.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Writes the new length through the end-of-file information class, using the FileEndOfFileInfo
     * builder to lay out the bytes.
     */
    void setFileLength(final SafeFileHandle handle, final long length) throws IOException {
        final int error = setFileInformationByHandle(handle.getHandle(),
                Win32Constants.FileEndOfFileInfo,
                FileEndOfFileInfo.builder()
                    .endOfFile(length)
                    .toBytes());

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("set.end.of.file.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Uses the basic-information class with only lastWriteTime given to the builder, so no other
     * field is passed explicitly.
     */
    void setFileLastModified(final SafeFileHandle handle, final long lastModified) throws IOException {
        final int error = setFileInformationByHandle(handle.getHandle(),
                Win32Constants.FileBasicInfo,
                BasicFileAttributeData.builder()
                        .lastWriteTime(lastModified)
                        .toBytes());

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("set.last.modified.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Sets all four timestamps and the attributes in one SetFileInformationByHandle call; the
     * values are passed to the builder unchanged.
     */
    void setFileBasicInfo(final SafeFileHandle handle,
            final long changeTime,
            final long creationTime,
            final long lastAccessTime,
            final long lastWriteTime,
            final int attributes) throws IOException {

        final int error = setFileInformationByHandle(handle.getHandle(),
                Win32Constants.FileBasicInfo,
                BasicFileAttributeData.builder()
                        .changeTime(changeTime)
                        .creationTime(creationTime)
                        .lastAccessTime(lastAccessTime)
                        .lastWriteTime(lastWriteTime)
                        .attributes(attributes)
                        .toBytes());

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("set.timestamps.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Gives Long.MIN_VALUE as each of the four times and sets no attributes;
     * BasicFileAttributeData decides how that value is encoded in the bytes.
     */
    void preserveTimestamps(final SafeFileHandle handle) throws IOException {
        final int error = setFileInformationByHandle(handle.getHandle(),
                Win32Constants.FileBasicInfo,
                BasicFileAttributeData.builder()
                        .changeTime(Long.MIN_VALUE)
                        .creationTime(Long.MIN_VALUE)
                        .lastAccessTime(Long.MIN_VALUE)
                        .lastWriteTime(Long.MIN_VALUE)
                        .toBytes());

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("preserve.timestamps.failed"), handle.getFileName(), error);
        }
    }

    void setFileSparse(final SafeFileHandle handle, final boolean sparse) throws IOException {
        // With no input buffer, FSCTL_SET_SPARSE marks the file sparse, so only clearing the flag
        // needs an explicit buffer.
        if (sparse) {
            final int error = deviceIoControl(handle.getHandle(),
                    Win32Kernel.FSCTL_SET_SPARSE,
                    null,
                    0,
                    null,
                    0);

            if (error != 0) {
                throw Win32Errors.interpretIoError(strRes, strRes.getString("set.sparse.failed"), handle.getFileName(), error);
            }
        }
        else {
            // Clearing sends a FileSetSparseBuffer with setSparse(false) and its fixed size; no
            // output buffer is used.
            final int error = deviceIoControl(handle.getHandle(),
                    Win32Kernel.FSCTL_SET_SPARSE,
                    FileSetSparseBuffer.builder()
                        .setSparse(sparse)
                        .toBytes(),
                    FileSetSparseBuffer.SIZE_IN_BYTES,
                    null,
                    0);

            if (error != 0) {
                throw Win32Errors.interpretIoError(strRes, strRes.getString("unset.sparse.failed"), handle.getFileName(), error);
            }
        }
    }

    /**
     * Sends FSCTL_SET_ZERO_DATA with fileOffset = offset and beyondFinalZero = length, as
     * serialized by FileZeroDataInformation.
     */
    void setFileZeroData(
            final SafeFileHandle handle,
            final long offset,
            final long length) throws IOException {
        try (final ResponsivenessMonitor.Session session = monitor.enter("DeviceIoControl")) {
            final int error = deviceIoControl(handle.getHandle(),
                    Win32Kernel.FSCTL_SET_ZERO_DATA,
                    FileZeroDataInformation.builder()
                            .fileOffset(offset)
                            .beyondFinalZero(length)
                            .toBytes(),
                    FileZeroDataInformation.SIZE_IN_BYTES,
                    null,
                    0);

            if (error != 0) {
                throw Win32Errors.interpretIoError(strRes, strRes.getString("set.zero.data.failed"), handle.getFileName(), error);
            }
        }
    }

    /**
     * Returns the raw DeviceIoControl error code without throwing, so the caller must check it.
     * The whole reparseData array is offered as the output buffer, and nothing is sent as input.
     */
    @Override
    public int getReparsePoint(
            final SafeFileHandle handle,
            final byte[] reparseData) throws IOException {
        return deviceIoControl(handle.getHandle(),
                Win32Kernel.FSCTL_GET_REPARSE_POINT,
                null,
                0,
                reparseData,
                reparseData.length);
    }

    /**
     * Sends the whole reparseData array as input with no output buffer, and throws on any nonzero
     * error.
     */
    void setReparsePoint(final SafeFileHandle handle, final byte[] reparseData) throws IOException {
        final int error = deviceIoControl(handle.getHandle(),
                Win32Kernel.FSCTL_SET_REPARSE_POINT,
                reparseData,
                reparseData.length,
                null,
                0);

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("set.reparse.point.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Same call shape as setReparsePoint but with the delete control code; reparseData is the
     * input that identifies the reparse point to remove.
     */
    void deleteReparsePoint(final SafeFileHandle handle, final byte[] reparseData) throws IOException {
        final int error = deviceIoControl(handle.getHandle(),
                Win32Kernel.FSCTL_DELETE_REPARSE_POINT,
                reparseData,
                reparseData.length,
                null,
                0);

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("delete.reparse.point.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Builds a StoragePropertyQuery in place over the query array (the setters write into it),
     * asks for the standard query of the device property, and parses a fixed-size descriptor. The
     * same code pattern is repeated in getStorageAccessAlignment.
     */
    public StorageDeviceDescriptor getStorageDevice(final SafeFileHandle handle) throws IOException {
        final byte[] query = new byte[StoragePropertyQuery.SIZE_IN_BYTES];
        final StoragePropertyQuery storagePropertyQuery = new StoragePropertyQuery(query);
        storagePropertyQuery.setStoragePropertyId(StoragePropertyQuery.StoragePropertyId.StorageDeviceProperty);
        storagePropertyQuery.setQueryType(StoragePropertyQuery.QueryType.PropertyStandardQuery);

        // The output buffer has exactly the descriptor's fixed size; only those bytes are parsed
        // afterwards.
        final byte[] bytes = new byte[StorageDeviceDescriptor.SIZE_IN_BYTES];
        final int error =
                deviceIoControl(handle.getHandle(),
                        Win32Kernel.IOCTL_STORAGE_QUERY_PROPERTY,
                        query,
                        query.length,
                        bytes,
                        bytes.length);

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("storage.device.query.failed"), handle.getFileName(), error);
        }
        return new StorageDeviceDescriptor(bytes);
    }

    /**
     * Same query steps as getStorageDevice, but asks for the access-alignment property and parses
     * the matching descriptor.
     */
    StorageAccessAlignmentDescriptor getStorageAccessAlignment(final SafeFileHandle handle) throws IOException {
        final byte[] query = new byte[StoragePropertyQuery.SIZE_IN_BYTES];
        final StoragePropertyQuery storagePropertyQuery = new StoragePropertyQuery(query);
        storagePropertyQuery.setStoragePropertyId(StoragePropertyQuery.StoragePropertyId.StorageAccessAlignmentProperty);
        storagePropertyQuery.setQueryType(StoragePropertyQuery.QueryType.PropertyStandardQuery);

        final byte[] bytes = new byte[StorageAccessAlignmentDescriptor.SIZE_IN_BYTES];
        final int error =
                deviceIoControl(handle.getHandle(),
                        Win32Kernel.IOCTL_STORAGE_QUERY_PROPERTY,
                        query,
                        query.length,
                        bytes,
                        bytes.length);

        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("storage.access.alignment.query.failed"), handle.getFileName(), error);
        }
        return new StorageAccessAlignmentDescriptor(bytes);
    }

    /**
     * Shared control-code wrapper. The byte count returned by the native call goes into a local
     * array and is dropped, so callers see only the error code.
     */
    private int deviceIoControl(
            final long handle,
            final int controlCode,
            final byte[] inBuffer,
            final int inBufferSize,
            final byte[] outBuffer,
            final int outBufferSize) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("DeviceIoControl")) {
            final int[] bytesReturned = new int[1];
            return Win32Kernel.DeviceIoControl(handle, controlCode, inBuffer, inBufferSize, outBuffer, outBufferSize, bytesReturned);
        }
    }

    /**
     * Marks the file for deletion on close, or clears that mark.
     *
     * @param handle    A valid file handle
     * @param delete    Whether the file should be deleted
     * @throws IOException  if an I/O error occurs
     */
    void setFileDisposition(final SafeFileHandle handle, final boolean delete) throws IOException {
        // The disposition record is a single byte: 1 requests deletion when the handle closes, and
        // 0 clears that request.
        final int error = setFileInformationByHandle(handle.getHandle(), Win32Constants.FileDispositionInfo, new byte[] { delete ? (byte)1 : (byte)0 });
        if (0 != error) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.file.disposition.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Sets the end-of-file position of the file.
     *
     * @param handle    A valid file handle
     * @param endOfFile Intended new length of the file
     * @throws IOException  if an I/O error occurs
     */
    void setEndOfFile(final SafeFileHandle handle, final long endOfFile) throws IOException {
        // Allocates the structure's full size (zero-filled) and writes the length as a
        // little-endian long at offset 0. For example, 4096 (0x1000) gives bytes 00 10 00 00 00 00
        // 00 00 at the start.
        final ByteBuffer buffer = ByteBuffer.allocate(FileEndOfFileInfo.SIZE_IN_BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(endOfFile);
        final int error = setFileInformationByHandle(handle.getHandle(), Win32Constants.FileEndOfFileInfo, buffer.array());
        if (0 != error) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.end.of.file.failed"), handle.getFileName(), error);
        }
    }

    /**
     * Shared setter wrapper: it returns the kernel error code, and every handle-based setter above
     * builds its exception from that code.
     */
    int setFileInformationByHandle(
            final long handle,
            final int fileInformationClass,
            final byte[] data) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("SetFileInformationByHandle")) {
            return Win32Kernel.SetFileInformationByHandle(handle, fileInformationClass, data);
        }
    }

    /**
     * Passes the absolute or relative move method through unchanged and returns the error code.
     */
    int setFilePointerEx(final long handle, final long position, final int method) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("SetFilePointerEx")) {
            return Win32Kernel.SetFilePointerEx(handle, position, method);
        }
    }

    /**
     * Reads up to inputLength bytes into input starting at inputOffset; read[0] receives the
     * count, and the error code is returned unchecked.
     */
    int readFile(
            final long handle,
            final byte[] input,
            final int inputOffset,
            final int inputLength,
            final int[] read) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("ReadFile")) {
            return Win32Kernel.ReadFile(handle, input, inputOffset, inputLength, read);
        }
    }

    /**
     * Writes inputLength bytes from input starting at inputOffset; written[0] receives the count
     * actually written.
     */
    int writeFile(
            final long handle,
            final byte[] input,
            final int inputOffset,
            final int inputLength,
            final int[] written) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("WriteFile")) {
            return Win32Kernel.WriteFile(handle, input, inputOffset, inputLength, written);
        }
    }

    /**
     * Serializes recallInfo into one buffer that is passed as both the input and the output of the
     * control call, so the driver can write the progress back over it.
     */
    @Override
    public RsRecallResult recallFile(final SafeFileHandle handle, final ItemRecallInfo recallInfo) throws IOException {
        final byte[] buffer = RsRecallFileInformation.toBytes(recallInfo);
        final int[] bytesReturned = new int[1];

        try (final ResponsivenessMonitor.Session session = monitor.enter("RsRecallFile")) {
            final int errorCode = Win32Kernel.DeviceIoControl(
                    handle.getHandle(), FSCTL_RS_RECALL_FILE, buffer, buffer.length, buffer, buffer.length, bytesReturned);
            // The buffer is parsed before the error code is looked at, so every outcome, including
            // the lock-conflict retry, can carry the updated recall info.
            final ItemRecallInfo nextRecallInfo = RsRecallFileInformation.fromBytes(buffer);
            switch (errorCode) {
                case 0:
                    return new RsRecallResult(RsRecallResult.Status.SUCCESS, nextRecallInfo);

                case ERROR_INVALID_FUNCTION:
                    return new RsRecallResult(RsRecallResult.Status.INVALID_FUNCTION, nextRecallInfo);

                // Both the NTSTATUS and the Win32 forms of "not a reparse point" end the recall as
                // COMPLETED. The parsed block index is kept, and the second ItemRecallInfo
                // argument is set to 0.
                case STATUS_NOT_A_REPARSE_POINT:
                case ERROR_NOT_A_REPARSE_POINT:
                    return new RsRecallResult(RsRecallResult.Status.COMPLETED, new ItemRecallInfo(nextRecallInfo.getBlockIndex(), 0));

                // Deleted and delete-pending files also end the recall, each with its own status,
                // the kept block index and 0 as the second argument.
                case STATUS_FILE_DELETED:
                    return new RsRecallResult(RsRecallResult.Status.DELETED, new ItemRecallInfo(nextRecallInfo.getBlockIndex(), 0));

                case STATUS_DELETE_PENDING:
                    return new RsRecallResult(RsRecallResult.Status.DELETE_PENDING, new ItemRecallInfo(nextRecallInfo.getBlockIndex(), 0));

                // A lock conflict returns RETRY with the parsed info unchanged, so a later call
                // can resume from that state.
                case STATUS_FILE_LOCK_CONFLICT:
                    return new RsRecallResult(RsRecallResult.Status.RETRY, nextRecallInfo);

                // Any other code, including failures of the call itself, throws a Win32IOException
                // that names the file; the session is closed as the exception leaves the method.
                default:
                    throw new Win32IOException(Win32Errors.interpretIoError(strRes, errorCode), handle.getFileName());
            }
        }
    }

    /**
     * Returns the kernel error code unchecked.
     */
    int flushFileBuffers(final long handle) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("FlushFileBuffers")) {
            return Win32Kernel.FlushFileBuffers(handle);
        }
    }

    /**
     * Opens every parent directory of the hard links of the passed file by its file id and, through it,
     * opens each link of the file by name and reads its basic information.
     *
     * @param handle    SafeFileHandle to refresh the parent folders of
     * @throws IOException  if an I/O error occurs
     */
    void refreshParentFolders(final SafeFileHandle handle) throws IOException {
        // The link list comes from getFileLinksInfo, so it grows its buffer as needed and throws
        // if the links cannot be read.
        final FileLinksInformation links = getFileLinksInfo(handle);
        // A file with at most one link returned has no other parent directory to visit, so nothing
        // is opened.
        if (links.getEntriesReturned() <= 1) {
            // Nothing to do unless the file has more than one link
            return;
        }

        // ArrayListMultimap keeps every link name under its parent id in insertion order. For
        // example, links a\x, b\y and a\z give two keys, with x and z listed under a.
        final Multimap<Long, String> parents = ArrayListMultimap.create();
        for (FileLinksInformation.Entry link : links) {
            parents.put(link.getParentFileId(), link.getFileName());
        }

        // Read all unique parent directories out of the link nodes and open each parent as a handle.
        for (final Map.Entry<Long, Collection<String>> parentEntry : parents.asMap().entrySet()) {
            final long parentFileId = parentEntry.getKey();
            // The formatted name is only a display name built from the hex parent id and the
            // file's name; it is attached to the handle and its error messages and is not used to
            // open anything.
            final String parentFileName = strRes.format("parent.0.of.1",
                    new Object[] { HexFormat.toHexString(parentFileId), handle.getFileName() });
            // Opens each distinct parent once, by file id, relative to the original handle and
            // with fixed access, share and option values. try-with-resources closes the parent
            // after all of its children have been handled.
            try (SafeFileHandle parent = createFileRelativeById(handle, parentFileId,
                    1048609, 0, 0,
                    3, 1, 24593, parentFileName)) {
                // Having a valid parent handle, for each of the children (node link within the parent) query only basic information.
                for (final String childName : parentEntry.getValue()) {
                    final String childFileName = strRes.format("child.0.via.parent.1.of.2",
                            new Object[] { childName, HexFormat.toHexString(parentFileId), handle.getFileName() });
                    // Opens each link by its name relative to the parent handle. The basic
                    // information read on the next line is thrown away, because the open and query
                    // themselves are the goal. Any failure throws and skips the remaining parents
                    // and children.
                    try (SafeFileHandle child = createFileRelativeByName(parent, childName,
                            1048704, 0, 0, 7,
                            1, 2113616, childFileName)) {
                        getFileBasicInfo(child);
                    }
                }
            }
        }
    }

    /**
     * statusOut receives the native I/O status but is not examined; success is judged only from
     * the returned NTSTATUS. The caller-supplied fileName becomes the handle's display name.
     */
    SafeFileHandle createFileRelativeById(
            final SafeFileHandle handle,
            final long fileId,
            final int desiredAccess,
            final int allocationSize,
            final int fileAttributes,
            final int shareAccess,
            final int createDisposition,
            final int createOptions,
            final String fileName) throws IOException {
        final long[] handleOut = new long[1];
        final int[] statusOut = new int[1];
        final NTSTATUS error = createFileRelativeById0(handle, fileId, desiredAccess, allocationSize, fileAttributes, shareAccess,
                createDisposition, createOptions, handleOut, statusOut);
        if (error.isSuccess()) {
            return new SafeFileHandle(strRes, this, fileName, handleOut[0]);
        }
        throw Win32Errors.interpretIoError(strRes.getString("open.file.failed"), fileName, error);
    }

    /**
     * Adds FILE_OPEN_BY_FILE_ID to createOptions, so NtCreateFile treats fileId as a file id
     * resolved on the volume of the given handle instead of as a name.
     */
    private NTSTATUS createFileRelativeById0(
            final SafeFileHandle handle,
            final long fileId,
            final int desiredAccess,
            final int allocationSize,
            final int fileAttributes,
            final int shareAccess,
            final int createDisposition,
            final int createOptions,
            final long[] handleOut,
            final int[] statusOut) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("NtCreateFile")) {
            return Win32NtDll.ntCreateFile(
                    handleOut,
                    desiredAccess,
                    handle.getHandle(),
                    fileId,
                    statusOut,
                    allocationSize,
                    fileAttributes,
                    shareAccess,
                    createDisposition,
                    createOptions | Win32Constants.FILE_OPEN_BY_FILE_ID);
        }
    }

    /**
     * Counterpart of createFileRelativeById that resolves path relative to the directory behind
     * handle; on failure it throws with fileName as the reported name.
     */
    SafeFileHandle createFileRelativeByName(
            final SafeFileHandle handle,
            final String path,
            final int desiredAccess,
            final int allocationSize,
            final int fileAttributes,
            final int shareAccess,
            final int createDisposition,
            final int createOptions,
            final String fileName) throws IOException {
        final long[] handleOut = new long[1];
        final int[] statusOut = new int[1];
        final NTSTATUS error = createFileRelativeByName0(handle, path, desiredAccess, allocationSize, fileAttributes, shareAccess,
                createDisposition, createOptions, handleOut, statusOut);

        if (error.isSuccess()) {
            return new SafeFileHandle(strRes, this, fileName, handleOut[0]);
        }

        throw Win32Errors.interpretIoError(strRes.getString("open.file.failed"), fileName, error);
    }

    /**
     * Passes the options through without the by-id flag, so path is opened as a name relative to
     * the given handle.
     */
    private NTSTATUS createFileRelativeByName0(
            final SafeFileHandle handle,
            final String path,
            final int desiredAccess,
            final int allocationSize,
            final int fileAttributes,
            final int shareAccess,
            final int createDisposition,
            final int createOptions,
            final long[] handleOut,
            final int[] statusOut) {
        try (final ResponsivenessMonitor.Session session = monitor.enter("NtCreateFile")) {
            return Win32NtDll.ntCreateFile(
                    handleOut,
                    desiredAccess,
                    handle.getHandle(),
                    path,
                    statusOut,
                    allocationSize,
                    fileAttributes,
                    shareAccess,
                    createDisposition,
                    createOptions);
        }
    }
}
