/*
 * Carries the finished Hyper-V selection report: servers and virtual machines that are included,
 * excluded, or on servers selected neither way, plus a flag. Each list is stored and returned as
 * the same reference passed in; this class makes no copies.
 */
package com.jalvelio.service.hyperv;

import java.util.List;

public class HyperVReportModelConsolidator {

    private final List<HyperVServerReportModel> includedServers;
    private final List<HyperVVmReportModel> includedVms;
    private final List<HyperVServerReportModel> excludedServers;
    private final List<HyperVVmReportModel> excludedVms;
    private final List<HyperVServerReportModel> unSelectedServers;
    /**
     * HyperVReportModelProvider sets this from the included-by-default setting, not from
     * fsrEnabled.
     */
    private final boolean profiled;

    HyperVReportModelConsolidator(List<HyperVServerReportModel> includedServers, List<HyperVVmReportModel> includedVms, List<HyperVServerReportModel> excludedServers, List<HyperVVmReportModel> excludedVms, List<HyperVServerReportModel> unSelectedServers, boolean profiled) {
        this.includedServers = includedServers;
        this.includedVms = includedVms;
        this.excludedServers = excludedServers;
        this.excludedVms = excludedVms;
        this.unSelectedServers = unSelectedServers;
        this.profiled = profiled;
    }

    public List<HyperVServerReportModel> getIncludedServers() {
        return includedServers;
    }

    public List<HyperVServerReportModel> getExcludedServers() {
        return excludedServers;
    }

    public List<HyperVVmReportModel> getIncludedVms() {
        return includedVms;
    }

    public List<HyperVVmReportModel> getExcludedVms() {
        return excludedVms;
    }

    public List<HyperVServerReportModel> getUnSelectedServers() {
        return unSelectedServers;
    }

    public boolean isProfiled() {
        return profiled;
    }
}
