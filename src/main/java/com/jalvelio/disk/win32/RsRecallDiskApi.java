package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;

import java.io.IOException;

/**
 * Declares the native calls used to recall file data for reparse-point stubs; status and error
 * values below are compared against what these calls report.
 */
interface RsRecallDiskApi {

    /**
     * Control code passed with a serialized RsRecallFileInformation buffer to request a recall of
     * a block range.
     */
    int FSCTL_RS_RECALL_FILE = 598343;

    int ERROR_INVALID_FUNCTION = 1;
    int ERROR_NOT_A_REPARSE_POINT = 4390;
    /**
     * NTSTATUS values are negative as Java ints because their high bit is set, so compare them
     * with == and never with ordering.
     */
    int STATUS_FILE_LOCK_CONFLICT = 0xc0000054;
    int STATUS_NOT_A_REPARSE_POINT = 0xc0000275;
    int STATUS_DELETE_PENDING = 0xc0000056;
    int STATUS_FILE_DELETED = 0xc0000123;

    /**
     * Opens a file.
     *
     * @param fileName the name of the file.
     * @param desiredAccess the access for the file.
     * @param sharedMode the sharing for the file.
     * @param creationDisposition the action to take depending on whether the file exists.
     * @param flags the flags when opening the file.
     * @return the file handle.
     * @throws IOException if an I/O-error occurred.
     */
    SafeFileHandle createFile(String fileName, int desiredAccess, int sharedMode, int creationDisposition, int flags) throws IOException;

    /**
     * Gets the reparse point data.
     *
     * @param fileHandle the file handle.
     * @param reparsePointData the buffer for the reparse point data.
     * @return an error code.
     * @throws IOException if  an I/O-error occurred.
     */
    int getReparsePoint(SafeFileHandle fileHandle, byte[] reparsePointData) throws IOException;

    /**
     * Recalls a file.
     *
     * @param fileHandle the file handle.
     * @param recallInfo the recall information, contains the part of the file to be recalled.
     * @return the recall result.
     * @throws IOException if an I/O-error occurred.
     */
    RsRecallResult recallFile(SafeFileHandle fileHandle, ItemRecallInfo recallInfo) throws IOException;
}
