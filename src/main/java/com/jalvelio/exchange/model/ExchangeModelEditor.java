/*
 * Mutable builder for ExchangeModel: it holds the current server list and a layered selection
 * editor, and build snapshots both along with the current short host name. Selection edits from
 * include, exclude, remove and clear go to the User layer, while includeAll and removeAll act on
 * the root path for a chosen authority. update merges a newly discovered server list against the
 * old one using the selection at call time, so selected items that vanished can be kept. forget
 * removes servers or databases outright.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.system.SystemService;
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

public class ExchangeModelEditor implements VssModelEditor {

    private List<ExchangeServer> servers;
    private final BasicLayeredSelectionModelEditor modelEditor;
    private final SystemService systemService;
    private final TreePath rootPath;

    public ExchangeModelEditor(SystemService systemService, TreePath rootPath) {
        this.systemService = systemService;
        this.rootPath = rootPath;
        // Starts with a mutable list; update and forget later replace it with immutable lists.
        servers = Lists.newArrayList();
        modelEditor = new BasicLayeredSelectionModelEditor();
    }

    public ExchangeModelEditor(SystemService systemService, TreePath rootPath, List<ExchangeServer> servers,
            BasicLayeredSelectionModelEditor modelEditor) {
        this.systemService = systemService;
        this.rootPath = rootPath;
        this.servers = ImmutableList.copyOf(servers);
        this.modelEditor = modelEditor;
    }

    public ExchangeModelEditor copy() {
        // Builds a sibling editor from a fresh copy of the server list and from the selection
        // editor's copy.
        return new ExchangeModelEditor(systemService, rootPath, ImmutableList.copyOf(servers), modelEditor.copy());
    }

    @Override
    public ExchangeModel build() {
        String hostName = systemService.getShortHostName();
        return new ExchangeModel(hostName, ImmutableList.copyOf(servers), modelEditor.build());
    }

    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).includeNode(rootPath);
    }

    public void removeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).removeNode(rootPath);
    }

    public boolean hasSelection() {
        // Builds a fresh selection model on each call to test for inclusion roots.
        return modelEditor.build().hasInclusionRoots();
    }

    public void include(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).includeNode(path.toSelectionPath());
    }

    public void exclude(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).excludeNode(path.toSelectionPath());
    }

    public void remove(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).removeNode(path.toSelectionPath());
    }

    public void clear(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).clearNode(path.toSelectionPath());
    }

    public List<ExchangeServer> getServers() {
        return servers;
    }

    public void update(List<ExchangeServer> newServers) {
        // The selection model is built now, so merge decisions reflect every selection edit made
        // before this call.
        servers = mergeServers(servers, Lists.newArrayList(newServers), modelEditor.build());
    }

    private List<ExchangeServer> mergeServers(List<ExchangeServer> oldServers, List<ExchangeServer> newServers,
            SelectionModel selectionModel) {

        ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();

        // Collectors.toMap throws IllegalStateException if a list holds two servers with the same
        // path.
        Map<ExchangeServerPath, ExchangeServer> oldServerPathMap = oldServers.stream()
                .collect(Collectors.toMap(ExchangeServer::getPath, Function.identity()));
        Map<ExchangeServerPath, ExchangeServer> newServerPathMap = newServers.stream()
                .collect(Collectors.toMap(ExchangeServer::getPath, Function.identity()));

        // Old servers come first, in the map's iteration order rather than list order. Each one
        // merges with its new counterpart or with empty, and is dropped when merge yields empty.
        for (Map.Entry<ExchangeServerPath, ExchangeServer> entry : oldServerPathMap.entrySet()) {
            ExchangeServerPath serverPath = entry.getKey();
            ExchangeServer oldServer = entry.getValue();
            Optional<ExchangeServer> newServer = Optional.ofNullable(newServerPathMap.get(serverPath));
            oldServer.merge(selectionModel, newServer).ifPresent(builder::add);
        }

        // Then servers present only in the new list are appended unchanged.
        for (ExchangeServerPath serverPath : Sets.difference(newServerPathMap.keySet(), oldServerPathMap.keySet())) {
            builder.add(newServerPathMap.get(serverPath));
        }

        return builder.build();
    }

    public void forget(ExchangePath path) {
        // The visitor routes the call to the overload for the path's concrete type.
        path.accept(new ExchangePathVisitor() {
            @Override
            public void visit(ExchangeServerPath path) {
                ExchangeModelEditor.this.forget(path);
            }

            @Override
            public void visit(ExchangeMailboxDatabasePath path) {
                ExchangeModelEditor.this.forget(path);
            }
        });
    }

    public void forget(ExchangeServerPath path) {
        ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        for (ExchangeServer server : servers) {
            // Drops every server whose path equals the given one, keeping the rest in order.
            if (server.getPath().equals(path)) {
                continue;
            } else {
                builder.add(server);
            }
        }

        servers = builder.build();
    }

    public void forget(ExchangeMailboxDatabasePath path) {

        ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();

        // Each server receives the current selection and the path; a server returned as empty is
        // dropped from the list.
        BasicSelectionModel selectionModel = modelEditor.build();

        for (ExchangeServer server : servers) {
            server.forget(selectionModel, path).ifPresent(builder::add);
        }

        servers = builder.build();
    }
}
