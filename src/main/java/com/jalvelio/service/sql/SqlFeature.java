package com.jalvelio.service.sql;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.insight.services.InsightFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;

/**
 * Backup specification for SQL Server
 */
public interface SqlFeature extends SelectableFeatureService, MutableFeatureService, IdentifiableFeature, InsightFeatureService {

	SqlFeature DISABLED = new SqlFeature() {

		@Override
		public int getId() {
			// Reports the same id and name as the real service, so callers that look features up
			// by id still find the SQL feature when it is disabled.
			return FeatureType.SQL.getId();
		}

		@Override
		public String getInternalName() {
			return FeatureType.SQL.getName();
		}

		// Always false here, whatever the settings say, because there is no model to select from.
		public boolean isEnabled(SettingStore settingStore) {
			return false;
		}

		@Override
		public boolean isSupported() {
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

		// Callers must check isSupported or isEnabled first; every model accessor in this object
		// throws instead of returning an empty model.
		@Override
		public SqlTransferModel getTransferModel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public SqlModelEditor copyModelEditor() {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<Server> loadServers(VssTreeModel selectedComponentTree) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void updateModel(List<Server> servers) {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] toBytes(SqlModel backupModel) {
			throw new UnsupportedOperationException();
		}

		// The node and item edits below throw rather than doing nothing, so a selection change
		// aimed at a disabled feature fails loudly instead of being lost.
		public void includeNode(TreePath node, OptionalLong filterId) {
			throw new UnsupportedOperationException();
		}

		public void excludeNode(TreePath node, OptionalLong filterId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeNode(TreePath node, OptionalLong filterId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clearNode(TreePath node) {
			throw new UnsupportedOperationException();
		}

		public void clear() {
			throw new UnsupportedOperationException();
		}

		public void includeItem(TreePath item) {
			throw new UnsupportedOperationException();
		}

		public void excludeItem(TreePath item) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeItem(TreePath item) {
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

		// Returns an empty list instead of throwing, so insight reports can collect from every
		// feature without checking which ones are enabled.
		@Override
		public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts counts, VssTreeModel tree) {
			return Collections.emptyList();
		}
	};

	/**
	 * True only when the host can run SQL backups at all; isEnabled separately reports whether
	 * anything is selected.
	 */
	@Override
	boolean isSupported();

	/**
	 * Checks whether SQL server services are running.
	 *
	 * @return true if running false otherwise
	 */
	boolean isRunning();

	/**
	 * Checks whether backups will be enabled.
	 *
	 * @return true if enabled
	 */
	boolean isEnabled();

	/**
	 * Retrieves transferable model for sending requests.
	 *
	 * @return resolved model
	 */
	SqlTransferModel getTransferModel();

	/**
	 * Provide copy model editor
	 *
	 * @return model editor
	 */
	SqlModelEditor copyModelEditor();

   /**
    * Load servers from a VSS tree model
    * @param backupTreeModel VSS tree model
    * @return Loaded servers
    */
   List<Server> loadServers(VssTreeModel backupTreeModel);

	/**
	 * Remove particular databases from selection
	 *
	 * @param databases databases to remove
	 */
	void forget(Set<SqlDatabasePath> databases) throws IOException;

	/**
	 * Updates the model with the provided servers.
	 *
	 * @param servers list of Servers
	 */
	void updateModel(List<Server> servers);

	/**
	 * Converts model back to bytes
	 *
	 * @param backupModel backup model
	 * @return bytes
	 */
	byte[] toBytes(SqlModel backupModel) throws IOException;
}
