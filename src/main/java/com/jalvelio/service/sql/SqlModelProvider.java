/*
 * Builds the SQL part of a selection report. It turns the model's selection into lists of included
 * and excluded servers, instances and databases, then maps those lists to report models.
 * createSqlModel drives the flow: populateSelections resolves each selection path through
 * SqlPathMapVisitor into model objects, and mergeSelections prunes excluded entries out of the
 * included trees. calculateRootNodeState then classifies the top of the tree, and only for an
 * unselected root does calculateUnselectedNodes gather the servers chosen neither way. Every list
 * is converted by the mapper and handed to a SqlReportConsolidator, and a path that matches
 * nothing in the model raises SqlConfigurationException.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlInstancePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPath;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerPath;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class SqlModelProvider {

    private final SqlPathSupport   sqlPathSupport;
    private final SqlModel         sqlModel;
    private final StringResource   stringRes;
    /**
     * When true, every model server is treated as included and the root can never come out
     * UNSELECTED.
     */
    private final boolean          fsrEnabled;
    /**
     * Supplies the include-by-default flag, which is read from settingStore again on each build.
     */
    private final SqlMetaLookup    metaLookup;
    private final SettingStore     settingStore;
    private final SqlReportModelMapper sqlModelMapper;

    SqlModelProvider(final SqlPathSupport sqlPathSupport, final SqlModel sqlModel, final StringResource stringRes,
                     final boolean fsrEnabled, final SqlMetaLookup metaLookup, final SettingStore settingStore) {
        this.sqlPathSupport = sqlPathSupport;
        this.sqlModel = sqlModel;
        this.stringRes = stringRes;
        this.fsrEnabled = fsrEnabled;
        this.metaLookup = metaLookup;
        this.settingStore = settingStore;
        this.sqlModelMapper = new SqlReportModelMapper();
    }

    /**
     * Builds a fresh result on each call, because all the working lists are created empty inside
     * createSqlModel; the unselected-server step, however, works on the model's own Server
     * objects.
     */
    SqlReportConsolidator create() {
       return createSqlModel();
    }

    private SqlReportConsolidator createSqlModel() {

        final SelectionReportModelGenerator selectionReportModelGenerator = new SelectionReportModelGenerator();
        // The net model reduces the raw selection to its effective inclusion and exclusion paths,
        // which are resolved to model objects below.
        final SelectionReportModel<TreePath> dbSelectionModel = selectionReportModelGenerator.createNetSelectionReportModel(sqlModel.getSelectionModel());

        final List<Database> includedDatabases = new ArrayList<>();
        final List<Instance> includedInstances = new ArrayList<>();
        final List<Server> includedServers = new ArrayList<>();
        final List<Database> excludedDatabases = new ArrayList<>();
        final List<Instance> excludedInstances = new ArrayList<>();
        final List<Server> excludedServers = new ArrayList<>();
        // Each call returns how many of its paths were the empty root path. For example,
        // inclusions of the root plus one server give 1 and fill includedServers with every server
        // and that server a second time.
        final int includedTopNode = populateSelections(dbSelectionModel.getInclusions(), includedDatabases, includedInstances,
                includedServers);
        final int excludedTopNode = populateSelections(dbSelectionModel.getExclusions(), excludedDatabases, excludedInstances,
                excludedServers);
        // Read before the override below because it both forces full inclusion and is passed on as
        // the profiled flag.
        final boolean includedByDefault = metaLookup.getIncSettingValue(settingStore);

        // In full-system mode or with include-by-default, explicit inclusions are discarded and
        // every model server becomes an included server; exclusions are kept so they can still be
        // subtracted.
        if (fsrEnabled || includedByDefault) {
            Stream.of(includedDatabases, includedInstances, includedServers).forEach(List::clear);
            includedServers.addAll(sqlModel.getServers());
        }

        // Runs after the override so that exclusions also prune the full server list. Included
        // databases are not passed in and stay as they were resolved.
        mergeSelections(includedInstances, includedServers, excludedDatabases, excludedInstances, excludedServers);

        // Any root exclusion takes precedence over every other input; see calculateRootNodeState.
        final RootNodeState rootNodeState = calculateRootNodeState(excludedTopNode, includedTopNode, includedByDefault);

        final List<Server> unselectedServers = new ArrayList<>();
        // Only an unselected root needs the servers that are neither included nor excluded;
        // otherwise the list is passed on empty.
        if(rootNodeState == RootNodeState.UNSELECTED) {
            calculateUnselectedNodes(includedServers, includedInstances, includedDatabases, excludedServers, excludedInstances,
                    excludedDatabases, unselectedServers);
        }

        return new SqlReportConsolidator(
                convertServers(includedServers),
                convertInstances(includedInstances),
                convertDatabases(includedDatabases),
                convertServers(excludedServers),
                convertInstances(excludedInstances),
                convertDatabases(excludedDatabases),
                convertServers(unselectedServers),
                rootNodeState,
                includedByDefault
        );
    }

    /**
     * Any root exclusion gives EXCLUDED; otherwise a root inclusion, full-system mode or the
     * profiled flag gives INCLUDED, and only when none of these holds is the root UNSELECTED. For
     * example, excluded 0, included 0, fsrEnabled false and isProfiled false yield UNSELECTED.
     */
    private RootNodeState calculateRootNodeState(final int excludedTopNode,
                                                 final int includedTopNode,
                                                 final boolean isProfiled) {
        if(excludedTopNode != 0) {
            return RootNodeState.EXCLUDED;
        }

        if(!(includedTopNode != 0 || fsrEnabled || isProfiled)) {
            return RootNodeState.UNSELECTED;
        }

        return RootNodeState.INCLUDED;
    }

    /**
     * Appends to unSelectedServer every model server that is in neither the included nor the
     * excluded server list, matched with List.contains. Each server is first trimmed by
     * filterUnSelected so that it keeps only the instances and databases that were not chosen
     * either way.
     */
    private void calculateUnselectedNodes(final List<Server> includedServers,
                                          final List<Instance> includedInstances,
                                          final List<Database> includedDatabase,
                                          final List<Server> excludedServers,
                                          final List<Instance> excludedInstance,
                                          final List<Database> excludedDatabase,
                                          final List<Server> unSelectedServer) {

        final List<Server> unselectedServers = sqlModel.getServers()
                .stream()
                .filter(server -> !includedServers.contains(server) && !excludedServers.contains(server))
                .map(server -> filterUnSelected(server, includedInstances, excludedInstance, includedDatabase, excludedDatabase))
                .collect(Collectors.toList());

        unSelectedServer.addAll(unselectedServers);
    }

    /**
     * Removes the included or excluded instances first, then the included or excluded databases
     * within the instances that remain, and returns the same Server object it received.
     */
    private Server filterUnSelected(final Server server,
                                    final List<Instance> includedInstances,
                                    final List<Instance> excludedInstance,
                                    final List<Database> includedDatabases,
                                    final List<Database> excludedDatabases) {
        server.getInstances()
                .removeIf(inst -> includedInstances.contains(inst) || excludedInstance.contains(inst));
        server.getInstances()
                .forEach(inst -> inst.getDatabases().removeIf(database -> includedDatabases.contains(database) || excludedDatabases.contains(database)));
        return server;
    }

    /**
     *
     * @param servers domain model servers
     * @return report model servers
     */
    private List<ServerReportModel> convertServers(final List<Server> servers) {
        return servers.stream()
                .map(sqlModelMapper::map)
                .collect(Collectors.toList());
    }

    /**
     *
     * @param instances domain model database instances
     * @return report database instances
     */
    private List<InstanceReportModel> convertInstances(final List<Instance> instances) {
        return instances.stream()
                .map(sqlModelMapper::map)
                .collect(Collectors.toList());
    }

    /**
     *
     * @param databases domain model databases
     * @return databases report model
     */
    private List<DatabaseReportModel> convertDatabases(final List<Database> databases) {
        return databases.stream()
                .map(sqlModelMapper::map)
                .collect(Collectors.toList());
    }

    /**
     * [SqlServerPath]->[SqlInstancePath]->[SqlDatabasePath]
     * Maps the selection paths to servers, instances and databases of the model.
     *
     * @return the number of selections that are the root path
     */
    private int populateSelections(final List<TreePath> selections,
                                   final List<Database> selectedDatabase,
                                   final List<Instance> selectedInstances,
                                   final List<Server> selectedServer) {
        // A null or empty list contributes nothing and counts no root path.
        if (selections != null && !selections.isEmpty()) {


            // One visitor is created per call, so inclusions and exclusions are collected
            // separately.
            final SqlPathMapVisitor sqlPathMapVisitor = new SqlPathMapVisitor(stringRes, sqlModel);
            final int sum = selections.stream()
                    .mapToInt(treePath -> mapPathToSqlEntity(treePath, sqlPathMapVisitor))
                    .sum();

            selectedDatabase.addAll(sqlPathMapVisitor.chosenDbs);
            selectedInstances.addAll(sqlPathMapVisitor.chosenInstances);
            selectedServer.addAll(sqlPathMapVisitor.chosenServers);

            return sum;
        }
        return 0;
    }

    /**
     * Remove from included any servers that are excluded. Also remove databases, or instances that are in excluded
     * from the leaf set that will be printed.
     *
     * @param includedInstances database instances that are included
     * @param includedServer servers that are included
     * @param excludedDatabases databases that are excluded
     * @param excludedInstances instances that are excluded
     * @param excludedServer servers that are excluded
     */
    private void mergeSelections(final List<Instance> includedInstances,
                                 final List<Server> includedServer,
                                 final List<Database> excludedDatabases,
                                 final List<Instance> excludedInstances,
                                 final List<Server> excludedServer) {
        // Servers match here by path equality, so an excluded server drops out even when it was
        // resolved as a separate object.
        includedServer.removeIf(server -> excludedServer.stream()
                .anyMatch(exServ -> exServ.getPath()
                        .equals(server.getPath())));

        // An excluded database is removed from every included instance that holds a database at
        // its path.
        excludedDatabases.forEach(excDB -> includedInstances
                .forEach(inclInst -> inclInst.findForPath(excDB.getPath())
                        .ifPresent(dbMatch -> inclInst.getDatabases()
                                .remove(dbMatch))));

        // The same database is also looked up under the included servers through its instance
        // path, which reaches servers included whole, for example through the root or the
        // full-inclusion override.
        excludedDatabases.forEach(excDB -> includedServer.forEach(inclServer -> inclServer
                .findForPath(excDB.getPath().getInstancePath())
                .ifPresent(instMatch -> instMatch
                        .findForPath(excDB.getPath())
                        .ifPresent(dbMatch -> instMatch
                                .getDatabases().remove(dbMatch)))));

        // An excluded instance is taken out of any included server that has an instance at its
        // path.
        excludedInstances.forEach(excInst -> includedServer.forEach(inclServer -> inclServer
                .findForPath(excInst.getPath())
                .ifPresent(instMatch -> inclServer.getInstances()
                        .remove(excInst))));
    }

    private int mapPathToSqlEntity(final TreePath path,
                                   final SqlPathMapVisitor visitor) {

        // An empty path stands for the root: it selects every model server and adds 1 to the root
        // tally. Any other path is converted to its typed server, instance or database path,
        // dispatched to the matching visit overload and counts 0.
        if(path.isEmpty()) {
            visitor.chosenServers.addAll(sqlModel.getServers());
            return 1;
        }

        sqlPathSupport.toDomainPath(path).accept(visitor);

        return 0;
    }

    /**
     * Resolves each typed path to its object in sqlModel and stores it in one of three lists by
     * level; populateSelections reads the package-visible lists directly after all paths have been
     * visited.
     */
    private static class SqlPathMapVisitor implements SqlPath.Visitor {

        final List<Database> chosenDbs = new ArrayList<>();
        final List<Instance> chosenInstances = new ArrayList<>();
        final List<Server> chosenServers = new ArrayList<>();
        private final StringResource stringRes;
        private final SqlModel        sqlModel;

        private SqlPathMapVisitor(final StringResource stringRes, final SqlModel sqlModel) {
            this.stringRes = stringRes;
            this.sqlModel = sqlModel;
        }

        @Override
        public void visit(final SqlServerPath path) {
            chosenServers.add(getSelectedServer(path));
        }

        @Override
        public void visit(final SqlInstancePath path) {
            chosenInstances.add(getSelectedInstance(path));
        }

        @Override
        public void visit(final SqlDatabasePath path) {
            chosenDbs.add(getSelectedDatabase(path));
        }

        private Server getSelectedServer(final SqlServerPath sqlServerPath) {
            return sqlModel.getServers().stream()
                    .filter(server -> server.getPath().equals(sqlServerPath))
                    .findFirst()
                    .orElseThrow(() -> new SqlConfigurationException(stringRes.format("selection.report.generation.sql.server.not.found", sqlServerPath)));
        }

        private Instance getSelectedInstance(final SqlInstancePath sqlInstancePath) {
            // Resolves the server first, so an unknown server path fails with the server message
            // before any instance is searched; only that server's instances are scanned.
            return Stream.of(getSelectedServer(sqlInstancePath.getServerPath()))
                    .flatMap(server -> server.getInstances().stream())
                    .filter(instance -> instance.getPath().equals(sqlInstancePath))
                    .findFirst()
                    .orElseThrow(() -> new SqlConfigurationException(stringRes.format("selection.report.generation.sql.server.not.found", sqlInstancePath)));
        }

        private Database getSelectedDatabase(final SqlDatabasePath sqlDatabasePath) {
            // Walks down through getSelectedInstance, so an unknown server or instance fails
            // before the database is searched.
            return Stream.of(getSelectedInstance(sqlDatabasePath.getInstancePath()))
                    .flatMap(instance -> instance.getDatabases().stream())
                    .filter(dB -> dB.getPath().equals(sqlDatabasePath))
                    .findFirst()
                    .orElseThrow(() -> new SqlConfigurationException(stringRes.format("selection.report.generation.database.server.not.found", sqlDatabasePath)));
        }
    }

    /**
     * Unchecked, so a selection path missing from the model aborts the whole report build.
     */
    private static class SqlConfigurationException extends RuntimeException {

        SqlConfigurationException(final String message) {
            super(message);
        }

    }

}
