/*
 * Holds the Hyper-V servers seen in a scan together with the selection over them. Path lookups for
 * host components and virtual machines first find the server and then ask it. filter and transform
 * leave this model unchanged; they build a new server list and pair it with the same selection
 * model through servers.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class HyperVModel implements VssModel {
    private final List<HyperVServer> servers;
    private final BasicSelectionModel selectionModel;

    public HyperVModel(List<HyperVServer> servers, BasicSelectionModel selectionModel) {
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

    public List<HyperVServer> getServers() {
        return servers;
    }

    HyperVModel servers(List<HyperVServer> servers) {
        return new HyperVModel(servers, selectionModel);
    }

    public BasicSelectionModel getSelectionModel() {
        // A null selection model is replaced by a freshly built empty one, so this getter never
        // returns null.
        if (selectionModel == null) {
            return new BasicLayeredSelectionModelEditor().build();
        }

        return selectionModel;
    }

    /**
     * Linear scan that returns the first server whose path equals the given one, or empty when
     * none matches.
     */
    public Optional<HyperVServer> findForPath(HyperVServerPath serverPath) {
        for (HyperVServer server : servers) {
            if (server.getPath().equals(serverPath))
                return Optional.of(server);
        }
        return Optional.empty();
    }

    public Optional<HyperVHostComponent> findForPath(HyperVHostComponentPath hostComponentPath) {
        return findForPath(hostComponentPath.getServerPath()).flatMap(s -> s.findByPath(hostComponentPath));
    }

    public Optional<HyperVVirtualMachine> findForPath(HyperVVirtualMachinePath vmPath) {
        return findForPath(vmPath.getServerPath()).flatMap(s -> s.findByPath(vmPath));
    }

    /**
     * Keeps the host components and VMs for which the selection model returns any state.
     */
    public HyperVModel filterSelected() {
        return filter(
                host -> host.hasSelection(selectionModel),
                vm -> vm.hasSelection(selectionModel));
    }

    public HyperVModel filterErrors() {
        return filter(host -> !host.getError().isPresent(),
                vm -> !vm.getError().isPresent());
    }

    public HyperVModel filter(
            Predicate<HyperVHostComponent> hostComponentPredicate,
            Predicate<HyperVVirtualMachine> virtualMachinePredicate) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();
        for (HyperVServer server : servers) {
            // Each server filters itself, and a server whose filter returns empty is left out of
            // the new list.
            server.filter(hostComponentPredicate, virtualMachinePredicate).ifPresent(builder::add);
        }

        return servers(builder.build());
    }

    public HyperVModel transform(HyperVEntityTransform transform) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();
        for (HyperVServer server : servers) {
            builder.add(server.transform(transform));
        }
        return servers(builder.build());
    }

    /**
     * True when the selection, empty if unset, has no inclusion roots; a selection made only of
     * exclusions still counts as empty.
     */
    public boolean isSelectionEmpty() {
        return !getSelectionModel().hasInclusionRoots();
    }
}
