/*
 * Mutable builder for a HyperVModel. It keeps a root tree path, a server list that is replaced as
 * a whole on every change, and a layered selection editor. Selection calls edit the User layer by
 * path, except includeAll and removeAll, which act on the root for a given authority. update
 * merges a fresh scan into the known servers using the current selection. The forget methods drop
 * servers, or let each server drop a component or VM. build takes a snapshot of both parts.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class HyperVModelEditor implements VssModelEditor {
    private final TreePath rootPath;
    private List<HyperVServer> servers;
    private final BasicLayeredSelectionModelEditor modelEditor;

    HyperVModelEditor(TreePath rootPath) {
        this.rootPath = rootPath;
        this.servers = Lists.newArrayList();
        this.modelEditor = new BasicLayeredSelectionModelEditor();
    }

    HyperVModelEditor(TreePath rootPath, List<HyperVServer> servers,
                      BasicLayeredSelectionModelEditor modelEditor) {
        this.rootPath = rootPath;
        // Stored as an immutable copy, so every later change works by replacing the list.
        this.servers = ImmutableList.copyOf(servers);
        this.modelEditor = modelEditor;
    }

    /**
     * Because changes replace the server list, the copy's list stays independent; the selection
     * editor is duplicated through its own copy method.
     */
    public HyperVModelEditor copy() {
        return new HyperVModelEditor(rootPath, ImmutableList.copyOf(servers), modelEditor.copy());
    }

    @Override
    public HyperVModel build() {
        return new HyperVModel(Lists.newArrayList(servers), modelEditor.build());
    }

    @Override
    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).includeNode(rootPath);
    }

    public void removeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).removeNode(rootPath);
    }

    /**
     * Builds the whole selection on each call just to test it for inclusion roots.
     */
    public boolean hasSelection() {
        return modelEditor.build().hasInclusionRoots();
    }

    public void include(HyperVPath path) {
        modelEditor.getLayerEditor(Authority.User).includeNode(path.getTreePath());
    }

    public void exclude(HyperVPath path) {
        modelEditor.getLayerEditor(Authority.User).excludeNode(path.getTreePath());
    }

    public void remove(HyperVPath path) {
        modelEditor.getLayerEditor(Authority.User).removeNode(path.getTreePath());
    }

    public void clear(HyperVPath path) {
        modelEditor.getLayerEditor(Authority.User).clearNode(path.getTreePath());
    }

    public List<HyperVServer> getServers() {
        return servers;
    }

    public void update(List<HyperVServer> newServers) {
        // The merge receives a selection built at this call, so servers decide what to keep based
        // on the selection as it stands now.
        servers = mergeServers(servers, Lists.newArrayList(newServers), modelEditor.build());
    }

    /**
     * Each old server is merged with the new server of the same path, or with empty when the scan
     * lacks it, and is kept only if merge returns a value; servers found only in the new list are
     * appended after. Collectors.toMap throws IllegalStateException on two servers with the same
     * path, and old servers follow the map's order, not the list order. For example, old {A,B} and
     * new {B,C} give A merged with empty, B merged with the new B, then C added.
     */
    private List<HyperVServer> mergeServers(
            List<HyperVServer> oldServers, List<HyperVServer> newServers, SelectionModel selectionModel) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();

        Map<HyperVServerPath, HyperVServer> oldServerPathMap = oldServers.stream().collect(
                Collectors.toMap(HyperVServer::getPath, Function.identity()));
        Map<HyperVServerPath, HyperVServer> newServerPathMap = newServers.stream().collect(
                Collectors.toMap(HyperVServer::getPath, Function.identity()));

        for (Map.Entry<HyperVServerPath, HyperVServer> entry : oldServerPathMap.entrySet()) {
            HyperVServerPath serverPath = entry.getKey();
            HyperVServer oldServer = entry.getValue();
            Optional<HyperVServer> newServer = Optional.ofNullable(newServerPathMap.get(serverPath));
            oldServer.merge(selectionModel, newServer).ifPresent(builder::add);
        }

        for (HyperVServerPath serverPath : Sets.difference(
                newServerPathMap.keySet(), oldServerPathMap.keySet())) {
            builder.add(newServerPathMap.get(serverPath));
        }

        return builder.build();
    }

    public void forget(HyperVPath path) {
        // Routes to the overload for the path's concrete type; none of the overloads edits the
        // selection.
        path.accept(new HyperVPathVisitor() {
            @Override public void visit(HyperVServerPath path) { HyperVModelEditor.this.forget(path); }
            @Override public void visit(HyperVHostComponentPath path) { HyperVModelEditor.this.forget(path); }
            @Override public void visit(HyperVVirtualMachinePath path) { HyperVModelEditor.this.forget(path); }
        });
    }

    public void forget(HyperVServerPath path) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();
        for (HyperVServer server : servers) {
            if (server.getPath().equals(path))
                continue;

            builder.add(server);
        }
        servers = builder.build();
    }

    /**
     * Every server gets the same selection snapshot and is dropped from the list when its forget
     * returns empty.
     */
    public void forget(HyperVHostComponentPath path) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();
        BasicSelectionModel selectionModel = modelEditor.build();
        for (HyperVServer server : servers) {
            server.forget(selectionModel, path).ifPresent(builder::add);
        }
        servers = builder.build();
    }

    public void forget(HyperVVirtualMachinePath path) {
        ImmutableList.Builder<HyperVServer> builder = ImmutableList.builder();
        BasicSelectionModel selectionModel = modelEditor.build();
        for (HyperVServer server : servers) {
            server.forget(selectionModel, path).ifPresent(builder::add);
        }
        servers = builder.build();
    }
}
