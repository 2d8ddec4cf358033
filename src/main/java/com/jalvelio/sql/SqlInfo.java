/*
 * Holds the SQL writer's identifiers and turns VSS writer metadata into a tree of Server, Instance
 * and Database objects. getServers walks the writer's components in index order and parses each
 * logical path into server and instance paths through SqlPathSupport. It then reuses or creates
 * the matching Server and Instance before adding one Database per component.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class SqlInfo {

  /**
   * The class id of the SQL writer.
   */
  public static final UUID SQL_WRITER_CLASS_ID = UUID.fromString("4ebc5ea8-a65f-aa63-2a91-26dbc4a0bd9d");

  public static final String SQL_WRITER_ID = "a65faa63-5ea8-4ebc-9dbd-a0c4db26912a";

  /**
   * Groups components by server, then by instance. For example, two components whose logical paths
   * resolve to the same server and instance give one Server holding one Instance with two
   * Databases. Throws IllegalStateException if any component lacks a logical path, and returns an
   * empty list for metadata with no components.
   */
  public static List<Server> getServers (SqlPathSupport sqlPathSupport, VssWriterMetadata writerMetadata) {
    List<Server> servers = Lists.newArrayList();
    for (int componentIndex = 0; componentIndex < writerMetadata.getComponentCount(); componentIndex++) {
      VssWriterMetadataComponent component = writerMetadata.getComponent(componentIndex);

      String logicalPath = component.getLogicalPath().orElseThrow(
          () -> new IllegalStateException("sql components must have logical paths"));

      TreePath path = sqlPathSupport.parseLogicalPath(logicalPath);
      SqlServerPath serverPath = sqlPathSupport.getServerPathFromLogicalPath(path);
      SqlInstancePath instancePath = sqlPathSupport.getInstancePathFromLogicalPath(path);

      Server server;
      List<Server> serverInCollection = servers.stream().filter(server1 -> serverPath.equals(server1.getPath()))
          .collect(Collectors.toList());

      if (serverInCollection.isEmpty()) {
        server = new Server(serverPath, Optional.empty(), Lists.newArrayList());
        servers.add(server);
      } else {
        // A server is only added when no match exists, so at most one entry per server path can be
        // found here.
        Preconditions.checkState(serverInCollection.size() == 1, "duplicate sql server entries");
        server = serverInCollection.get(0);
      }

      Instance instance;
      List<Instance> instanceInCollection = server.getInstances().stream()
          .filter(instance1 -> instancePath.equals(instance1.getPath()))
          .collect(Collectors.toList());
      if (instanceInCollection.isEmpty()) {
        instance = new Instance(instancePath, Optional.empty(), Lists.newArrayList());
        server.getInstances().add(instance);
      } else {
        Preconditions.checkState(serverInCollection.size() == 1, "duplicate sql instance entries");
        instance = instanceInCollection.get(0);
      }

      instance.getDatabases().add(createDatabase(instance, component));
    }
    return servers;
  }

  /**
   * The database path is the instance path extended by the component's name; the other fields
   * start empty, apart from the boolean set to true.
   */
  private static Database createDatabase (Instance instance, VssWriterMetadataComponent component) {
    return new Database(instance.getPath().databaseNamed(component.getName()), Optional.empty(),
        true, Optional.empty(), Optional.empty());
  }

  public static List<UUID> getSqlWriterClassIds() {
    return ImmutableList.of(SQL_WRITER_CLASS_ID);
  }
}
