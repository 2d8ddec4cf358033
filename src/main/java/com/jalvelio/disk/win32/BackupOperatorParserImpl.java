/*
 * Opens one file handle in the constructor through Win32DiskApi and answers every query against
 * it: the basic, attribute-tag, internal, standard and name information, the list of named
 * streams, and backup read contexts. The handle gets the access from FileAccess, share mode 3 and
 * flags chosen by openReparsePoint, and a failed open throws from the constructor. Reparse-tag
 * exclusion is delegated to the supplied predicate. close releases the handle that all read
 * contexts created here share.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.sun.jna.platform.win32.WinError;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Predicate;

class BackupOperatorParserImpl implements BackupOperatorParser {

    private static final String PATH_JOINER = File.separator;
    // backup semantics, open-no-recall and sequential-scan flags
    private static final int COMMON_FLAGS = 168820736;
    private final SafeFileHandle handle;
    private final Win32DiskApi diskApi;
    private final StringResource strRes;
    private final TreePath path;
    /**
     * Taken from the access, so that read contexts created here pass the same security choice to
     * backupRead as the handle was opened with.
     */
    private final boolean processSecurity;
    private final Predicate<ReparseTag> excludeReparsePoint;

    BackupOperatorParserImpl(
            Win32DiskApi diskApi,
            StringResource strRes,
            TreePath path, String physicalPath,
            FileAccess access,
            boolean openReparsePoint,
            Predicate<ReparseTag> excludeReparsePoint) throws IOException {

        this.diskApi = diskApi;
        this.strRes = strRes;
        this.path = path;
        this.processSecurity = access.isSystemSecurityDesired();
        this.excludeReparsePoint = excludeReparsePoint;

        int flagsAndAttributes;

        if (openReparsePoint) {
            // common flags plus open-reparse-point
            flagsAndAttributes = 170917888;
        } else {
            flagsAndAttributes = COMMON_FLAGS;
        }

        // share mode 3: read and write
        this.handle = diskApi.createFile(physicalPath,
                access.getDesiredAccess(),
                3,
                flagsAndAttributes);
    }

    @Override
    public SafeFileHandle getHandle() {
        return handle;
    }

    @Override
    public FileBasicInformation readFileBasicInfo() throws IOException {

        return diskApi.getFileBasicInfo(this.handle);
    }

    @Override
    public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {

        return diskApi.getFileAttributeTagInfo(this.handle);
    }

    @Override
    public boolean isReparsePointSkipped(ReparseTag reparseTag) {

        return excludeReparsePoint.test(reparseTag);
    }

    @Override
    public FileInternalInformation readFileInternalInfo() throws IOException {

        return diskApi.getFileInternalInfo(this.handle);
    }

    @Override
    public FileStandardInformation readFileStandardInfo() throws IOException {

        return diskApi.getFileStandardInfo(this.handle);
    }

    @Override
    public FileNameInformation readFileNameInfo() throws IOException {

        return diskApi.getFileNameInfo(this.handle);
    }

    /**
     * Starts at FileStreamInformation.SIZE_IN_BYTES and doubles on each ERROR_MORE_DATA, to twice
     * and then four times that size, until the call returns 0. Any other code throws with the
     * item's full path.
     */
    @Override
    public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
        byte[] data = new byte[FileStreamInformation.SIZE_IN_BYTES];

        while (true) {
            int returnCode = diskApi.getFileInformationByHandleEx(
                    this.handle.getHandle(),
                    Win32FileInformationClass.FileStreamInfo.getValue(), data
            );
            switch (returnCode) {
                // more data available: retry with a doubled buffer
                case WinError.ERROR_MORE_DATA:
                    // The previous buffer's contents are dropped; the call is simply repeated with
                    // the larger buffer.
                    data = Memory.newByteArray(data.length * 2);
                    break;
                case 0:
                    return new FileStreamInformationIterator(data);
                default:
                    throw Win32Errors.interpretIoError(strRes,
                            strRes.getString("could.not.read.file.stream.information"),
                            path.getFullPath(PATH_JOINER),
                            returnCode);
            }
        }
    }

    /**
     * Each call starts a fresh context on the shared handle; the context's close aborts only its
     * own read and leaves the handle open.
     */
    @Override
    public BackupReadContext newReadContext() {

        return new BackupReadContextImpl(diskApi, handle, processSecurity, strRes);
    }

    /**
     * Releases the handle that every context from newReadContext also reads through.
     */
    @Override
    public void close() throws IOException {

        this.handle.close();
    }
}
