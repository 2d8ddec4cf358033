/*
 * Defines the SQL feature service. It adds SQL-specific operations to the generic selectable,
 * mutable and identifiable feature contracts: status queries, access to the transfer model and an
 * editor, loading servers from a VSS tree, forgetting databases, and serialising a model to bytes.
 * The DISABLED constant still identifies as the SQL feature type. It answers false to every status
 * query and throws UnsupportedOperationException from every model, selection and persistence
 * method, so callers must check isSupported or isEnabled before using it.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;

public interface SqlFeature extends SelectableFeatureService, MutableFeatureService, IdentifiableFeature {
    @Override boolean isSupported();
    boolean isRunning();
    boolean isEnabled();

    SqlTransferModel getTransferModel();
    SqlModelEditor copyModelEditor();

    /**
     * In SqlBackupService, the servers returned here go straight to updateModel before
     * copyModelEditor is called to build the domain model.
     */
    List<Server> loadServers(VssTreeModel vssTreeModel);
    /**
     * Receives the database paths held by the offline-retention tracker. Its IOException is logged
     * by the backup caller rather than propagated.
     */
    void forget(Set<SqlDatabasePath> databases) throws IOException;
    void updateModel(List<Server> servers);

    /**
     * Produces the bytes that the backup service stores as the SqlModel.json meta item.
     */
    byte[] toBytes(SqlModel outputModel) throws IOException;

    SqlFeature DISABLED = new SqlFeature() {
        // Id and internal name come from FeatureType.SQL, so the disabled instance can still be
        // matched to the SQL feature.
        @Override
        public int getId() {
            return FeatureType.SQL.getId();
        }

        @Override
        public String getInternalName() {
            return FeatureType.SQL.getName();
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        // This overload taking a settings store also answers false, matching the other status
        // queries.
        public boolean isEnabled(SettingStore store) {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public SqlTransferModel getTransferModel() {
            throw new UnsupportedOperationException();
        }

        // SqlBackupService.snap calls this method, so no SQL snapshot can be taken while this
        // instance is the registered feature.
        @Override
        public SqlModelEditor copyModelEditor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Server> loadServers(VssTreeModel vssTreeModel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateModel(List<Server> servers) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] toBytes(SqlModel outputModel) {
            throw new UnsupportedOperationException();
        }

        // The selection, memory and clearing operations from the generic feature contracts all
        // throw here, whether or not they are marked as overrides.
        public void includeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        public void excludeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public void includeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void excludeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void rememberNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void rememberItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void forgetNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void forgetItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forget(Set<SqlDatabasePath> databases) {
            throw new UnsupportedOperationException();
        }
    };
}
