/*
 * Holds the finished SQL report selection as built by SqlModelProvider: the included, excluded and
 * unselected report models for each level, the root node state and the profiled flag. It stores
 * the list references it receives, and its getters return those same lists, so a change made
 * through a getter is seen by every holder.
 */
package com.jalvelio.service.sql;

import java.util.List;

public class SqlReportConsolidator {

    private final List<ServerReportModel>   includedServer;
    private final List<InstanceReportModel> includedInstance;
    private final List<DatabaseReportModel> includedDatabase;
    private final List<ServerReportModel>   excludedServer;
    private final List<InstanceReportModel> excludedInstance;
    private final List<DatabaseReportModel> excludedDatabase;
    /**
     * Filled only when the root state is UNSELECTED; in every other case SqlModelProvider passes
     * an empty list.
     */
    private final List<ServerReportModel>   unselectedServer;
    private final RootNodeState rootNodeState;
    /**
     * Carries the include-by-default setting value that SqlModelProvider reads from the settings
     * store.
     */
    private final boolean       profiled;

    /**
     * Package-private, so only code in this package builds it; arguments come in the order
     * included, excluded, unselected, then root state and flag, matching the field groups.
     */
    SqlReportConsolidator(final List<ServerReportModel> includedServerReportModel,
                          final List<InstanceReportModel> includedInstanceReportModel,
                          final List<DatabaseReportModel> includedDatabaseReportModel,
                          final List<ServerReportModel> excludedServerReportModel,
                          final List<InstanceReportModel> excludedInstanceReportModel,
                          final List<DatabaseReportModel> excludedDatabaseReportModel,
                          final List<ServerReportModel> unselectedServer,
                          final RootNodeState rootNodeState,
                          final boolean profiled) {
        this.includedServer = includedServerReportModel;
        this.includedInstance = includedInstanceReportModel;
        this.includedDatabase = includedDatabaseReportModel;
        this.excludedServer = excludedServerReportModel;
        this.excludedInstance = excludedInstanceReportModel;
        this.excludedDatabase = excludedDatabaseReportModel;
        this.unselectedServer = unselectedServer;
        this.rootNodeState = rootNodeState;
        this.profiled = profiled;
    }


    public List<ServerReportModel> getIncludedServer() {
        return includedServer;
    }

    public List<InstanceReportModel> getIncludedInstance() {
        return includedInstance;
    }

    public List<DatabaseReportModel> getIncludedDatabase() {
        return includedDatabase;
    }

    public List<ServerReportModel> getExcludedServer() {
        return excludedServer;
    }

    public List<InstanceReportModel> getExcludedInstance() {
        return excludedInstance;
    }

    public List<DatabaseReportModel> getExcludedDatabase() {
        return excludedDatabase;
    }

    public List<ServerReportModel> getUnselectedServer() {
        return unselectedServer;
    }

    public RootNodeState getRootNodeState() {
        return rootNodeState;
    }

    public boolean isProfiled() { return profiled; }
}
