/*
 * Pairs a required host name with a list of servers and a selection model, and answers lookups
 * that descend from server to instance to database. servers and transform return a new SqlModel
 * that keeps the host name and selection. The servers list is stored as given, not copied.
 */
package com.jalvelio.sql;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SqlModel implements VssModel {
    private final String hostName;
    private final List<Server> servers;
    private final BasicSelectionModel selectionModel;

    public SqlModel(String hostName, List<Server> servers, BasicSelectionModel selectionModel) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostName), "hostName null or empty");
        this.hostName = hostName;
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

  public String getHostName() {
    return hostName;
  }

  public List<Server> getServers() {
    return servers;
  }

  @Override
  public boolean isSelectionEmpty() {
    // A missing selection model counts as empty, as does one without inclusion roots.
    return selectionModel == null || !selectionModel.hasInclusionRoots();
  }

  @Override
  public BasicSelectionModel getSelectionModel() {
    // Callers never get null: a missing selection becomes BasicSelectionModel.EMPTY.
    if (selectionModel == null) {
      return BasicSelectionModel.EMPTY;
    }

    return selectionModel;
  }

  public SqlModel servers(List<Server> servers) {
    return new SqlModel(hostName, servers, selectionModel);
  }

  public SqlModel transform (SqlEntityTransform transform) {
    // Applies the transform to each server in order and wraps the results in a new model.
    return servers(servers.stream().map(server -> server.transform(transform)).collect(Collectors.toList()));
  }

  public Optional<Server> findForPath (SqlServerPath path) {
    return servers.stream().filter(server -> server.getPath().equals(path)).findFirst();
  }

  public Optional<Instance> findForPath (SqlInstancePath path) {
    // Each lookup resolves the parent first, so a missing server or instance gives an empty
    // result; the first match in list order wins.
    return findForPath(path.getServerPath()).flatMap(server -> server.findForPath(path));
  }

  public Optional<Database> findForPath (SqlDatabasePath path) {
    return findForPath(path.getInstancePath()).flatMap(instance -> instance.findForPath(path));
  }
}
