/*
 * Holds the result of one Exchange selection report: server and database report models split into
 * included, excluded and unselected groups, plus one flag. ExchangeReportModelProvider fills it
 * with a single constructor call from lists it has already mapped, and callers only read it back
 * through the getters.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeMailboxDatabaseReportModel;
import com.jalvelio.exchange.model.ExchangeServerReportModel;

import java.util.List;

class ExchangeReportModelConsolidator {
    private final List<ExchangeServerReportModel> includedServers;
    private final List<ExchangeMailboxDatabaseReportModel> includedDbs;
    private final List<ExchangeServerReportModel> excludedServers;
    private final List<ExchangeMailboxDatabaseReportModel> excludedDbs;
    /**
     * Servers that were neither included nor excluded by path; the provider strips from them every
     * database found in either database list.
     */
    private final List<ExchangeServerReportModel> unSelectedServers;
    /**
     * Set from the include-by-default setting alone, not from the full-system flag, so it can be
     * false even when every server was included.
     */
    private final boolean profiled;

    /**
     * Lists are stored by reference without copying, so a caller changing them after construction
     * sees the change through the getters.
     */
    ExchangeReportModelConsolidator(List<ExchangeServerReportModel> includedServers, List<ExchangeMailboxDatabaseReportModel> includedDbs, List<ExchangeServerReportModel> excludedServers, List<ExchangeMailboxDatabaseReportModel> excludedDbs, List<ExchangeServerReportModel> unSelectedServers, boolean profiled) {
        this.includedServers = includedServers;
        this.includedDbs = includedDbs;
        this.excludedServers = excludedServers;
        this.excludedDbs = excludedDbs;
        this.unSelectedServers = unSelectedServers;
        this.profiled = profiled;
    }

    public List<ExchangeServerReportModel> getIncludedServers() {
        return includedServers;
    }

    public List<ExchangeMailboxDatabaseReportModel> getIncludedDbs() {
        return includedDbs;
    }

    public List<ExchangeServerReportModel> getExcludedServers() {
        return excludedServers;
    }

    public List<ExchangeMailboxDatabaseReportModel> getExcludedDbs() {
        return excludedDbs;
    }

    public List<ExchangeServerReportModel> getUnSelectedServers() {
        return unSelectedServers;
    }

    public boolean isProfiled() {
        return profiled;
    }
}
