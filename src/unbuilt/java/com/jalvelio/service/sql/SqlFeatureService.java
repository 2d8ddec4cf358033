/*
 * Exposes SQL Server backup selection as a selectable feature: servers are discovered through the
 * shadow copy service's SQL writer, the selection lives in a cached SqlModelEditor, and each
 * change is stored under the configuration path. Node operations follow one order: fetch the
 * cached editor, apply the edit, then commitModel stores the built model and resets the editor
 * cache. The service also contributes the model as "SqlModel.json" backup metadata and loads it
 * back from a backup through SqlMetaLookup and the error-state calculator. It also applies
 * settings events on the TertiaryFeature layer and adds SQL selections to reports.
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
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSqlSetting;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.Context;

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
    private final EntityCacheProvider<SqlModelEditor> sqlModelEditorProvider;
    private final SettingStore settingStore;
    private final DefaultIncludeSqlSetting defaultIncludeSqlSetting;
    private final ConfigPath configPath;

    @Autowired
    public SqlFeatureService(VolumeShadowCopyService vssService, SqlPathSupport pathSupport, SqlModelHelper modelHelper,
            SqlMetaLookup backupModelLookup, SqlErrorStateCalculator errorStateCalculator,
            TreePathFactory treePathFactory, StringResource strRes, MetaDataUtils metaDataUtils,
            SqlModelEditorFactory sqlModelEditorFactory, SettingStore settingStore,
            DefaultIncludeSqlSetting defaultIncludeSqlSetting, EventBus eventBus, ConfigPath configPath) {
        this.vssService = vssService;
        this.pathSupport = pathSupport;
        this.modelHelper = modelHelper;
        this.backupModelLookup = backupModelLookup;
        this.errorStateCalculator = errorStateCalculator;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.metaDataUtils = metaDataUtils;
        // Wraps the editor factory in a cache; every commit and metadata restore resets it.
        this.sqlModelEditorProvider = new EntityCacheProvider<>(sqlModelEditorFactory::create);
        this.settingStore = settingStore;
        this.defaultIncludeSqlSetting = defaultIncludeSqlSetting;
        this.configPath = configPath;
        // Registering with the event bus here is what lets handleSettingsChanged receive
        // SettingsChangedEvent.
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
        return this.vssService.isSupported();
    }

    public boolean isEnabled(SettingStore settingStore) {
        return isEnabled();
    }

    /**
     * Serializes the current built model under the same "SqlModel.json" path that SqlMetaLookup
     * reads from a backup; a serialization failure is logged and yields no metadata item instead
     * of throwing.
     */
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(new MetaDataItem(
                    this.treePathFactory.create("SqlModel.json"),
                    this.modelHelper.toBytes(sqlModelEditorProvider.get().build())));
        } catch (IOException e) {
            LOGGER.error(this.strRes.format("json.failed.read.0", "SqlModel.json"), e);
            return Collections.emptyList();
        }
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Resetting after the restore drops the editor that was cached before the restored
        // metadata was written.
        this.metaDataUtils.restoreMeta(metaData, this.treePathFactory.create("SqlModel.json"));
        this.sqlModelEditorProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        // Enabled means the built selection has at least one inclusion root.
        return !sqlModelEditorProvider.get().isSelectionEmpty();
    }

    public boolean isEmpty(SettingStore settingStore) {
        // For example, when the shadow copy service is not supported this reports empty even if
        // the selection includes roots.
        return !isSupported() || !isEnabled();
    }

    @Override
    public boolean isRunning() {
        final CancellationToken cancellationToken = new CancellationToken();
        // try-with-resources closes the client on every path, including when initialization
        // throws. Running is true only when the discovered writer model has exactly one instance;
        // zero or two give false.
        try (final VssClient client = this.vssService.createIssueIgnoringClient()) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
            return client.getWriterModel().getInstances().size() == 1;
        }
    }

    @Override
    public SqlTransferModel getTransferModel() {
        // Discovers live servers, merges them into the stored model through updateModel, then
        // returns the transfer form of the model built from the cache; if storing fails,
        // updateModel only logs it and the cache is not reset before getModel builds from it.
        List<Server> servers = loadServers();
        updateModel(servers);
        return createTransferModel(getModel());
    }

    public SqlTransferModel createTransferModel(SqlModel model) {
        // The false argument is the default-include flag; backups handled in load pass the flag
        // from SqlBackupModel instead.
        return this.modelHelper.save(model, false);
    }

    public SqlModel getModel() {
        return sqlModelEditorProvider.get().build();
    }

    @Override
    public SqlModelEditor copyModelEditor() {
        // Builds a separate editor from copies of the cached editor's servers and selection; edits
        // to the result do not go through commitModel or touch the cache.
        final SqlModelEditor modelEditor = sqlModelEditorProvider.get();
        final List<Server> servers = modelHelper.copy(modelEditor.getServers());
        final BasicLayeredSelectionModelEditor selectionModelEditor = modelEditor.getSelectionEditor().copy();
        return new SqlModelEditor(pathSupport, modelHelper, servers, selectionModelEditor);
    }

    public void updateModel(VssTreeModel vssTreeModel) {
        updateModel(loadServers(vssTreeModel));
    }

    @Override
    public void updateModel(List<Server> newServers) {
        // updateServers leaves the cached editor unchanged and returns a new one, and only that
        // new editor is committed. A storage failure is logged as a warning and not rethrown.
        final SqlModelEditor updatedSqlModel = sqlModelEditorProvider.get().updateServers(newServers);
        try {
            commitModel(updatedSqlModel);
        } catch (IOException ex) {
            LOGGER.warn(this.strRes.getString("sql.could.not.write.model"), ex);
        }
    }

    private void commitModel(SqlModelEditor updatedSqlModel) throws IOException {
        // Storing comes before the reset: if store throws, reset is skipped and the cached editor
        // keeps the in-memory edit even though it was not persisted.
        saveModel(updatedSqlModel.build());
        sqlModelEditorProvider.reset();
    }

    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Any filter id is rejected with IllegalStateException before the editor is touched; the
        // same check guards removeNode and excludeNode.
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("sql inclusion: {}", path);
        final SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        // include throws IllegalStateException for paths longer than three elements, and then
        // nothing is committed.
        sqlModelEditor.include(path);
        commitModel(sqlModelEditor);
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("sql removal: {}", path);
        final SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        sqlModelEditor.remove(path);
        commitModel(sqlModelEditor);
    }

    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("sql exclusion: {}", path);
        final SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        sqlModelEditor.exclude(path);
        commitModel(sqlModelEditor);
    }

    @Override
    public void clearNode(TreePath path) throws IOException {
        // clearNode takes no filter id, so unlike the other node operations there is no filter
        // check.
        LOGGER.debug("sql clear: {}", path);
        final SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        sqlModelEditor.clear(path);
        commitModel(sqlModelEditor);
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public void includeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    public void excludeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    public void rememberNode(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    public void rememberItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    public void forgetNode(TreePath path) throws IOException {
        LOGGER.debug("sql forget: {}", path);
        SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        // Forget first drops the path from the server list, then clears its User-layer selection,
        // and a single commit stores both changes.
        sqlModelEditor.forget(path);
        sqlModelEditor.clear(path);
        commitModel(sqlModelEditor);
    }

    public void forgetItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forget(Set<SqlDatabasePath> databases) throws IOException {
        // An empty set returns before the editor is fetched, so nothing is stored.
        if (databases.isEmpty()) {
            return;
        }

        SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        for (SqlDatabasePath database : databases) {
            LOGGER.debug("sql forget: {}", database.getDisplayPath());
            sqlModelEditor.forget(database);
            sqlModelEditor.clear(database);
        }
        // One commit after the loop stores the forget and clear of every database in the set at
        // once.
        commitModel(sqlModelEditor);
    }

    private void saveModel(SqlModel sqlModel) throws IOException {
        // configPath.get() is read again on each save.
        this.modelHelper.store(sqlModel, this.configPath.get());
    }

    private List<Server> loadServers() {
        final CancellationToken cancellationToken = new CancellationToken();
        // Same discovery as isRunning, but the writer model is handed on to the overload below.
        try (final VssClient client = this.vssService.createIssueIgnoringClient()) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
            return loadServers(client.getWriterModel());
        }
    }

    @Override
    public List<Server> loadServers(VssTreeModel model) {
        // No SQL writer in the tree gives an empty server list, more than one writer instance
        // throws IllegalStateException, and exactly one instance supplies the metadata parsed into
        // servers.
        Optional<VssTreeWriterModel> writer = model.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
        if (writer.isEmpty()) {
            return Collections.emptyList();
        }
        VssTreeWriterModel writerModel = writer.get();
        Preconditions.checkState(writerModel.getInstances().size() == 1,
                "multiple sql writer instances not supported");
        return SqlInfo.getServers(this.pathSupport,
                Iterables.getOnlyElement(writerModel.getInstances()).getMetadata());
    }

    @Override
    public byte[] toBytes(SqlModel model) throws IOException {
        return this.modelHelper.toBytes(model);
    }

    private Optional<SqlTransferModel> load(Optional<SqlBackupModel> backupModel, VssTreeModel backupTreeModel) {
        if (backupModel.isEmpty()) {
            return Optional.empty();
        }

        SqlBackupModel model = backupModel.get();
        // The stored transfer model is built through the helper's renamed editor, then passed with
        // the backup's shadow copy tree to the error-state calculator.
        SqlModel inputModel = this.modelHelper.getRenamedSqlModelEditor(model.getTransferModel()).build();
        SqlModel outputModel = this.errorStateCalculator.calculate(inputModel, backupTreeModel);

        // A model with no databases under any instance yields empty, the same result as a backup
        // with no SQL model.
        if (!hasRestorableDatabases(outputModel)) {
            return Optional.empty();
        }

        return Optional.of(this.modelHelper.save(outputModel, model.isDefaultIncluded()));
    }

    private boolean hasRestorableDatabases(SqlModel model) {
        // Flattens servers to instances to databases and stops at the first database found; for
        // example, one server with two instances and no databases gives false.
        return model.getServers().stream()
                .flatMap(server -> server.getInstances().stream())
                .flatMap(instance -> instance.getDatabases().stream())
                .findAny()
                .isPresent();
    }

    public Optional<SqlTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // An IOException from reading the backup's model propagates to the caller.
        return load(this.backupModelLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    public List<UUID> getWriterClassIds() {
        return SqlInfo.getSqlWriterClassIds();
    }

    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        SqlModelEditor sqlModelEditor = sqlModelEditorProvider.get();
        // The setting decides whether the whole selection root is included or removed on the
        // TertiaryFeature layer; User-layer choices are not edited here.
        if (defaultIncludeSqlSetting.getValue(settingStore)) {
            sqlModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            sqlModelEditor.removeAll(Authority.TertiaryFeature);
        }
        try {
            commitModel(sqlModelEditor);
        } catch (IOException e) {
            LOGGER.error(this.strRes.getString("sql.could.not.write.model"), e);
        }
    }

    @Override
    public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled,
            SettingStore settingStore, ReportType reportType) {
        statusText.set(StatusLevel.INFO, strRes.format("ui.selection.report.preparing.info",
                this.strRes.getString("ui.selection.report.sql")));

        // The model is read from configLocation; if none is found, no sqlSelections variable is
        // set.
        Optional<SqlModel> sqlModel = new SqlSelectionProviderImpl(modelHelper, configLocation, strRes).getSqlModel();
        sqlModel.ifPresent(model -> {
            // Live reports use a copy() of the cached editor's model instead of the one read from
            // configLocation, which is used only for other report types.
            SqlModelProvider sqlReportModel = new SqlModelProvider(pathSupport,
                    reportType == ReportType.LIVE ? sqlModelEditorProvider.get().copy() : model, strRes, fsrEnabled,
                    backupModelLookup, settingStore);
            context.setVariable("sqlSelections", sqlReportModel.create());
        });
    }
}
