/*
 * Immutable view of the Exchange servers on one host, together with their selection model.
 * Filtering and transforming walk every server, let each server rebuild itself, and return a new
 * model through servers, which keeps the host name and selection model. Lookups scan the server
 * list in order.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class ExchangeModel implements VssModel {

    private final String hostName;
    private final List<ExchangeServer> servers;
    private final BasicSelectionModel selectionModel;

    public ExchangeModel(String hostName, List<ExchangeServer> servers, BasicSelectionModel selectionModel) {
        this.hostName = hostName;
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

    public String getHostName() {
        return hostName;
    }

    public List<ExchangeServer> getServers() {
        return servers;
    }

    ExchangeModel servers(List<ExchangeServer> servers) {
        return new ExchangeModel(hostName, servers, selectionModel);
    }

    /**
     * Empty means the selection model, or EMPTY when none was given, has no inclusion roots.
     */
    public boolean isSelectionEmpty() {
        return !getSelectionModel().hasInclusionRoots();
    }

    public BasicSelectionModel getSelectionModel() {
        if (this.selectionModel == null) {
            return BasicSelectionModel.EMPTY;
        } else {
            return this.selectionModel;
        }
    }

    public Optional<ExchangeServer> findForPath(ExchangeServerPath serverPath) {
        for (ExchangeServer server : servers) {
            if (server.getPath().equals(serverPath)) {
                return Optional.of(server);
            }
        }
        return Optional.empty();
    }

    /**
     * Stops at the first server whose path is an ancestor of the database path and returns that
     * server's lookup result, even when empty, without trying later servers.
     */
    public Optional<ExchangeMailboxDatabase> findForPath(ExchangeMailboxDatabasePath databasePath) {
        for (ExchangeServer server : servers) {
            if (server.getPath().isAncestorOf(databasePath)) {
                return server.findByPath(databasePath);
            }
        }
        return Optional.empty();
    }

    public ExchangeModel filterSelected() {
        // Keeps databases that have any selection state in the stored selection model.
        return filter(database -> database.hasSelection(selectionModel));
    }

    public ExchangeModel filterErrors() {
        // Keeps only databases without an error.
        return filter(database -> !database.getError().isPresent());
    }

    public ExchangeModel filter(Predicate<ExchangeMailboxDatabase> predicate) {
        ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        for (ExchangeServer server : servers) {
            // Servers for which filtering yields empty are left out of the new list.
            server.filter(predicate).ifPresent(builder::add);
        }
        return servers(builder.build());
    }

    public ExchangeModel transform(ExchangeEntityTransform transform) {

        ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();

        for (ExchangeServer server : servers) {
            // Every server stays; each is replaced by its transformed copy, in the original order.
            builder.add(server.transform(transform));
        }

        return servers(builder.build());
    }
}
