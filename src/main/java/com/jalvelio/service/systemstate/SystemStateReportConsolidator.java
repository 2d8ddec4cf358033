/*
 * Holds the result of a system state report: writers sorted into included, excluded and unselected
 * lists, the root node's state, and whether the report was profiled. The constructor stores the
 * given lists as they are, and the getters hand back those same list objects.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.service.sql.RootNodeState;

import java.util.List;

public class SystemStateReportConsolidator {

    private final List<WriterReportModel> includedWriters;
    private final List<WriterReportModel> excludedWriters;
    private final List<WriterReportModel> unselectedWriters;
    private final RootNodeState rootNodeState;
    private final boolean isProfiled;

    /**
     * The constructor is package-private, so reports are built only inside this package; profiled
     * is stored as isProfiled.
     */
    SystemStateReportConsolidator(List<WriterReportModel> includedWriters, List<WriterReportModel> excludedWriters,
        List<WriterReportModel> unselectedWriters, RootNodeState rootNodeState, boolean profiled) {
        this.includedWriters = includedWriters;
        this.excludedWriters = excludedWriters;
        this.unselectedWriters = unselectedWriters;
        this.rootNodeState = rootNodeState;
        this.isProfiled = profiled;
    }

    /**
     * A caller that changes a returned list changes the report's own contents too.
     */
    public List<WriterReportModel> getIncludedWriters() {
        return includedWriters;
    }

    public List<WriterReportModel> getExcludedWriters() {
        return excludedWriters;
    }

    public List<WriterReportModel> getUnselectedWriters() {
        return unselectedWriters;
    }

    public RootNodeState getRootNodeState() {
        return rootNodeState;
    }

    public boolean isProfiled() {
        return isProfiled;
    }

}
