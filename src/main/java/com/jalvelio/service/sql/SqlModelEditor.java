/*
 * Holds a mutable list of SQL servers together with a layered selection editor, and builds
 * SqlModel snapshots from the pair through SqlModelHelper. Selection changes from include,
 * exclude, remove and clear go to the User layer, while includeAll and removeAll act on a
 * caller-chosen authority layer at the selection root. Forgetting rewrites the server list in
 * place by asking each server to drop a path, and updateServers returns a new editor rather than
 * changing this one. The editor stores nothing itself; callers build the model after editing and
 * persist it.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlInstancePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPath;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerPath;
import com.jalvelio.sql.SqlServerUpdateCommand;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

public class SqlModelEditor implements VssModelEditor {
    private final SqlPathSupport pathSupport;
    private final SqlModelHelper sqlModelHelper;
    private final List<Server> servers;
    private final BasicLayeredSelectionModelEditor modelEditor;

    /**
     * Starts with an empty, growable server list sized for one and a fresh selection editor; the
     * list must stay mutable because addServer and forget modify it in place.
     */
    public SqlModelEditor(SqlPathSupport pathSupport, SqlModelHelper sqlModelHelper) {
        this(pathSupport, sqlModelHelper, Lists.newArrayListWithExpectedSize(1),
                new BasicLayeredSelectionModelEditor());
    }

    public SqlModelEditor(SqlPathSupport pathSupport, SqlModelHelper sqlModelHelper, List<Server> servers,
            BasicLayeredSelectionModelEditor selectionModelEditor) {
        this.pathSupport = pathSupport;
        this.sqlModelHelper = sqlModelHelper;
        this.servers = servers;
        this.modelEditor = selectionModelEditor;
    }

    @Override
    public SqlModel build() {
        return this.sqlModelHelper.createModel(this.servers, this.modelEditor.build());
    }

    /**
     * Unlike build, this hands createModel an immutable copy of the servers and a copy() of the
     * selection editor, so later changes to this editor's server list do not reach the returned
     * model.
     */
    public SqlModel copy() {
        return this.sqlModelHelper.createModel(ImmutableList.copyOf(this.servers),
                this.modelEditor.copy().build());
    }

    @Override
    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).includeNode(pathSupport.getSelectionRoot());
    }

    public void removeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).removeNode(pathSupport.getSelectionRoot());
    }

    /**
     * True when the selection built from this editor has no inclusion roots.
     */
    boolean isSelectionEmpty() {
        return !this.modelEditor.build().hasInclusionRoots();
    }

    void addServer(Server server) {
        this.servers.add(server);
    }

    /**
     * Returns the live list, not a copy; callers that modify it change this editor's state.
     */
    public List<Server> getServers() {
        return this.servers;
    }

    BasicLayeredSelectionModelEditor getSelectionEditor() {
        return this.modelEditor;
    }


    /* domain operations */

    public void include(TreePath treePath) {
        // Paths of zero to three elements are applied to the User layer; a path of four or more
        // elements falls out of the switch and reaches the exception below.
        switch (treePath.getElementCount()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                this.modelEditor.getLayerEditor(Authority.User).includeNode(treePath);
                return;
            }
        }
        throw new IllegalStateException("Invalid number of elements to describe domain object");
    }

    public void exclude(TreePath treePath) {
        // Same element-count rule as include: zero to three elements are excluded on the User
        // layer, longer paths throw.
        switch (treePath.getElementCount()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                this.modelEditor.getLayerEditor(Authority.User).excludeNode(treePath);
                return;
            }
        }
        throw new IllegalStateException("Invalid number of elements to describe domain object");
    }

    public void remove(TreePath treePath) {
        // Same element-count rule as include: zero to three elements are removed from the User
        // layer, longer paths throw.
        switch (treePath.getElementCount()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                this.modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
                return;
            }
        }
        throw new IllegalStateException("Invalid number of elements to describe domain object");
    }

    public void clear(TreePath treePath) {
        // An empty path is cleared as given; any other path is first turned into a domain path by
        // pathSupport and then back into a selection path in clearImpl.
        if (treePath.isEmpty()) {
            clearImpl(treePath);
        } else {
            clearImpl(this.pathSupport.toDomainPath(treePath));
        }
    }

    public void clear(SqlServerPath serverPath) {
        clearImpl(serverPath);
    }

    public void clear(SqlInstancePath instancePath) {
        clearImpl(instancePath);
    }

    public void clear(SqlDatabasePath databasePath) {
        clearImpl(databasePath);
    }

    /**
     * Converts a typed server, instance or database path to its selection-tree form, so every
     * clear overload ends on the same User-layer call.
     */
    private void clearImpl(SqlPath path) {
        clearImpl(path.toSelectionPath());
    }

    private void clearImpl(TreePath path) {
        this.modelEditor.getLayerEditor(Authority.User).clearNode(path);
    }

    /**
     * Works on the selection editor's copy() and an immutable snapshot of the servers, leaving
     * this editor as it is; the returned editor holds whatever list SqlServerUpdateCommand.update
     * produced.
     */
    SqlModelEditor updateServers(List<Server> newServers) {
        final BasicLayeredSelectionModelEditor selectionModelEditor = this.modelEditor.copy();
        final List<Server> currentServers = ImmutableList.copyOf(getServers());
        final List<Server> updatedServers = SqlServerUpdateCommand.update(selectionModelEditor.build(), currentServers,
                newServers);
        return new SqlModelEditor(this.pathSupport, this.sqlModelHelper, updatedServers, selectionModelEditor);
    }

    public void forget(TreePath treePath) {
        // The domain path's visitor dispatches to the overload matching its level, so a server,
        // instance or database path each reaches its own forget rule.
        this.pathSupport.toDomainPath(treePath).accept(new SqlPath.Visitor() {
            public void visit(SqlServerPath path) {
                SqlModelEditor.this.forget(path);
            }

            public void visit(SqlInstancePath path) {
                SqlModelEditor.this.forget(path);
            }

            public void visit(SqlDatabasePath path) {
                SqlModelEditor.this.forget(path);
            }
        });
    }

    private void forget(SqlServerPath path) {
        // Server-level forget needs no selection model; instance and database forget also receive
        // the current selection model.
        forget((server, selectionModel) -> server.forget(path));
    }

    private void forget(SqlInstancePath path) {
        forget((server, selectionModel) -> server.forget(selectionModel, path));
    }

    public void forget(SqlDatabasePath path) {
        forget((server, selectionModel) -> server.forget(selectionModel, path));
    }

    /**
     * Each server's function returns the server to keep, or empty to drop it; for example, with
     * servers A and B where only B returns empty, the list ends as [A]. The selection model is
     * built once before the loop, so every server sees the same selection.
     */
    private void forget(BiFunction<Server, BasicSelectionModel, Optional<Server>> function) {
        final ImmutableList.Builder<Server> builder = ImmutableList.builder();
        final BasicSelectionModel selectionModel = this.modelEditor.build();
        for (Server server : this.servers) {
            function.apply(server, selectionModel).ifPresent(builder::add);
        }

        // Clearing and refilling keeps the same list instance that getServers callers may hold,
        // since the field itself is final.
        this.servers.clear();
        this.servers.addAll(builder.build());
    }
}
