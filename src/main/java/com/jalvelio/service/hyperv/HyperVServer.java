/*
 * Holds one Hyper-V server: its path, an optional host component, its virtual machines and an
 * optional error. The constructor and the list and host setters check that each child path lies
 * below the server path. Setters and operations return new instances instead of changing this one.
 * forget removes a child and drops the server once nothing that keeps it remains. merge reconciles
 * this known server with a freshly discovered one, marking missing parts OFFLINE depending on the
 * selection. filter and transform derive narrowed or rewritten copies for the restore and backup
 * flows.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class HyperVServer {
    public enum Error {
        // The server is offline.
        OFFLINE
    }

    private final HyperVServerPath path;
    private final Optional<HyperVHostComponent> hostComponent;
    private final List<HyperVVirtualMachine> virtualMachines;
    private final Optional<Error> error;

    public HyperVServer(
            @Nonnull HyperVServerPath path,
            @Nonnull Optional<HyperVHostComponent> hostComponent,
            @Nonnull List<HyperVVirtualMachine> virtualMachines,
            @Nonnull Optional<Error> error
    ) {
        // Preconditions.checkState throws IllegalStateException if the host component or any
        // virtual machine is not below this server's path.
        checkHostComponentState(path, hostComponent);
        for (HyperVVirtualMachine vm : virtualMachines) {
            checkVmState(path, vm);
        }

        this.path = path;
        this.hostComponent = hostComponent;
        this.virtualMachines = virtualMachines;
        this.error = error;
    }

    private void checkHostComponentState(@Nonnull HyperVServerPath path, @Nonnull Optional<HyperVHostComponent> hostComponent) {
        hostComponent.ifPresent(h -> Preconditions.checkState(path.isAncestorOf(h.getPath()), "invalid host component"));
    }

    private void checkVmState(@Nonnull HyperVServerPath path, HyperVVirtualMachine vm) {
        Preconditions.checkState(path.isAncestorOf(vm.getPath()), "invalid virtual machine");
    }

    public HyperVServerPath getPath() {
        return path;
    }

    public Optional<HyperVHostComponent> getHostComponent() {
        return hostComponent;
    }

    public HyperVServer hostComponent(@Nonnull Optional<HyperVHostComponent> hostComponent) {
        checkHostComponentState(path, hostComponent);
        return new HyperVServer(path, hostComponent, virtualMachines, error);
    }

    public int getVirtualMachineCount() {
        return virtualMachines.size();
    }

    public Iterable<HyperVVirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public HyperVServer virtualMachines(@Nonnull List<HyperVVirtualMachine> virtualMachines) {
        for (HyperVVirtualMachine vm : virtualMachines) {
            checkVmState(path, vm);
        }
        return new HyperVServer(path, hostComponent, virtualMachines, error);
    }

    public Optional<HyperVHostComponent> findByPath(HyperVHostComponentPath hostComponentPath) {
        // Returns the host component only when its path equals the argument; a server without a
        // host component always gives empty.
        return hostComponent.flatMap(h -> h.getPath().equals(hostComponentPath)
                ? Optional.of(h)
                : Optional.empty());
    }

    public Optional<HyperVVirtualMachine> findByPath(HyperVVirtualMachinePath vmPath) {
        // All matches are collected rather than taking the first, so duplicate entries are
        // detected; two or more matches throw IllegalStateException.
        List<HyperVVirtualMachine> list = virtualMachines.stream()
                .filter(vm -> vm.getPath().equals(vmPath))
                .toList();
        if (list.isEmpty()) {
            return Optional.empty();
        }
        Preconditions.checkState(list.size() == 1, "duplicate hyper-v virtual machine entries");
        return Optional.of(list.get(0));
    }

    public Optional<Error> getError() {
        return error;
    }

    public HyperVServer error(Optional<Error> error) {
        return new HyperVServer(path, hostComponent, virtualMachines, error);
    }

    /**
     * Removes the host component when its path matches; otherwise this server is returned
     * unchanged. The server disappears (empty) when no virtual machines remain and the server node
     * has no explicit Inclusion rule.
     */
    public Optional<HyperVServer> forget(SelectionModel selectionModel, HyperVHostComponentPath hostComponentPath) {
        if (hostComponent.isEmpty()) {
            return Optional.of(this);
        }
        if (!hostComponent.get().getPath().equals(hostComponentPath)) {
            return Optional.of(this);
        }
        HyperVServer server = hostComponent(Optional.empty());
        return virtualMachines.isEmpty() && !directlyIncluded(selectionModel)
                ? Optional.empty()
                : Optional.of(server);
    }

    public Optional<HyperVServer> forget(SelectionModel selectionModel, HyperVVirtualMachinePath vmPath) {
        // Every entry with the given path is removed, and the server is returned even when none
        // matched. It becomes empty only when there is no host component, no virtual machine is
        // left and the server is not directly included.
        List<HyperVVirtualMachine> vms = virtualMachines
                .stream()
                .filter(db -> !db.getPath().equals(vmPath))
                .toList();
        HyperVServer server = virtualMachines(vms);
        return hostComponent.isEmpty() && vms.isEmpty() && !directlyIncluded(selectionModel)
                ? Optional.empty()
                : Optional.of(server);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperVServer that = (HyperVServer) o;

        if (!path.equals(that.path)) return false;
        if (!hostComponent.equals(that.hostComponent)) return false;
        if (!virtualMachines.equals(that.virtualMachines)) return false;
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + hostComponent.hashCode();
        result = 31 * result + virtualMachines.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    /**
     * The host component and each virtual machine go through the transform, and those mapped to
     * empty are dropped. The rebuilt server is then passed through the transform's server overload
     * as the final result.
     */
    HyperVServer transform(HyperVEntityTransform transform) {
        Optional<HyperVHostComponent> hostComponent = this.hostComponent.flatMap(transform::apply);
        ImmutableList.Builder<HyperVVirtualMachine> builder = ImmutableList.builder();
        virtualMachines.stream().map(transform::apply).filter(Optional::isPresent).map(Optional::get).forEach(builder::add);
        return transform.apply(hostComponent(hostComponent)
                .virtualMachines(builder.build()));
    }

    /**
     * True for any recorded selection state on the server node, whatever its rule type.
     */
    private boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    /**
     * Only an explicit Inclusion rule counts. A missing state, a state without a rule type, or an
     * Exclusion rule all give false.
     */
    private boolean directlyIncluded(SelectionModel selectionModel) {
        Optional<NodeSelection> selectionState = selectionModel.getSelectionState(path.toSelectionNode());
        if (selectionState.isPresent()) {
            NodeSelection nodeState = selectionState.get();
            return (nodeState.getRuleType().isPresent() && nodeState.getRuleType().get() == NodeRuleType.Inclusion);
        }
        return false;
    }

    /**
     * Here this is the known server and the argument is the freshly discovered one. When the fresh
     * server is absent and this one is directly included, the server, its host component and every
     * virtual machine are marked OFFLINE. When it is only partly selected, the detailed merge runs
     * with no fresh server. Otherwise the server is dropped.
     */
    public Optional<HyperVServer> merge(SelectionModel selectionModel, Optional<HyperVServer> server) {
        if (server.isPresent()) {
            return Optional.of(merge(selectionModel, server, directlyIncluded(selectionModel)));
        } else {
            if (directlyIncluded(selectionModel)) {
                return Optional.of(error(Optional.of(Error.OFFLINE))
                        .hostComponent(hostComponent.map(h -> h.error(Optional.of(HyperVHostComponent.Error.OFFLINE))))
                        .virtualMachines(ImmutableList.copyOf(virtualMachines.stream()
                                .map(db -> db.error(Optional.of(HyperVVirtualMachine.Error.OFFLINE))).toList())));
            } else if (hasSelection(selectionModel)) {
                return Optional.of(merge(selectionModel, Optional.empty(), false));
            }
            return Optional.empty();
        }
    }

    HyperVServer merge(SelectionModel selectionModel, Optional<HyperVServer> server, boolean directlyIncluded) {
        ImmutableList.Builder<HyperVVirtualMachine> builder = ImmutableList.builder();

        // Collectors.toMap throws IllegalStateException on duplicate virtual machine paths, in
        // either the old or the new server.
        Map<HyperVVirtualMachinePath, HyperVVirtualMachine> oldVmPathMap = virtualMachines.stream().collect(Collectors.toMap(HyperVVirtualMachine::getPath, Function.identity()));
        Map<HyperVVirtualMachinePath, HyperVVirtualMachine> newVmPathMap = server.map(
                        hyperVServer -> hyperVServer.virtualMachines.stream().collect(Collectors.toMap(HyperVVirtualMachine::getPath, Function.identity())))
                .orElse(Collections.emptyMap());
        for (Map.Entry<HyperVVirtualMachinePath, HyperVVirtualMachine> entry : oldVmPathMap.entrySet()) {
            HyperVVirtualMachinePath vmPath = entry.getKey();
            HyperVVirtualMachine oldVm = entry.getValue();
            Optional<HyperVVirtualMachine> newVm = Optional.ofNullable(newVmPathMap.get(vmPath));
            // On a directly included server, a virtual machine missing from the fresh snapshot is
            // kept and marked OFFLINE. Otherwise the virtual machine's own merge decides, and it
            // may drop the entry.
            if (directlyIncluded && !newVm.isPresent()) {
                builder.add(oldVm.error(Optional.of(HyperVVirtualMachine.Error.OFFLINE)));
            } else {
                oldVm.merge(selectionModel, newVm).ifPresent(builder::add);
            }
        }
        // Virtual machines seen only in the fresh snapshot are added as they are. For example,
        // with old {A, B} and new {B, C}: A is handled by the rule above, B is merged, and C is
        // added unchanged.
        for (HyperVVirtualMachinePath vmPath : Sets.difference(newVmPathMap.keySet(), oldVmPathMap.keySet())) {
            builder.add(newVmPathMap.get(vmPath));
        }

        // When a fresh server exists, its host component replaces the old one and both errors are
        // cleared. Without one, the old host component and the server are marked OFFLINE.
        if (server.isPresent()) {
            HyperVServer newServer = server.get();
            return newServer.hostComponent(newServer.getHostComponent().map(h -> h.error(Optional.empty())))
                    .virtualMachines(builder.build())
                    .error(Optional.empty());
        } else {
            return hostComponent(hostComponent.map(h -> h.error(Optional.of(HyperVHostComponent.Error.OFFLINE))))
                    .virtualMachines(builder.build())
                    .error(Optional.of(Error.OFFLINE));
        }
    }

    /**
     * Keeps the host component and the virtual machines that pass their predicates, and keeps the
     * existing error. The result is empty when neither a host component nor any virtual machine
     * remains.
     */
    Optional<HyperVServer> filter(Predicate<HyperVHostComponent> hostComponentPredicate, Predicate<HyperVVirtualMachine> virtualMachinePredicate) {
        Optional<HyperVHostComponent> hostComponent = this.hostComponent.flatMap(h -> hostComponentPredicate.test(h)
                ? Optional.of(h)
                : Optional.empty());
        ImmutableList.Builder<HyperVVirtualMachine> builder = ImmutableList.builder();
        virtualMachines.stream().filter(virtualMachinePredicate).forEach(builder::add);
        ImmutableList<HyperVVirtualMachine> vms = builder.build();
        return hostComponent.isEmpty() && vms.isEmpty()
                ? Optional.empty()
                : Optional.of(hostComponent(hostComponent).virtualMachines(vms));
    }
}
