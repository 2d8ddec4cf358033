/*
 * Builds the Exchange selection report from the user's selection model. createExchangeReportModel
 * turns the net inclusions and exclusions into server and database lists through a path visitor,
 * may replace the included servers with every known server, then merges the lists so exclusions
 * win and databases already covered by an included server are dropped. Servers in neither server
 * list become the unselected group. The lists are changed in place across these steps, so their
 * order matters, and the result is mapped to report models and wrapped in a consolidator.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangePathVisitor;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.jalvelio.settings.SettingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class ExchangeReportModelProvider {

    private final ExchangePathSupport exchangePathSupport;
    private final ExchangeModel exchangeModel;
    private final StringResource strRes;
    private final ExchangeMetaLookup metaLookup;
    private final SettingStore settingStore;
    private final SelectionReportModelGenerator selectionReportModelGenerator;
    /**
     * When true, every server in the model counts as included, as it does when the
     * include-by-default setting is on.
     */
    private final boolean fsrEnabled;

    ExchangeReportModelProvider(ExchangePathSupport exchangePathSupport, ExchangeModel exchangeModel, StringResource strRes, boolean fsrEnabled, ExchangeMetaLookup metaLookup, SettingStore settingStore) {
        this.exchangePathSupport = exchangePathSupport;
        this.exchangeModel = exchangeModel;
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.settingStore = settingStore;
        this.selectionReportModelGenerator = new SelectionReportModelGenerator();
        this.fsrEnabled = fsrEnabled;
    }

    ExchangeReportModelConsolidator createExchangeReportModel() {
        final BasicSelectionModel selectionModel = exchangeModel.getSelectionModel();
        // Net model: the generator reduces the selection model to tree paths of inclusions and
        // exclusions.
        final SelectionReportModel<TreePath> exchangeUserSelections = selectionReportModelGenerator.createNetSelectionReportModel(selectionModel);
        final List<ExchangeServer> includedServers = new ArrayList<>();
        final List<ExchangeMailboxDatabase> includedDbs = new ArrayList<>();
        final List<ExchangeServer> excludedServers = new ArrayList<>();
        final List<ExchangeMailboxDatabase> excludedDbs = new ArrayList<>();
        populateSelections(exchangeUserSelections.getInclusions(), includedServers, includedDbs);
        // Exclusions are resolved separately so the merge can subtract them from the inclusion
        // lists.
        populateSelections(exchangeUserSelections.getExclusions(), excludedServers, excludedDbs);
        // Read from the setting store through the meta lookup; it also becomes the consolidator's
        // profiled flag.
        boolean includedByDefault = metaLookup.getIncSettingValue(settingStore);
        if (fsrEnabled || includedByDefault) {
            Stream.of(includedServers, includedServers).forEach(List::clear);
            // Replaces any path-based server inclusions with all servers in the model; included
            // databases stay, and the merge drops each one whose server remains included.
            selectAllServers(includedServers);
        }
        // Must run before the unselected calculation, which compares against the merged lists.
        mergeSelections(includedServers, includedDbs, excludedServers, excludedDbs);
        final List<ExchangeServer> unSelectedServers = calculateUnselectedServers(includedServers, excludedServers, includedDbs, excludedDbs);
        ExchangeReportModelMapper mapper = new ExchangeReportModelMapper();
        return new ExchangeReportModelConsolidator(
                mapper.mapServers(includedServers),
                mapper.mapDbItr(includedDbs),
                mapper.mapServers(excludedServers),
                mapper.mapDbItr(excludedDbs),
                mapper.mapServers(unSelectedServers),
                includedByDefault);
    }

    private List<ExchangeServer> calculateUnselectedServers(List<ExchangeServer> includedServer, List<ExchangeServer> excludedServer,
                                                            List<ExchangeMailboxDatabase> includedDbs, List<ExchangeMailboxDatabase> excludedDbs) {
        // Matching is by server path; for example, model servers A, B and C with A included and B
        // excluded leave only C.
        final List<ExchangeServer> unSelectedServers = filterServers(exchangeModel.getServers(), server -> checkUnSelectedServer(server, includedServer, excludedServer)).collect(Collectors.toList());
        // Each unselected server keeps just the databases that appear in neither database list,
        // compared with ExchangeMailboxDatabase equality.
        return unSelectedServers.stream().map(server -> excludeDbFromServer(server, db -> !includedDbs.contains(db) && !excludedDbs.contains(db))).collect(Collectors.toList());
    }

    private boolean checkUnSelectedServer(ExchangeServer server, List<ExchangeServer> includedServer, List<ExchangeServer> excludedServer) {
        return Stream.concat(includedServer.stream(), excludedServer.stream()).noneMatch(exchangeServer -> exchangeServer.getPath().equals(server.getPath()));
    }

    private Stream<ExchangeServer> filterServers(List<ExchangeServer> servers, Predicate<ExchangeServer> filterPredicate) {
        return servers.stream().filter(filterPredicate);
    }

    private void mergeSelections(List<ExchangeServer> includedServers, List<ExchangeMailboxDatabase> includedDbs, List<ExchangeServer> excludedServers, List<ExchangeMailboxDatabase> excludedDbs) {
        // Exclusion beats inclusion: an included server is removed when any excluded server has
        // the same path.
        includedServers.removeIf(server -> excludedServers.stream().anyMatch(excludedServer -> excludedServer.getPath().equals(server.getPath())));
        // Remaining included servers then lose their excluded databases, so a server with one
        // excluded database is reported with the rest.
        sanitizeIncludedServers(includedServers, excludedDbs);
        // An included database is dropped when its server is still included, because the server
        // entry already covers it; databases whose server is not included stay listed on their
        // own.
        includedDbs.removeIf(database -> includedServers.stream().anyMatch(server -> server.getPath().equals(database.getPath().getServerPath())));
    }

    private void sanitizeIncludedServers(List<ExchangeServer> serverList, List<ExchangeMailboxDatabase> excludedDbs) {
        // Each server is replaced by the result of mailboxDatabases with the filtered list, and
        // clear plus addAll write the results back so the caller's list object stays the same.
        final List<ExchangeServer> updatedServerList = serverList.stream()
                .map(server -> excludeDbFromServer(server, database -> !excludedDbs.contains(database)))
                .collect(Collectors.toList());
        serverList.clear();
        serverList.addAll(updatedServerList);
    }

    private ExchangeServer excludeDbFromServer(ExchangeServer server, Predicate<ExchangeMailboxDatabase> filterPredicate) {
        final List<ExchangeMailboxDatabase> includedDbs = StreamSupport.stream(server.getMailboxDatabases().spliterator(), false)
                .filter(filterPredicate)
                .collect(Collectors.toList());
        // Only databases that pass the predicate reach mailboxDatabases; if none pass, it receives
        // an empty list.
        return server.mailboxDatabases(includedDbs);
    }

    private void populateSelections(List<TreePath> selectedPaths, List<ExchangeServer> selectedServers, List<ExchangeMailboxDatabase> selectedDbs) {
        // A null or empty path list leaves both output lists untouched.
        if (selectedPaths == null || selectedPaths.isEmpty()) {
            return;
        }
        // One visitor collects servers and databases across all paths, and its results are then
        // appended to the caller's lists.
        ExchangePathMapVisitor exchangePathMapVisitor = new ExchangePathMapVisitor();
        selectedPaths.forEach(treePath -> mapToExchangeEntity(treePath, exchangePathMapVisitor));
        selectedServers.addAll(exchangePathMapVisitor.selectedServers);
        selectedDbs.addAll(exchangePathMapVisitor.selectedDbs);
    }

    private void mapToExchangeEntity(TreePath treePath, ExchangePathMapVisitor exchangePathMapVisitor) {
        // An empty tree path selects every server, discarding any servers the visitor collected
        // from earlier paths.
        if (treePath.isEmpty()) {
            selectAllServers(exchangePathMapVisitor.selectedServers);
        } else {
            // Any other path is parsed into a domain path, and accept sends it to the matching
            // visit overload.
            exchangePathSupport.parseDomainPath(treePath).accept(exchangePathMapVisitor);
        }
    }


    private void selectAllServers(List<ExchangeServer> serverList) {
        // Clearing first leaves the list holding exactly the model's servers in model order, with
        // nothing left from earlier additions.
        serverList.clear();
        serverList.addAll(exchangeModel.getServers());
    }

    /**
     * An inner class, so it can use the outer model and string resource when resolving paths.
     */
    private class ExchangePathMapVisitor implements ExchangePathVisitor {
        final List<ExchangeMailboxDatabase> selectedDbs = new ArrayList<>();
        final List<ExchangeServer> selectedServers = new ArrayList<>();

        @Override
        public void visit(ExchangeServerPath path) {
            // Each visited path adds one entry, so a path visited twice appears twice.
            selectedServers.add(getServer(path));
        }

        @Override
        public void visit(ExchangeMailboxDatabasePath path) {
            selectedDbs.add(getMailBox(path));
        }

        private ExchangeMailboxDatabase getMailBox(ExchangeMailboxDatabasePath path) {
            // Resolves the server first, so a missing server throws the server-not-found error
            // before any database lookup; findFirst keeps encounter order even on the parallel
            // stream.
            return Stream.of(getServer(path.getServerPath()))
                    .flatMap(server -> StreamSupport.stream(server.getMailboxDatabases().spliterator(), true))
                    .filter(mailBox -> mailBox.getPath().equals(path))
                    .findFirst()
                    .orElseThrow(() -> new ExchangeConfigurationException(strRes.format(
                            "selection.report.generation.exchange.database.not.found", path)));
        }

        private ExchangeServer getServer(ExchangeServerPath path) {
            // Linear search by path over the model's servers; an unknown path throws with a
            // formatted message that names it.
            return exchangeModel.getServers().stream()
                    .filter(server -> server.getPath().equals(path))
                    .findFirst()
                    .orElseThrow(() -> new ExchangeConfigurationException(strRes.format(
                            "selection.report.generation.exchange.server.not.found", path)));
        }
    }

    /**
     * Unchecked, so a failed lookup propagates out of createExchangeReportModel without a throws
     * clause.
     */
    private static class ExchangeConfigurationException extends RuntimeException {
        ExchangeConfigurationException(String message) {
            super(message);
        }
    }
}
