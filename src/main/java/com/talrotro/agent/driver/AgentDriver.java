package com.talrotro.agent.driver;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries the agent's native driver library (see {@link AgentDriverLibrary}, whose exports are
 * assumed) for the files that processes hold open.
 */
public class AgentDriver {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentDriver.class);

    /**
     * Open files can come and go between the size query and the read; the query is repeated this
     * many times before giving up.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Extra records allowed for files opened between the size query and the read.
     */
    private static final int GROWTH_MARGIN = 64;

    private final String libraryPath;

    /**
     * @param libraryPath the folder that holds the driver library
     */
    AgentDriver(String libraryPath) {
        this.libraryPath = Preconditions.checkNotNull(libraryPath, "libraryPath");
    }

    /**
     * Every file held open at the time of the call, with its volume, file id and granted access.
     *
     * @throws AgentDriverException if the driver fails the query
     */
    public List<OpenFile> getOpenFiles() throws AgentDriverException {
        // This is called on every query. After the first load, JNA hands back the already loaded
        // library.
        AgentDriverLibrary library = loadLibrary();
        IntByReference count = new IntByReference(0);
        // This first call passes no buffer and only asks how many records are needed.
        int error = library.AgentGetOpenFiles(null, count);
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // When nothing is open, this returns without allocating a buffer.
            if (error == WinError.ERROR_SUCCESS && count.getValue() == 0) {
                return new ArrayList<>();
            }
            // Only "buffer too small" allows another try. Any other error ends the query at once.
            if (error != WinError.ERROR_SUCCESS && error != WinError.ERROR_MORE_DATA) {
                throw failure(error);
            }
            // For example, 100 records needed gives a capacity of 164, which is 164 * 16 = 2624
            // bytes.
            int capacity = count.getValue() + GROWTH_MARGIN;
            // The long cast keeps the byte count from overflowing int.
            Memory records = new Memory((long) capacity * AgentDriverLibrary.RECORD_SIZE);
            // On input, count is the number of records the buffer holds. On output, it is the
            // number written, or the number needed.
            count.setValue(capacity);
            error = library.AgentGetOpenFiles(records, count);
            // On success, count holds the records actually written, which may be fewer than
            // capacity.
            if (error == WinError.ERROR_SUCCESS) {
                return readRecords(records, count.getValue());
            }
            // On ERROR_MORE_DATA, count now holds the larger need, which sizes the next buffer.
            // Other errors are thrown at the top of the next pass.
            LOGGER.debug("Open file list grew past {} records, retrying", capacity);
        }
        // This is reached when every buffer was too small, or when the last read failed. Error
        // holds that last code.
        throw failure(error);
    }

    /**
     * Loads the driver library from its folder; JNA keeps it loaded after the first call.
     */
    private AgentDriverLibrary loadLibrary() throws AgentDriverException {
        try {
            // The search path must be set before Native.load so the DLL is found in libraryPath.
            NativeLibrary.addSearchPath(AgentDriverLibrary.LIBRARY_NAME, libraryPath);
            return Native.load(AgentDriverLibrary.LIBRARY_NAME, AgentDriverLibrary.class,
                    W32APIOptions.UNICODE_OPTIONS);
        }
        catch (UnsatisfiedLinkError ex) {
            throw new AgentDriverException("The agent driver library could not be loaded from "
                    + libraryPath + ": " + ex.getMessage(), ex);
        }
    }

    private static List<OpenFile> readRecords(Pointer records, int count) {
        List<OpenFile> files = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long offset = (long) i * AgentDriverLibrary.RECORD_SIZE;
            long fileId = records.getLong(offset + AgentDriverLibrary.FILE_ID_OFFSET);
            // VolumeSerialNumber is an unsigned 32-bit ULONG, so it is widened. For example,
            // 0xFFFFFFFF becomes 4294967295, not -1.
            long serialNumber = Integer.toUnsignedLong(
                    records.getInt(offset + AgentDriverLibrary.VOLUME_SERIAL_NUMBER_OFFSET));
            // The ACCESS_MASK is kept as raw bits.
            int grantedAccess = records.getInt(offset + AgentDriverLibrary.GRANTED_ACCESS_OFFSET);
            files.add(new OpenFile(serialNumber, fileId, grantedAccess));
        }
        return files;
    }

    private static AgentDriverException failure(int error) {
        return new AgentDriverException("Querying open files from the agent driver failed: "
                + Kernel32Util.formatMessageFromLastErrorCode(error) + " (" + error + ")");
    }
}
