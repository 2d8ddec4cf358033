/*
 * Keeps the SQL Server backup selection for this process and ties it to VSS discovery, meta data,
 * reports and insight records. A single SqlModelEditor is cached by sqlModelEditorProvider and
 * shared by every method; each mutating method fetches it, changes it and then calls commitModel,
 * which stores the built SqlModel under configPath and drops the cached editor. Live server
 * discovery opens a VSS client for the SQL writer class, and loadServers(VssTreeModel) turns that
 * writer's single instance metadata into Server objects that updateModel merges into the
 * selection. Backup history goes the other way: a stored model is read from backup meta input,
 * rechecked against the backup's VSS tree and returned only if databases remain.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSqlSetting;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlInstancePath;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerPath;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.meta.MetaDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.Context;

/**
 * Backup specification for SQL Server
 */
@Component
public class SqlFeatureService implements SqlFeature, SelectableFeatureService, MetaDataService, ReportContextService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqlFeatureService.class);

	private final SqlModelHelper modelHelper;
	private final VolumeShadowCopyService vssService;
	private final SqlPathSupport pathSupport;
	private final SqlMetaLookup backupModelLookup;
	private final SqlErrorStateCalculator errorStateCalculator;
	private final TreePathFactory treePathFactory;
	private final StringResource strRes;
	private final MetaDataUtils metaDataUtils;
	/**
	 * Lazily holds one editor created by the factory; it is the only in-memory selection state,
	 * and it is reset after each successful commit and after meta data is restored.
	 */
	private final EntityCacheProvider<SqlModelEditor> sqlModelEditorProvider;
	private final SettingStore settingStore;
	private final DefaultIncludeSqlSetting defaultIncludeSqlSetting;
	private final ConfigPath configPath;

	@Autowired
	public SqlFeatureService(
			VolumeShadowCopyService vssService,
			SqlPathSupport pathSupport,
			SqlModelHelper modelHelper,
			SqlMetaLookup backupModelLookup,
			SqlErrorStateCalculator errorStateCalculator,
			TreePathFactory treePathFactory,
			StringResource strRes,
			MetaDataUtils metaDataUtils,
			SqlModelEditorFactory sqlModelEditorFactory,
			SettingStore settingStore,
			DefaultIncludeSqlSetting defaultIncludeSqlSetting,
			EventBus eventBus, ConfigPath configPath
	) {
		this.vssService = vssService;
		this.pathSupport = pathSupport;
		this.modelHelper = modelHelper;
		this.backupModelLookup = backupModelLookup;
		this.errorStateCalculator = errorStateCalculator;
		this.treePathFactory = treePathFactory;
		this.strRes = strRes;
		this.metaDataUtils = metaDataUtils;
		this.sqlModelEditorProvider = new EntityCacheProvider<>(sqlModelEditorFactory::create);
		this.settingStore = settingStore;
		this.defaultIncludeSqlSetting = defaultIncludeSqlSetting;
		this.configPath = configPath;
		// Registration is what lets the @Subscribe method handleSettingsChanged receive
		// SettingsChangedEvent posts.
		eventBus.register(this);
	}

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
		// Support depends only on whether the VSS service is supported, not on the selection.
		return vssService.isSupported();
	}

	/**
	 * The SettingStore argument is ignored; the answer comes only from the current selection.
	 */
	public boolean isEnabled(SettingStore settingStore) {
		return isEnabled();
	}

	/**
	 * Serializes the current selection as SqlModel.json; if serialization throws IOException the
	 * error is logged and an empty list is returned, so the SQL model is left out of the meta data
	 * instead of failing the caller.
	 */
	public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
		try {
			return Collections.singletonList(new MetaDataItem(
					treePathFactory.create("SqlModel.json"),
					modelHelper.toBytes(sqlModelEditorProvider.get().build())));
		} catch (IOException e) {
			LOGGER.error(strRes.format("json.failed.read.0", "SqlModel.json"), e);
			return Collections.emptyList();
		}
	}

	public void restoreMetaData(Map<TreePath, byte[]> metaData) {
		metaDataUtils.restoreMeta(metaData, treePathFactory.create("SqlModel.json"));
		// Dropping the cached editor stops the in-memory selection that predates the restore from
		// being reused.
		sqlModelEditorProvider.reset();
	}

	@Override
	public boolean isEnabled() {
		// Backups count as enabled as soon as anything is selected; an empty selection means
		// disabled.
		return !sqlModelEditorProvider.get().isSelectionEmpty();
	}

	public boolean isEmpty(SettingStore settingStore) {
		// True when VSS is unsupported or nothing is selected; the setting store is not consulted.
		return !isSupported() || !isEnabled();
	}

	@Override
	public boolean isRunning() {
		// A fresh token for each call; nothing here cancels it.
		final CancellationToken cancellationToken = new CancellationToken();
		try (final VssClient client = vssService.createIssueIgnoringClient()) {
			client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
			// Only exactly one discovered SQL writer instance counts as running; zero or several
			// both give false. The client is closed by try-with-resources.
			return client.getWriterModel().getInstances().size() == 1;
		}
	}

	@Override
	public SqlTransferModel getTransferModel() {
		// Runs live VSS discovery, merges and persists the servers, then builds the transfer model
		// from the editor obtained after the commit; a failed write is only logged inside
		// updateModel, so the transfer model is still returned.
		final List<Server> servers = loadServers();
		updateModel(servers);
		return createTransferModel(getModel());
	}

	public SqlTransferModel createTransferModel(final SqlModel model) {
		// Passes false for the default-included flag; backup models pass their stored flag instead
		// (see load).
		return modelHelper.save(model, false);
	}

	public SqlModel getModel() {
		return sqlModelEditorProvider.get().build();
	}

	@Override
	public SqlModelEditor copyModelEditor() {
		// The returned editor is built from copies of the cached editor's servers and selection
		// editor, so the cached editor itself is never handed out.
		final SqlModelEditor modelEditor = sqlModelEditorProvider.get();
		final List<Server> servers = modelHelper.copy(modelEditor.getServers());
		final BasicLayeredSelectionModelEditor selectionModelEditor = modelEditor.getSelectionEditor().copy();

		return new SqlModelEditor(
				pathSupport,
				modelHelper,
				servers,
				selectionModelEditor);
	}

	public void updateModel(VssTreeModel vssTreeModel) {
		final List<Server> servers = loadServers(vssTreeModel);
		updateModel(servers);
	}

	@Override
	public void updateModel(final List<Server> servers) {
		SqlModelEditor editor = sqlModelEditorProvider.get();
		// The editor returned by updateServers is the one committed; an IOException while storing
		// is logged as a warning and not rethrown, so callers cannot tell the write failed.
		SqlModelEditor updatedSqlModel = editor.updateServers(servers);

		try {
			commitModel(updatedSqlModel);
		} catch (IOException ex) {
			LOGGER.warn(strRes.getString("sql.could.not.write.model"), ex);
		}
	}

	/**
	 * Order matters: the model is stored first, and if store throws, reset is skipped, so the
	 * cached editor keeps the uncommitted change in memory.
	 */
	private void commitModel(final SqlModelEditor updatedSqlModel) throws IOException {
		saveModel(updatedSqlModel.build());
		sqlModelEditorProvider.reset();
	}

	public void includeNode(final TreePath path, final OptionalLong filterId) throws IOException {
		// Filter ids are rejected with IllegalStateException; SQL selection has no filters.
		Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
		LOGGER.debug("sql inclusion: {}", path);
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		sqlModelEditor.include(path);
		commitModel(sqlModelEditor);
	}

	@Override
	public void removeNode(final TreePath path, final OptionalLong filterId) throws IOException {
		Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
		LOGGER.debug("sql removal: {}", path);
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		sqlModelEditor.remove(path);
		commitModel(sqlModelEditor);
	}

	public void excludeNode(final TreePath path, final OptionalLong filterId) throws IOException {
		Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
		LOGGER.debug("sql exclusion: {}", path);
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		sqlModelEditor.exclude(path);
		commitModel(sqlModelEditor);
	}

	@Override
	public void clearNode(final TreePath path) throws IOException {
		LOGGER.debug("sql clear: {}", path);
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		sqlModelEditor.clear(path);
		commitModel(sqlModelEditor);
	}

	public void clear() {
		// Selection here works only on nodes; whole-selection clear and every item-level operation
		// throw.
		throw new UnsupportedOperationException();
	}

	public void includeItem(final TreePath item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeItem(final TreePath item) {
		throw new UnsupportedOperationException();
	}

	public void excludeItem(final TreePath item) {
		throw new UnsupportedOperationException();
	}

	public void rememberNode(final TreePath treePath) {
		throw new UnsupportedOperationException();
	}

	public void rememberItem(final TreePath treePath) {
		throw new UnsupportedOperationException();
	}

	public void forgetNode(final TreePath path) throws IOException {
		LOGGER.debug("sql forget: {}", path);
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		// Forgetting and clearing the same path are both applied before one commit, so the node
		// leaves the model and its selection entries in one write.
		sqlModelEditor.forget(path);
		sqlModelEditor.clear(path);
		commitModel(sqlModelEditor);
	}

	public void forgetItem(final TreePath treePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forget(Set<SqlDatabasePath> databases) throws IOException {
		// An empty set returns early, so nothing is written.
		if (databases.isEmpty()) {
			return;
		}

		final SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		for (SqlDatabasePath database : databases) {
			LOGGER.debug("sql forget: {}", database.getDisplayPath());
			sqlModelEditor.forget(database);
			sqlModelEditor.clear(database);
		}

		// All databases are changed on the same cached editor and written with a single commit.
		commitModel(sqlModelEditor);
	}

	private void saveModel(final SqlModel sqlModel) throws IOException {
		// The model is written to the location configPath.get() returns at call time.
		modelHelper.store(sqlModel, configPath.get());
	}

	/**
	 * Live discovery used by getTransferModel; it uses the same issue-ignoring client and
	 * discovery spec as isRunning.
	 */
	private List<Server> loadServers() {
		final CancellationToken cancellationToken = new CancellationToken();
		try (final VssClient client = vssService.createIssueIgnoringClient()) {
			client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
			return loadServers(client.getWriterModel());
		}
	}

	@Override
	public List<Server> loadServers(VssTreeModel selectedComponentTree) {
		// A tree without the SQL writer yields an empty list rather than an error.
		Optional<VssTreeWriterModel> writer = selectedComponentTree.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
		if (!writer.isPresent()) {
			return Collections.emptyList();
		}
		final VssTreeWriterModel writerModel = writer.get();
		// Zero instances fail this check too, throwing IllegalStateException with the same
		// message.
		Preconditions.checkState(writerModel.getInstances().size() == 1,
				"multiple sql writer instances not supported");
		// Servers come only from the one instance's writer metadata.
		return SqlInfo.getServers(pathSupport, Iterables.getOnlyElement(writerModel.getInstances()).getMetadata());
	}

	@Override
	public byte[] toBytes(SqlModel backupModel) throws IOException {
		return modelHelper.toBytes(backupModel);
	}

	private Optional<SqlTransferModel> load(
			final Optional<SqlBackupModel> backupModel,
			final VssTreeModel backupTreeModel) {
		// No stored model in the backup means there is nothing to offer for restore.
		if (!backupModel.isPresent()) {
			return Optional.empty();
		}

		final SqlBackupModel model = backupModel.get();
		// The stored transfer model is passed through the helper's renaming editor, then error
		// states are computed against the backup's own VSS tree.
		final SqlModel inputModel = modelHelper.getRenamedSqlModelEditor(model.getTransferModel()).build();
		final SqlModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);

		// A model with no database left is treated like no model at all.
		if (!hasRestorableDatabases(outputModel)) {
			return Optional.empty();
		}

		// Keeps the default-included flag recorded with the backup.
		return Optional.of(modelHelper.save(outputModel, model.isDefaultIncluded()));
	}

	private boolean hasRestorableDatabases(final SqlModel model) {
		// True once any server has any instance with at least one database; servers or instances
		// without databases do not count.
		return model.getServers().stream()
				.flatMap(server -> server.getInstances().stream())
				.flatMap(instance -> instance.getDatabases().stream())
				.findAny()
				.isPresent();
	}

	public Optional<SqlTransferModel> loadFromBackup(final BackupInfo backupInfo) throws IOException {
		// The lookup reads the model from the backup's meta input and may throw IOException.
		return load(backupModelLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
	}

	public List<UUID> getWriterClassIds() {
		return SqlInfo.getSqlWriterClassIds();
	}

	@Subscribe
	private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
		SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
		if (defaultIncludeSqlSetting.getValue(settingStore)) {
			sqlModelEditor.includeAll(Authority.TertiaryFeature);
		} else {
			sqlModelEditor.removeAll(Authority.TertiaryFeature);
		}

		try {
			commitModel(sqlModelEditor);
		} catch (IOException e) {
			LOGGER.error(strRes.getString("sql.could.not.write.model"), e);
		}
	}

	@Override
	public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled,
					   SettingStore settingStore, ReportType reportType) {
		// The status line is set before loading, so the user sees progress even if no model is
		// found.
		statusText.set(StatusLevel.INFO, strRes.format("ui.selection.report.preparing.info",
				strRes.getString("ui.selection.report.sql")));

		// The model is read from the given config location; when it is absent no sqlSelections
		// variable is set.
		Optional<SqlModel> sqlModel = new SqlSelectionProviderImpl(modelHelper, configLocation, strRes).getSqlModel();

		sqlModel.ifPresent((model) -> {
			// LIVE reports use a copy of the cached in-memory editor, while other report types use
			// the model just read from configLocation.
			SqlModelProvider sqlReportModel = new SqlModelProvider(pathSupport,
					reportType == ReportType.LIVE ? sqlModelEditorProvider.get().copy() : model,
					strRes, fsrEnabled, backupModelLookup, settingStore);

			context.setVariable("sqlSelections", sqlReportModel.create());
		});
	}

	@Override
	public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts counts, VssTreeModel tree) {
		// A tree without the SQL writer gives no records; unlike loadServers, several writer
		// instances are accepted here and their components are all listed.
		Optional<VssTreeWriterModel> writer = tree.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
		if (!writer.isPresent()) {
			return Collections.emptyList();
		}
		final VssTreeWriterModel sqlModel = writer.get();
		// The selection is built once from the current model and shared by every component's
		// inclusion check.
		final BasicSelectionModel selectionModel = getModel().getSelectionModel();
		return sqlModel.getInstances().stream()
				.flatMap(instance -> instance.getExplicitlyIncludedComponentsForBackup().stream())
				.map(component -> mapFeatureRecord(component, selectionModel, counts))
				.collect(Collectors.toList());
	}

	private DataStoreFeatureRecord mapFeatureRecord(VssWriterComponentId component, SelectionModel selectionModel,
													InsightFeatureCounts insightFeatureCounts) {
		// A component without a logical path throws IllegalStateException and aborts the whole
		// list.
		final String logicalPath = component.getLogicalPath()
				.orElseThrow(() -> new IllegalStateException("sql components must have logical paths"));
		final TreePath path = pathSupport.parseLogicalPath(logicalPath);
		final SqlServerPath serverPath = pathSupport.getServerPathFromLogicalPath(path);
		final String serverName = serverPath.getName();
		final SqlInstancePath instancePath = pathSupport.getInstancePathFromLogicalPath(path);
		final String instanceName = instancePath.getName();
		// The database is named after the VSS component's name, under the instance parsed from the
		// logical path.
		final SqlDatabasePath databasePath = instancePath.databaseNamed(component.getName());
		final String databaseName = databasePath.getName();

		final DataStoreFeatureRecord.Builder builder = new DataStoreFeatureRecord.Builder();

		builder.feature(FeatureType.SQL.getName());
		builder.componentId(component.toString());
		builder.included(isIncluded(serverName, instanceName, databaseName, selectionModel));
		final InsightFeatureItem featureItem = new InsightFeatureItem(FeatureType.SQL, component);
		// Size and file count are looked up in the supplied counts by feature type and component.
		builder.size(insightFeatureCounts.getSize(featureItem));
		builder.fileCount(insightFeatureCounts.getCount(featureItem));
		builder.server(serverName);
		builder.instance(instanceName);
		builder.database(databaseName);

		// Each file path is the parsed component path with its file spec appended, joined by the
		// platform separator; for example path C:\Data and spec db.mdf become C:\Data\db.mdf on
		// Windows.
		final List<String> files = component.getComponent().getFiles()
				.map(file -> treePathFactory.parse(file.getPath()).append(file.getFileSpec())
						.getFullPath(File.separator))
				.collect(Collectors.toList());

		builder.files(files);

		return builder.build();
	}

	private boolean isIncluded(String serverName, String instanceName, String databaseName,
							   SelectionModel selectionModel) {
		// Builds a server, instance, database tree path and asks the selection about it; only
		// InclusionResult.Yes counts, every other result reports not included.
		final TreePath path = treePathFactory.create(serverName, instanceName, databaseName);
		final InclusionResult result = selectionModel.isIncluded(new SelectionNode(path));
		return result == InclusionResult.Yes;
	}
}
