/*
 * Wraps one native checker handle for a caller-driven sequence of checks. The constructor obtains
 * the handle from CheckSGFiles.New, and each check forwards it with the caller's arguments and
 * converts the int status into an ExchangeDatabaseCheckerError, while results travel back through
 * atomic holders the caller supplies. A single VirtualBuffer is allocated on the first page check
 * and reused for later pages. close releases the buffer and then the handle, each only once.
 */
package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ExchangeDatabaseChecker implements AutoCloseable {
    private final CheckSGFiles api;
    private final ExchangeDatabaseBufferFactory bufferFactory;
    /**
     * Zero once close has run; terminate leaves it unchanged, so close still deletes it
     * afterwards.
     */
    private long handle;
    /**
     * Null until the first checkDatabasePage call.
     */
    private VirtualBuffer buffer;

    ExchangeDatabaseChecker(final CheckSGFiles api, final ExchangeDatabaseBufferFactory bufferFactory) {
        this.api = api;
        this.bufferFactory = bufferFactory;
        handle = api.New();
    }

    public ExchangeDatabaseCheckerError initialise(final String databasePath, final String logPath, final String logBaseName) {
        int result = api.init(handle, databasePath, logPath, logBaseName);
        return ExchangeDatabaseCheckerError.fromCode(result);
    }

    /**
     * The native error indicator becomes a flag that is true for any value other than -1: an
     * indicator of -1 gives false, while 0 or 3 give true.
     */
    public ExchangeDatabaseCheckerError checkDatabaseHeader(AtomicReference<ExchangeDatabaseHeaderInfo> databaseInfoOut) {
        AtomicInteger databasePageSize = new AtomicInteger();
        AtomicInteger numberOfHeaderPagesPerDatabase = new AtomicInteger();
        AtomicInteger databaseErrorEncountered = new AtomicInteger();

        int result = api.checkDbHeaders(handle, databasePageSize, numberOfHeaderPagesPerDatabase, databaseErrorEncountered);
        databaseInfoOut.set(new ExchangeDatabaseHeaderInfo(
                databasePageSize.get(),
                numberOfHeaderPagesPerDatabase.get(),
                !(databaseErrorEncountered.get() == -1)
        ));

        return ExchangeDatabaseCheckerError.fromCode(result);
    }

    public int logicalDatabasePageNumber(final long fileOffset) {
        return api.PgnoFromFileOffset(handle, fileOffset);
    }

    /**
     * The buffer is sized from the first call's data length only and later calls reuse it, so
     * every page passed should have that same length.
     */
    public ExchangeDatabaseCheckerError checkDatabasePage(final int pgNo, final byte[] data, AtomicReference<PageInfo> pageInfoOut) {
        if (this.buffer == null) {
            this.buffer = bufferFactory.allocate(data.length);
        }
        this.buffer.set(data);
        int result = api.checkDbPages(handle, pgNo, this.buffer, pageInfoOut);
        return ExchangeDatabaseCheckerError.fromCode(result);
    }

    public ExchangeDatabaseCheckerError checkLogs(final AtomicBoolean onlyUnnecessaryLogsCorruptOut) {
        int result = api.checkLogs(handle, onlyUnnecessaryLogsCorruptOut);
        return ExchangeDatabaseCheckerError.fromCode(result);
    }

    public ExchangeDatabaseCheckerError terminate() {
        int result = api.term(handle);
        return ExchangeDatabaseCheckerError.fromCode(result);
    }

    @Override
    public void close() {
        if (this.buffer != null) {
            VirtualBuffer buffer = this.buffer;
            this.buffer = null;
            buffer.close();
        }

        long h = handle;
        handle = 0;
        if (h != 0) {
            api.Delete(h);
        }
    }
}
