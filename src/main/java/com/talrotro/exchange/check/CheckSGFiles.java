/*
 * Binds native checker functions that all act on an opaque long handle obtained from New and
 * released with Delete. The package-private wrappers sit in front of the Err-prefixed natives:
 * each passes 0 for the trailing flags, reserved or frozen argument, gives the native one-element
 * arrays as out parameters, then copies their contents into the caller's atomic holders or a
 * PageInfo and returns the raw int status unchanged. ExchangeDatabaseChecker drives these calls
 * and maps each status through ExchangeDatabaseCheckerError.fromCode.
 */
package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class CheckSGFiles {
    /**
     * The L suffix keeps all 32 set bits as the positive long 4294967295 rather than the int -1.
     */
    static final long DB_INVALID = 0xFFFFFFFFL;

    /**
     * Returns the handle every other call takes; ExchangeDatabaseChecker treats 0 as "no handle"
     * when closing.
     */
    native long New();

    /**
     * After this the handle must not be passed again, which is why ExchangeDatabaseChecker zeroes
     * its field before calling it.
     */
    native void Delete(long hChecker);

    native long CMaxDbPerSG();

    private native int ErrInit(long hChecker, String szDbPath, String szLogPath, String szSgName, int flags);

    /**
     * Fixes the native flags argument at 0.
     */
    int init(long hChecker, String szDbPath, String szLogPath, String szSgName) {
        return ErrInit(hChecker, szDbPath, szLogPath, szSgName, 0);
    }

    private native int ErrCheckDbHeaders(long hChecker, int pcbDbPageSize[], int pcHeaderPagesPerDb[], int piDbErrorEncountered[], int flag);

    /**
     * Java has no by-reference ints, so the native writes into one-element arrays. Their values
     * are copied out whatever the status, so a failing call that leaves an array untouched still
     * stores 0 in the holder.
     */
    int checkDbHeaders(long hChecker, AtomicInteger pcbDbPageSize, AtomicInteger pcHeaderPagesPerDb, AtomicInteger piDbErrorEncountered) {
        int[] _pcbDbPageSize = new int[1];
        int[] _pcHeaderPagesPerDb = new int[1];
        int[] _piDbErrorEncountered = new int[1];

        int result = ErrCheckDbHeaders(hChecker, _pcbDbPageSize, _pcHeaderPagesPerDb, _piDbErrorEncountered, 0);
        pcbDbPageSize.set(_pcbDbPageSize[0]);
        pcHeaderPagesPerDb.set(_pcHeaderPagesPerDb[0]);
        piDbErrorEncountered.set(_piDbErrorEncountered[0]);
        return result;
    }

    private native int ErrCheckDbPages(long hChecker, long hPageBuffer, int cbPageSize, int pgno, boolean[] out_fPageIsInitialized, boolean[] out_fCorrectableError, long[] out_cbChecksumActual, long[] out_cbChecksumExpected, long[] out_dbtimePage, long[] out_cbChecksumPageStructure, long[] out_dbFlags, int flags);

    /**
     * The buffer must already hold the page bytes, and its own size, not the page's, is reported
     * to the native. A PageInfo is always built and stored, even for a nonzero status, with false
     * or 0 in any output the native did not write.
     */
    int checkDbPages(long hChecker, int pgNo, VirtualBuffer buffer, AtomicReference<PageInfo> pageInfoRef) {
        boolean[] out_fPageIsInitialized = new boolean[1];
        boolean[] out_fCorrectableError = new boolean[1];
        long[] out_cbChecksumActual = new long[1];
        long[] out_cbChecksumExpected = new long[1];
        long[] out_dbtimePage = new long[1];
        long[] out_cbChecksumPageStructure = new long[1];
        long[] out_dbFlags = new long[1];

        int result = ErrCheckDbPages(hChecker, buffer.getHandle(), buffer.getSize(), pgNo,
                out_fPageIsInitialized, out_fCorrectableError, out_cbChecksumActual, out_cbChecksumExpected, out_dbtimePage,
                out_cbChecksumPageStructure, out_dbFlags, 0);

        PageInfo pageInfo = new PageInfo(
                pgNo,
                out_fPageIsInitialized[0],
                out_fCorrectableError[0],
                out_cbChecksumActual[0],
                out_cbChecksumExpected[0],
                out_dbtimePage[0],
                out_cbChecksumPageStructure[0],
                out_dbFlags[0]
        );

        pageInfoRef.set(pageInfo);
        return result;
    }

    private native int ErrCheckLogs(long hChecker, boolean[] out_fOnlyUnnecessaryLogsCorrupt, long reserved);

    /**
     * Checks the log files and reports whether only unnecessary logs are corrupt.
     */
    int checkLogs(long hChecker, AtomicBoolean fOnlyUnnecessaryLogsCorrupt) {
        boolean[] out_fOnlyUnnecessaryLogsCorrupt = new boolean[1];
        int result = ErrCheckLogs(hChecker, out_fOnlyUnnecessaryLogsCorrupt, 0);
        // Copied regardless of the returned status, so a failed check can still report false here.
        fOnlyUnnecessaryLogsCorrupt.set(out_fOnlyUnnecessaryLogsCorrupt[0]);
        return result;
    }

    private native int ErrTerm(long hChecker, int frozen);

    /**
     * Passes 0 for the frozen argument.
     */
    int term(long hChecker) {
        return ErrTerm(hChecker, 0);
    }

    /**
     * Called directly with no wrapper; ExchangeDatabaseChecker passes its fileOffset argument here
     * unchanged and returns the int as a page number.
     */
    native int PgnoFromFileOffset(long hChecker, long cPrevLogicalDBPage);

}
