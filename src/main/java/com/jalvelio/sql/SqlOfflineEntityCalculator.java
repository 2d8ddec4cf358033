/*
 * Compares selected SQL databases with the live VSS tree and tells a handler which ones have a
 * missing writer, server, instance or database. The public calculate keeps only selected component
 * paths rooted under the SQL writer class id and converts them to database paths. The private
 * calculate rebuilds the online server tree from the writer instance's metadata and classifies
 * each selected database by the highest level that is absent.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Passes off-line sql entities to a provided handler.
 */

class SqlOfflineEntityCalculator {
  private final SqlPathSupport pathSupport;

  SqlOfflineEntityCalculator (SqlPathSupport pathSupport) {
    this.pathSupport = pathSupport;
  }

  public void calculate (VssTreeModel liveModel, Set<TreePath> selectedComponents,
                         SqlOfflineEntityHandler handler) {
    UUID writerClassId = SqlInfo.SQL_WRITER_CLASS_ID;
    Optional<VssTreeWriterModel> writerResult = liveModel.findWriterById(writerClassId);

    /**
     * A sql database component path starts with the sql writer class id.
     */
    Set<SqlDatabasePath> selectedDatabaseComponents = selectedComponents.stream()
        .filter(c -> c.getRoot().getName().startsWith(writerClassId.toString()))
        .map(pathSupport::getDatabasePathFromVssComponentPath).collect(Collectors.toSet());

    // Without a live SQL writer, all selected databases are reported in one offlineWriter call;
    // nothing is called when none was selected.
    if (!writerResult.isPresent()) {
      if (!selectedDatabaseComponents.isEmpty()) {
        handler.offlineWriter(selectedDatabaseComponents);
      }
      return;
    }

    VssTreeWriterModel writerModel = writerResult.get();
    // Exactly one writer instance is required; zero instances also fail this check, so the loop
    // below runs once.
    Preconditions.checkState(writerModel.getInstances().size() == 1, "multiple sql writer instances unsupported");
    for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
      calculate(instanceModel, selectedDatabaseComponents, handler);
    }
  }

  private void calculate (VssTreeWriterInstanceModel instanceModel, Set<SqlDatabasePath> selectedComponents,
                          SqlOfflineEntityHandler handler) {

    List<Server> onlineServers = SqlInfo.getServers(pathSupport, instanceModel.getMetadata());

    Map<SqlServerPath, List<SqlDatabasePath>> offlineServerMap = Maps.newLinkedHashMap();
    Map<SqlInstancePath, List<SqlDatabasePath>> offlineInstanceMap = Maps.newLinkedHashMap();
    Set<SqlDatabasePath> offlineDatabaseSet = Sets.newLinkedHashSet();
    // Each selected database lands in at most one bucket, chosen by the first missing level, and
    // databases found at every level are not reported. For example, if server S is live but
    // instance S/I is not, databases S/I/A and S/I/B are grouped under S/I and reported in one
    // offlineInstance call.
    for (SqlDatabasePath databasePath : selectedComponents) {
      SqlServerPath serverPath = databasePath.getServerPath();
      SqlInstancePath instancePath = databasePath.getInstancePath();

      boolean serverFound = false;
      boolean instanceFound = false;
      boolean databaseFound = false;

      // The breaks stop at the first matching server and instance, so later entries with the same
      // path are not examined.
      for (Server server : onlineServers) {
        if (!server.getPath().equals(serverPath)) {
          continue;
        }

        serverFound = true;

        for (Instance instance : server.getInstances()) {
          if (!instance.getPath().equals(instancePath)) {
            continue;
          }

          instanceFound = true;

          for (Database database : instance.getDatabases()) {
            if (!database.getPath().equals(databasePath)) {
              continue;
            }

            databaseFound = true;
            break;
          }

          break;
        }
        break;
      }

      if (!serverFound) {
        // Keying by the parent path lets a handler hear about an offline server or instance once,
        // together with all its affected selected databases.
        offlineServerMap.computeIfAbsent(serverPath, path -> Lists.newArrayList()).add(databasePath);
      } else if (serverFound && !instanceFound) {
        offlineInstanceMap.computeIfAbsent(instancePath, path -> Lists.newArrayList()).add(databasePath);
      } else if (instanceFound && !databaseFound) {
        offlineDatabaseSet.add(databasePath);
      }
    }

    // Handlers receive offline servers first, then instances, then single databases, each in the
    // order first met while iterating the selection.
    for (Map.Entry<SqlServerPath, List<SqlDatabasePath>> entry : offlineServerMap.entrySet()) {
      handler.offlineServer(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<SqlInstancePath, List<SqlDatabasePath>> entry : offlineInstanceMap.entrySet()) {
      handler.offlineInstance(entry.getKey(), entry.getValue());
    }

    for (SqlDatabasePath databasePath : offlineDatabaseSet) {
      handler.offlineDatabase(databasePath);
    }
  }
}
