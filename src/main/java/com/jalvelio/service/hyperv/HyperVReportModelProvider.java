/*
 * Builds the Hyper-V selection report from the model's current selection. Net inclusion and
 * exclusion tree paths are mapped to servers and virtual machines through a visitor. The included
 * side is widened to every server when fsrEnabled or the included-by-default setting holds. The
 * two sides are then merged so that exclusions win and VMs covered by an included server are
 * dropped. Servers in neither list form the unselected group, and everything is converted by
 * HyperVReportModelMapper.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.jalvelio.settings.SettingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class HyperVReportModelProvider {

    private final HyperVModel hyperVModel;
    private final HyperVPathSupport hyperVPathSupport;
    private final StringResource stringRes;
    private final boolean fsrEnabled;
    private final HyperVMetaLookup metaLookup;
    private final SettingStore settingStore;

    HyperVReportModelProvider(HyperVModel hyperVModel, HyperVPathSupport hyperVPathSupport, StringResource stringRes, boolean fsrEnabled, HyperVMetaLookup metaLookup, SettingStore settingStore) {
        this.hyperVModel = hyperVModel;
        this.hyperVPathSupport = hyperVPathSupport;
        this.stringRes = stringRes;
        this.fsrEnabled = fsrEnabled;
        this.metaLookup = metaLookup;
        this.settingStore = settingStore;
    }

    /**
     * Example: server S1 has VMs a and b, and S2 has VM c; inclusions are S1 and exclusions are
     * S1/b. After merging, S1 is included holding only a, b is excluded, and S2 is unselected with
     * c, since c is in neither VM list.
     */
    HyperVReportModelConsolidator createHyperVReportModel() {
        BasicSelectionModel selectionModel = hyperVModel.getSelectionModel();
        // Either list from this model may be null or empty; populateSelections treats both as
        // adding nothing.
        SelectionReportModel<TreePath> selectionReportModel = (new SelectionReportModelGenerator()).createNetSelectionReportModel(selectionModel);
        List<HyperVServer> includedServers = new ArrayList<>();
        List<HyperVVirtualMachine> includedMachines = new ArrayList<>();
        List<HyperVServer> excludedServers = new ArrayList<>();
        List<HyperVVirtualMachine> excludedMachines = new ArrayList<>();
        populateSelections(selectionReportModel.getInclusions(), includedServers, includedMachines);
        populateSelections(selectionReportModel.getExclusions(), excludedServers, excludedMachines);
        // Read once and reused as the report's profiled flag. Exclusions survive the override
        // below, so mergeSelections still trims the all-server inclusion.
        boolean includedByDefault = metaLookup.getIncSettingValue(settingStore);
        if (fsrEnabled || includedByDefault) {
            // clear selections and select everything
            Stream.of(includedServers, includedMachines).forEach(List::clear);
            selectAllServers(includedServers);
        }

        // Must follow the override. Unselected servers are computed from the merged lists, so a
        // server removed from the inclusions because it is excluded still counts as selected.
        mergeSelections(includedServers, includedMachines, excludedServers, excludedMachines);
        List<HyperVServer> unSelectedServers = calculateUnselectedServers(includedServers, excludedServers, includedMachines, excludedMachines);

        HyperVReportModelMapper mapper = new HyperVReportModelMapper();

        return new HyperVReportModelConsolidator(mapper.mapServers(includedServers),
                mapper.mapVmItr(includedMachines), mapper.mapServers(excludedServers), mapper.mapVmItr(excludedMachines),
                mapper.mapServers(unSelectedServers),
                includedByDefault);
    }

    /**
     * Servers are matched against the lists by path, and VMs by equals through contains.
     */
    private List<HyperVServer> calculateUnselectedServers(List<HyperVServer> includedServer,
                                                          List<HyperVServer> excludedServer,
                                                          List<HyperVVirtualMachine> includedVms,
                                                          List<HyperVVirtualMachine> excludedVms) {
        // Unselected servers keep only the virtual machines that are neither included nor excluded.
        List<HyperVServer> unSelectedServers = filterServers(hyperVModel.getServers(), server ->
                checkUnSelectedServer(server, includedServer, excludedServer)).collect(Collectors.toList());

        return unSelectedServers.stream().map(server -> excludeVmFromServer(server,
                vm -> (!includedVms.contains(vm) && !excludedVms.contains(vm)))).collect(Collectors.toList());
    }

    private boolean checkUnSelectedServer(final HyperVServer server,
                                          final List<HyperVServer> includedServer,
                                          final List<HyperVServer> excludedServer) {
        return (Stream.concat(includedServer.stream(), excludedServer.stream())
                .noneMatch(hyperVServer -> hyperVServer.getPath().equals(server.getPath())));
    }

    private Stream<HyperVServer> filterServers(List<HyperVServer> servers, Predicate<HyperVServer> filterPredicate) {
        return servers.stream().filter(filterPredicate);
    }

    private void mergeSelections(List<HyperVServer> includedServers, List<HyperVVirtualMachine> includedVms, List<HyperVServer> excludedServers, List<HyperVVirtualMachine> excludedVms) {
        // Exclusion wins: an included server whose path matches any excluded server is removed.
        includedServers.removeIf(server -> excludedServers.stream().anyMatch(excludedServer -> excludedServer.getPath().equals(server.getPath())));
        // An included server already covers its VMs, so separately included VMs on it are dropped.
        // Because this runs after the server removal, VMs on an excluded server stay in the
        // included list.
        includedVms.removeIf(vM -> includedServers.stream().anyMatch(server -> server.getPath().equals(vM.getPath().getServerPath())));
        sanitizeIncludedServers(includedServers, excludedVms);
    }

    /**
     * Replaces each included server with one holding only its non-excluded VMs, then refills the
     * same list so callers holding it see the change.
     */
    private void sanitizeIncludedServers(List<HyperVServer> serverList, List<HyperVVirtualMachine> excludedVms) {
        List<HyperVServer> updatedServerList = serverList.stream().map(server -> excludeVmFromServer(server, vm ->
                (!excludedVms.contains(vm)))).collect(Collectors.toList());
        serverList.clear();
        serverList.addAll(updatedServerList);
    }

    /**
     * Keeps the VMs the predicate accepts and returns the server that virtualMachines gives for
     * that list.
     */
    private HyperVServer excludeVmFromServer(HyperVServer server, Predicate<HyperVVirtualMachine> filterPredicate) {
        List<HyperVVirtualMachine> includedVms = StreamSupport.stream(server.getVirtualMachines().spliterator(), false)
                .filter(filterPredicate)
                .collect(Collectors.toList());
        return server.virtualMachines(includedVms);
    }

    private void populateSelections(List<TreePath> selectedPaths, List<HyperVServer> selectedServers, List<HyperVVirtualMachine> selectedMachines) {
        if (selectedPaths == null || selectedPaths.isEmpty()) {
            return;
        }
        VmFlatMapVisitor vmFlatMapVisitor = new VmFlatMapVisitor();
        // A fresh visitor per call gathers this side's servers and VMs before they are appended to
        // the caller's lists.
        selectedPaths.forEach(treePath -> mapToHyperVEntity(treePath, vmFlatMapVisitor));

        selectedServers.addAll(vmFlatMapVisitor.selectedServers);
        selectedMachines.addAll(vmFlatMapVisitor.selectedVms);

    }

    private void mapToHyperVEntity(TreePath treePath, VmFlatMapVisitor vmFlatMapVisitor) {
        // An empty tree path denotes the whole selection root, so every model server replaces what
        // the visitor had gathered so far.
        if (treePath.isEmpty()) {
            selectAllServers(vmFlatMapVisitor.selectedServers);
        } else {
            hyperVPathSupport.parseDomainPath(treePath).accept(vmFlatMapVisitor);
        }
    }

    private void selectAllServers(List<HyperVServer> selectedServers) {
        selectedServers.clear();
        selectedServers.addAll(hyperVModel.getServers());
    }

    private class VmFlatMapVisitor implements HyperVPathVisitor {
        /**
         * The model's server list, fetched once per visitor; the lookups below search it by path.
         */
        final List<HyperVServer> servers = hyperVModel.getServers();

        final List<HyperVServer> selectedServers = new ArrayList<>();
        final List<HyperVVirtualMachine> selectedVms = new ArrayList<>();

        @Override
        public void visit(HyperVServerPath path) {
            selectedServers.add(getSelectedServer(path));
        }

        @Override
        public void visit(HyperVHostComponentPath path) {
            // do nothing
        }

        @Override
        public void visit(HyperVVirtualMachinePath path) {
            selectedVms.add(getSelectedVm(path));
        }

        /**
         * A selected path with no matching server throws HyperVConfigurationException instead of
         * being skipped, which stops report generation.
         */
        private HyperVServer getSelectedServer(HyperVServerPath path) {
            return filterServers(servers, server -> (server.getPath().equals(path)))
                    .findFirst()
                    .orElseThrow(() -> new HyperVConfigurationException(stringRes.format("selection.report.generation.hyperV.server.not.found", path)));
        }

        /**
         * Finds the owning server first, so a VM path on an unknown server fails with the
         * server-not-found message. Otherwise that server's VMs are searched by path; for example,
         * path S1/a matches only VM a of S1.
         */
        private HyperVVirtualMachine getSelectedVm(HyperVVirtualMachinePath path) {
            return Stream.of(getSelectedServer(path.getServerPath()))
                    .flatMap(server -> StreamSupport.stream(server.getVirtualMachines().spliterator(), true))
                    .filter(vM -> (vM.getPath().equals(path)))
                    .findFirst()
                    .orElseThrow(() -> new HyperVConfigurationException(stringRes.format("selection.report.generation.hyperV.vm.not.found", path)));
        }

        private class HyperVConfigurationException extends RuntimeException {
            HyperVConfigurationException(String message) {
                super(message);
            }
        }
    }
}
