/*
 * Immutable result of a database header check, built by ExchangeDatabaseChecker from the page
 * size, the header page count and a derived error flag.
 */
package com.talrotro.exchange.check;

public class ExchangeDatabaseHeaderInfo {
    private final int pageSize;
    private final int numberOfHeaderPages;
    /**
     * True whenever the native error indicator was anything other than -1, as computed in
     * ExchangeDatabaseChecker.checkDatabaseHeader.
     */
    private final boolean errorEncountered;

    public ExchangeDatabaseHeaderInfo(int pageSize, int numberOfHeaderPages, boolean errorEncountered) {
        this.pageSize = pageSize;
        this.numberOfHeaderPages = numberOfHeaderPages;
        this.errorEncountered = errorEncountered;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getNumberOfHeaderPages() {
        return numberOfHeaderPages;
    }

    public boolean isErrorEncountered() {
        return errorEncountered;
    }

    @Override
    public String toString() {
        return "ExchangeDatabaseHeaderInfo{" +
                "pageSize=" + pageSize +
                ", numberOfHeaderPages=" + numberOfHeaderPages +
                ", errorEncountered=" + errorEncountered +
                '}';
    }
}
