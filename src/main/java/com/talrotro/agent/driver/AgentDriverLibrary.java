package com.talrotro.agent.driver;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * JNA binding of the agent's native driver library ({@value #LIBRARY_NAME}.dll, shipped in the
 * agent's driver folder). The driver's exports are assumed from what its callers need: the
 * library is not part of this source tree, so the export name, calling convention and record
 * layout below are the contract this binding expects the library to keep.
 */
interface AgentDriverLibrary extends StdCallLibrary {

    /**
     * JNA adds the .dll suffix. The same name keys the search path that AgentDriver sets.
     */
    String LIBRARY_NAME = "AgentDriver";

    /**
     * Size in bytes of one OPEN_FILE_RECORD: {@code ULONGLONG FileId} at offset 0,
     * {@code ULONG VolumeSerialNumber} at offset 8, {@code ACCESS_MASK GrantedAccess} at offset 12.
     */
    int RECORD_SIZE = 16;
    /**
     * The offsets must match the native layout. The 8-byte FileId and two 4-byte fields fill
     * RECORD_SIZE with no padding, and readRecords reads each record at index * RECORD_SIZE.
     */
    int FILE_ID_OFFSET = 0;
    int VOLUME_SERIAL_NUMBER_OFFSET = 8;
    int GRANTED_ACCESS_OFFSET = 12;

    /**
     * Lists the files held open on the local volumes.
     *
     * @param records buffer for {@code count} OPEN_FILE_RECORDs; may be {@code null} when
     *        {@code count} is 0.
     * @param count in: the number of records the buffer holds; out: the number of records written,
     *        or, when the buffer is too small, the number of records needed.
     * @return a Win32 error code: ERROR_SUCCESS, ERROR_MORE_DATA when the buffer is too small, or
     *         the error that stopped the query.
     */
    int AgentGetOpenFiles(Pointer records, IntByReference count);
}
