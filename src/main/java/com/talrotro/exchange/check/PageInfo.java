/*
 * Immutable result for one checked page, filled by CheckSGFiles.checkDbPages from the native out
 * parameters. A field the native did not write holds false or 0 rather than marking its absence.
 */
package com.talrotro.exchange.check;

public class PageInfo {
    /**
     * The page number.
     */
    private final int pgNo;
    /**
     * Whether this page was initialized.
     */
    private final boolean pageIsInitialized;
    /**
     * Whether this page has a correctable error.
     */
    private final boolean correctableError;
    /**
     * Actual checksum of the page.
     */
    private final long checksumActual;
    /**
     * Expected checksum of the page.
     */
    private final long checksumExpected;

    /**
     * Copied from the native out_dbtimePage value.
     */
    private final long dbtime;

    /**
     * Copied from the native out_cbChecksumPageStructure value.
     */
    private final long checksumPageStructure;

    /**
     * Copied from the native out_dbFlags value.
     */
    private final long flags;

    /**
     * The five longs are positional and of the same type, so swapping two at a call site still
     * compiles; checkDbPages passes them in exactly this order.
     */
    public PageInfo(final int pgNo, final boolean pageIsInitialized, final boolean correctableError, final long checksumActual, final long checksumExpected, final long dbtime, final long checksumPageStructure, final long flags) {
        this.pgNo = pgNo;
        this.pageIsInitialized = pageIsInitialized;
        this.correctableError = correctableError;
        this.checksumActual = checksumActual;
        this.checksumExpected = checksumExpected;
        this.dbtime = dbtime;
        this.checksumPageStructure = checksumPageStructure;
        this.flags = flags;
    }

    public int getPgNo() {
        return pgNo;
    }

    public boolean isPageIsInitialized() {
        return pageIsInitialized;
    }

    public boolean isCorrectableError() {
        return correctableError;
    }

    public long getChecksumActual() {
        return checksumActual;
    }

    public long getChecksumExpected() {
        return checksumExpected;
    }

    public long getDbtime() {
        return dbtime;
    }

    public long getChecksumPageStructure() {
        return checksumPageStructure;
    }

    public long getFlags() {
        return flags;
    }
}
