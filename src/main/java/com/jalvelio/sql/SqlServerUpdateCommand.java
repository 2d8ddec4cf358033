/*
 * Merges a freshly discovered list of SQL servers into the known server → instance → database
 * tree, matching each level by case-insensitive name. Each level follows the same pattern: entries
 * still present are rebuilt on the current entry's path, and vanished entries are kept with an
 * OFFLINE error only while the selection model still references them. New-only entries are
 * appended unchanged after the survivors. The public update walks servers and delegates to the
 * private overloads for instances and then databases.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressWarnings("Duplicates")
public class SqlServerUpdateCommand {


    /**
     * Survivors come first in current order, then new-only servers. Example: current [A, B], new
     * [a, C], B unselected → [A merged with a's instances, C]; B is dropped.
     */
    public static List<Server> update(BasicSelectionModel selectionModel,
                                      List<Server> currentServers, List<Server> newServers) {
        List<Server> updatedServers = Lists.newArrayList();

        for (Server currentServer : currentServers) {
            // More than one case-insensitive match would make findFirst arbitrary, so it throws
            // IllegalStateException. Duplicates among new servers that match no current server are
            // not checked.
            Preconditions.checkState(newServers.stream().filter(s -> currentServer.getName().equalsIgnoreCase(s.getName())).count() <= 1, "duplicate sql server entries");
            Optional<Server> newServer = newServers.stream().filter(s -> currentServer.getName().equalsIgnoreCase(s.getName())).findFirst();

            // servers that disappeared are kept (marked offline) only while they are still selected
            if (newServer.isPresent() || hasSelection(selectionModel, currentServer)) {
                // A matched server carries no error; an unmatched one reaching here is selected,
                // so it is kept as OFFLINE.
                Optional<Server.Error> error = newServer.isPresent() ? Optional.empty() : Optional.of(Server.Error.OFFLINE);
                List<Instance> instances = update(selectionModel, currentServer, newServer);
                updatedServers.add(new Server(currentServer.getPath(), error, instances));
            }
        }

        // Servers with no current counterpart are added as received, without merging or selection
        // checks.
        updatedServers.addAll(newServers.stream()
                .filter(s -> currentServers.stream().noneMatch(c -> c.getName().equalsIgnoreCase(s.getName())))
                .collect(Collectors.toList()));

        return updatedServers;
    }


    private static List<Instance> update(BasicSelectionModel selectionModel,
                                         Server currentServer, Optional<Server> newServer) {
        // When the server vanished this list is empty, so each current instance survives only if
        // selected and is marked OFFLINE.
        List<Instance> newInstances = newServer.map(Server::getInstances).orElseGet(Collections::emptyList);
        List<Instance> updatedInstances = Lists.newArrayList();

        for (Instance currentInstance : currentServer.getInstances()) {
            Preconditions.checkState(newInstances.stream().filter(i -> currentInstance.getName().equalsIgnoreCase(i.getName())).count() <= 1, "duplicate sql instance entries");
            Optional<Instance> newInstance = newInstances.stream().filter(i -> currentInstance.getName().equalsIgnoreCase(i.getName())).findFirst();

            if (newInstance.isPresent() || hasSelection(selectionModel, currentInstance)) {
                Optional<Instance.Error> error = newInstance.isPresent() ? Optional.empty() : Optional.of(Instance.Error.OFFLINE);
                List<Database> databases = update(selectionModel, currentInstance, newInstance);
                updatedInstances.add(new Instance(currentInstance.getPath(), error, databases));
            }
        }

        // New-only instances are compared against the current server's instances, not the merged
        // list.
        updatedInstances.addAll(newInstances.stream()
                .filter(i -> currentServer.getInstances().stream().noneMatch(c -> c.getName().equalsIgnoreCase(i.getName())))
                .collect(Collectors.toList()));

        return updatedInstances;

    }


    private static List<Database> update(BasicSelectionModel selectionModel,
                                         Instance currentInstance, Optional<Instance> matchingNewInstance) {
        // If the instance itself is directly included, every current database is kept even when it
        // disappeared and is not individually selected.
        boolean parentDirectlyIncluded = instanceDirectlyIncluded(selectionModel, currentInstance.getPath().toSelectionPath());
        List<Database> newDatabases = matchingNewInstance.isPresent() ? matchingNewInstance.get().getDatabases() : Collections.emptyList();
        List<Database> updatedDatabases = Lists.newArrayList();

        for (Database currentDatabase : currentInstance.getDatabases()) {
            Preconditions.checkState(newDatabases.stream().filter(d -> currentDatabase.getName().equalsIgnoreCase(d.getName())).count() <= 1, "duplicate sql database entries");
            Optional<Database> newDatabase = newDatabases.stream().filter(d -> currentDatabase.getName().equalsIgnoreCase(d.getName())).findFirst();

            // Example: database D missing from the new list, instance not directly included, D
            // unselected → D is dropped.
            if (newDatabase.isPresent() || parentDirectlyIncluded || hasSelection(selectionModel, currentDatabase)) {
                Optional<Database.Error> error = newDatabase.isPresent() ? Optional.empty() : Optional.of(Database.Error.OFFLINE);
                // Path, offline support and both backup values come from the current database, not
                // from the matched new one.
                Database database = new Database(currentDatabase.getPath(), error, currentDatabase.isOfflineSupported(), currentDatabase.getLastOnlineBackup(), currentDatabase.getLastSuccessfulBackup());
                updatedDatabases.add(database);
            }
        }

        // Databases present only in the new instance are appended as received.
        updatedDatabases.addAll(newDatabases.stream()
                .filter(d -> currentInstance.getDatabases().stream().noneMatch(c -> c.getName().equalsIgnoreCase(d.getName())))
                .collect(Collectors.toList()));

        return updatedDatabases;
    }


    /**
     * The path must be exactly one element deep, or checkArgument throws IllegalArgumentException.
     * Any selection state at that node counts as a selection.
     */
    public static boolean serverHasSelection(BasicSelectionModel selectionModel, TreePath path) {
        Preconditions.checkArgument(path.getElementCount() == 1);
        return selectionModel.getSelectionState(new SelectionNode(path)).isPresent();
    }


    /**
     * Instance paths are two elements deep: server, then instance.
     */
    public static boolean instanceHasSelection(BasicSelectionModel selectionModel, TreePath path) {
        Preconditions.checkArgument(path.getElementCount() == 2);
        return selectionModel.getSelectionState(new SelectionNode(path)).isPresent();
    }


    /**
     * Unlike instanceHasSelection, this checks only for direct inclusion of the instance node,
     * which update uses to keep its whole database list.
     */
    private static boolean instanceDirectlyIncluded(BasicSelectionModel selectionModel, TreePath treePath) {
        Preconditions.checkArgument(treePath.getElementCount() == 2);
        return selectionModel.isDirectlyIncluded(new SelectionNode(treePath));
    }


    /**
     * Database paths are three elements deep, so passing a server or instance path fails the
     * argument check.
     */
    public static boolean databaseHasSelection(BasicSelectionModel selectionModel, TreePath treePath) {
        Preconditions.checkArgument(treePath.getElementCount() == 3);
        return selectionModel.getSelectionState(new SelectionNode(treePath)).isPresent();
    }


    /**
     * These overloads convert the entity's path to a selection path, so its depth must match the
     * level-specific check.
     */
    private static boolean hasSelection(BasicSelectionModel selectionModel, Server server) {
        return serverHasSelection(selectionModel, server.getPath().toSelectionPath());
    }


    private static boolean hasSelection(BasicSelectionModel selectionModel, Instance instance) {
        return instanceHasSelection(selectionModel, instance.getPath().toSelectionPath());
    }


    private static boolean hasSelection(BasicSelectionModel selectionModel, Database database) {
        return databaseHasSelection(selectionModel, database.getPath().toSelectionPath());
    }

}
