/*
 * Produces per-run snapshots of the SQL Server feature for the VSS backup and size passes. Each
 * snapshot request builds a model from the feature's editor, picks an offline-retention policy
 * from settings, and returns a new Snap that holds its own state. A Snap is driven in stages.
 * initializeLastBackup loads the previous run's model, and update rebuilds the domain model from
 * the live VSS tree. backupComponentsCompleted then merges component results into the output
 * model, which getMetaItems later serialises. Guard checks let each stage set its model only once,
 * and they reject reads made before that model exists.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.BasicVssComponentIdMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SqlOfflineRetentionModeSetting;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlEntityTransform;
import com.jalvelio.sql.SqlFilesSelectionCheckFactory;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlOfflineEntityDetectorForBackup;
import com.jalvelio.sql.SqlOfflineRetentionPolicy;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlSelectionToVssSelection;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SqlBackupService implements VssService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlBackupService.class);
    private final SqlFeature featureService;
    private final SqlFilesSelectionCheckFactory sqlFilesSelectionCheckFactory;
    private final TreePathFactory treePathFactory;
    private final SqlPathSupport pathSupport;
    private final StringResource strRes;
    private final SqlMetaLookup metaLookup;
    private final SqlModelIO modelIO;
    private final SqlOfflineRetentionModeSetting offlineRetentionModeSetting;

    /**
     * SqlPathSupport is built here from the tree path factory rather than injected. Snap uses it
     * for writer-editor conversion and offline detection.
     */
    @Autowired
    SqlBackupService(SqlFeature featureService, SqlFilesSelectionCheckFactory sqlFilesSelectionCheckFactory, TreePathFactory treePathFactory, StringResource strRes, SqlMetaLookup metaLookup, SqlModelIO modelIO, SqlOfflineRetentionModeSetting offlineRetentionModeSetting) {
        this.featureService = featureService;
        this.sqlFilesSelectionCheckFactory = sqlFilesSelectionCheckFactory;
        this.treePathFactory = treePathFactory;
        this.pathSupport = new SqlPathSupport(treePathFactory);
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.offlineRetentionModeSetting = offlineRetentionModeSetting;
    }

    /**
     * Backup and size passes get the same Snap type. Each call creates a new Snap, so separate
     * runs do not share the per-run models held in it.
     */
    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver, SettingStore settingStore) {
        return snap(customizers, vssPathResolver, settingStore);
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver,
                                      SettingStore settingStore) {
        return snap(customizers, vssPathResolver, settingStore);
    }

    /**
     * Maps the settings mode to a policy. DEFAULT and RETAIN both give the shared STICKY policy.
     * REMOVE gives a relaxed policy built over the selection of the model built at snapshot time.
     * Any other enum value reaches the default branch and fails with IllegalStateException, so a
     * new mode needs its own case here.
     */
    private SqlOfflineRetentionPolicy createRetentionPolicy(SettingStore settingStore, SqlModel inputModel) {
        SqlOfflineRetentionModeSetting.Mode mode = offlineRetentionModeSetting.getValue(settingStore);
        switch (mode) {
            case DEFAULT:
            case RETAIN:
                return SqlOfflineRetentionPolicy.STICKY;
            case REMOVE:
                return new RelaxedSqlOfflineRetentionPolicy(inputModel.getSelectionModel());
            default:
                throw new IllegalStateException("unknown mode: " + mode);
        }
    }

    /**
     * inputModel is built once here and stays fixed for the Snap's life. update later builds a
     * separate domainModel from the refreshed feature state.
     */
    private Snap snap(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver, SettingStore settingStore) {
        SqlModelEditor modelEditor = featureService.copyModelEditor();
        SqlModel inputModel = modelEditor.build();
        SqlOfflineRetentionPolicy retentionPolicy = createRetentionPolicy(settingStore, inputModel);
        return new Snap(inputModel, customizers, vssPathResolver, settingStore, metaLookup, modelIO, retentionPolicy);
    }


    /**
     * Per-run state for one backup or size pass. lastBackupModel uses null for "not loaded" and an
     * empty Optional for "no previous model". domainModel and outputModel stay null until update
     * and backupComponentsCompleted set them.
     */
    private class Snap implements VssBackupService, VssSizeService {
        private final List<VssServiceCustomizer> customizers;
        private final VssPathResolver vssPathResolver;
        private final SqlModel inputModel;
        private final SettingStore settingStore;
        private final SqlMetaLookup metaLookup;
        private final SqlModelIO modelIO;
        /**
         * Wraps the chosen policy. The same tracker instance is handed to the offline detector
         * from offlineForBackup. Its database set is read in backupComponentsCompleted to drop
         * those databases from the output and forget them.
         */
        private final SqlOfflineRetentionPolicyTracker offlineRetentionPolicy;
        private Optional<SqlModel> lastBackupModel;
        private SqlModel domainModel;
        private SqlModel outputModel;

        Snap(SqlModel inputModel, List<VssServiceCustomizer> customizers,
             VssPathResolver vssPathResolver, SettingStore settingStore, SqlMetaLookup metaLookup,
             SqlModelIO modelIO, SqlOfflineRetentionPolicy retentionPolicy) {
            this.vssPathResolver = vssPathResolver;
            this.customizers = customizers;
            this.inputModel = inputModel;
            this.settingStore = settingStore;
            this.metaLookup = metaLookup;
            this.modelIO = modelIO;
            this.domainModel = null;
            this.outputModel = null;
            this.offlineRetentionPolicy = new SqlOfflineRetentionPolicyTracker(retentionPolicy);
        }

        public String getName() {
            return strRes.getString("ui.microsoft.sql.server");
        }

        public Set<UUID> getSelectedWriterClassIds() {
            return ImmutableSet.of(SqlInfo.SQL_WRITER_CLASS_ID);
        }

        @Override
        public Set<UUID> getAllWriterClassIds() {
            return ImmutableSet.of(SqlInfo.SQL_WRITER_CLASS_ID);
        }

        /**
         * True when the snapshot's input model has a selection or at least one customizer is
         * non-empty for these settings. With no customizers, allMatch returns true, so only the
         * input selection decides.
         */
        public boolean hasSelection() {
            return !inputModel.isSelectionEmpty() || !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
        }

        /**
         * Paired guards enforce call order. The "Initialized" form must pass before a model is
         * read, and the "NotYetInitialized" form must pass before it is set. Each throws
         * IllegalStateException otherwise.
         */
        private void assertLastBackupModelInitialized() {
            Preconditions.checkState(lastBackupModel != null, "updated sql last backup model not yet initialized");
        }

        private void assertLastBackupModelNotYetInitialized() {
            Preconditions.checkState(lastBackupModel == null, "updated sql last backup model already initialized");
        }

        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null, "updated sql domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null, "updated sql domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null, "updated sql output model not yet initialized");
        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null, "updated sql output model already initialized");
        }

        public void initialise() {
        }

        /**
         * Can run only once per Snap. A present input whose model the lookup cannot find still
         * yields an empty Optional, the same as no input, so nothing is carried forward into the
         * output.
         */
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) throws IOException {
            assertLastBackupModelNotYetInitialized();
            if (lastBackupInput.isPresent()) {
                lastBackupModel = metaLookup.findModel(lastBackupInput.get()).map(modelIO::load);
            } else {
                lastBackupModel = Optional.empty();
            }
        }

        /**
         * SQL contributes no file selections of its own. An empty editor is returned whatever
         * volumes or live model are passed.
         */
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel, FileRedirectTracker fileRedirectTracker) {
            return new FeatureFileSelections(FeatureType.SQL, new BasicLayeredSelectionModelEditor());
        }

        /**
         * Fixed capability flags for the SQL writer: fsrChecks and bootable system state are off,
         * backup and restore checks are on.
         */
        public boolean fsrChecks() {
            return false;
        }

        public boolean backupChecks() {
            return true;
        }

        public boolean restoreChecks() {
            return true;
        }

        public boolean enableBackupBootableSystemState() {
            return false;
        }

        /**
         * Converts the domain model's SQL selection into VSS writer selections. The converter
         * fills the writer editor and the ignore-last-modified editor, while the third editor is
         * passed in empty. Requires update to have run first.
         */
        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            assertDomainModelInitialized();
            SqlSelectionToVssSelection converter = new SqlSelectionToVssSelection(pathSupport, strRes, domainModel, true, false);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(issueHandler, vssDomainWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(vssDomainWriterEditor, ignoreLastModifiedEditor, new BasicLayeredSelectionModelEditor());
        }

        /**
         * Runs once per Snap. Servers found in the live VSS tree are pushed into the feature
         * service before a new editor is copied, so the domain model is built after the update.
         * Customizers then adjust that editor before building. Swapping the updateModel and
         * copyModelEditor steps would build from the feature's previous servers.
         */
        @Override
        public void update(VssTreeModel vssTreeModel) {
            assertDomainModelNotYetInitialized();
            List<Server> servers = featureService.loadServers(vssTreeModel);
            featureService.updateModel(servers);
            domainModel = VssServiceCustomizer.apply(customizers, featureService.copyModelEditor()).build();
        }

        /**
         * Requires update and initializeLastBackup to be done, and runs once. The
         * seconds-since-epoch value becomes the single timestamp given to every component result
         * from this run.
         */
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
            assertDomainModelInitialized();
            assertLastBackupModelInitialized();
            assertOutputModelNotYetInitialized();
            Instant date = Instant.ofEpochSecond(backupDateInSeconds);
            // Servers and instances pass through unchanged. Each database is either dropped, when
            // the retention tracker lists its path, or kept with its backup history updated.
            this.outputModel = this.domainModel.transform(new SqlEntityTransform() {
                public Server apply(Server server) {
                    return server;
                }

                public Instance apply(Instance instance) {
                    return instance;
                }

                public Optional<Database> apply(Database database) {
                    if (offlineRetentionPolicy.getDatabases().contains(database.getPath())) {
                        return Optional.empty();
                    } else {
                        return Optional.of(update(database));
                    }
                }

                // Previous-run fields are applied first and this run's results second, so a new
                // result overrides carried values. Example: the last success was at time A and
                // this run fails at time B. lastSuccessfulBackup stays A from the last model,
                // lastOnlineBackup becomes B with the component's selection model, and
                // offlineSupported becomes true. A database with no entry in components keeps only
                // the carried values.
                private Database update(Database database) {
                    // Components are keyed by VSS path, so the database path is converted before
                    // the lookup.
                    TreePath vssPath = database.getPath().toVssPath();
                    database = updateFromLastBackup(database);
                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        if (completed.isSucceeded()) {
                            return database
                                    .lastSuccessfulBackup(Optional.of(date))
                                    .lastOnlineBackup(Optional.of(new Database.OnlineState(date, completed.getSelectionModel())))
                                    .offlineSupported(true);
                        } else {
                            return database
                                    .lastOnlineBackup(Optional.of(new Database.OnlineState(date, completed.getSelectionModel())))
                                    .offlineSupported(true);
                        }
                    } else {
                        return database;
                    }
                }

                // Copies the three backup-history fields from the database at the same path in the
                // previous model. With no previous model, or no database at that path, the
                // database is returned unchanged and starts without history.
                private Database updateFromLastBackup(Database database) {
                    if (!lastBackupModel.isPresent()) {
                        return database;
                    }
                    Optional<Database> lastDatabaseOptional = lastBackupModel.get().findForPath(database.getPath());
                    if (lastDatabaseOptional.isPresent()) {
                        Database lastDatabase = lastDatabaseOptional.get();
                        return database
                                .lastSuccessfulBackup(lastDatabase.getLastSuccessfulBackup())
                                .lastOnlineBackup(lastDatabase.getLastOnlineBackup())
                                .offlineSupported(lastDatabase.isOfflineSupported());
                    } else {
                        return database;
                    }
                }
            });
            // Dropped databases are also forgotten by the feature service. A failure there is only
            // logged, and because outputModel is already set, the run still completes.
            try {
                featureService.forget(offlineRetentionPolicy.getDatabases());
            } catch (IOException ex) {
                LOGGER.warn("Could not remove offline databases", ex);
            }
        }

        /**
         * The item is lazy, so outputModel only has to exist when the item is actually produced.
         * By then backupComponentsCompleted must have run, even though only the domain model is
         * checked here.
         */
        public MetaDataItemsSource getMetaItems() {
            assertDomainModelInitialized();
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        /**
         * Serialises the output model under the fixed name SqlModel.json. An IOException is
         * rethrown as IllegalStateException.
         */
        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = featureService.toBytes(outputModel);
                return new MetaDataItem(
                        treePathFactory.create("SqlModel.json"),
                        data
                );
            } catch (IOException e) {
                throw new IllegalStateException("could not convert sql model to bytes", e);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            // An empty domain selection is passed as an empty Optional, so the check receives no
            // SQL model in that case.
            return sqlFilesSelectionCheckFactory.createCheck(domainModel.isSelectionEmpty() ? Optional.empty() : Optional.of(domainModel), vssPathResolver);
        }

        /**
         * SQL adds no per-component checks.
         */
        public VssComponentCheckFactory getVssComponentCheckFactory() {
            return VssComponentCheckFactory.empty();
        }

        /**
         * Passed to the offline detector as a method reference. It reads lastBackupModel when
         * called and throws if initializeLastBackup has not run yet.
         */
        private Optional<SqlModel> getLastBackupModel() {
            assertLastBackupModelInitialized();
            return lastBackupModel;
        }

        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            return Optional.of(new SqlOfflineEntityDetectorForBackup(strRes, pathSupport, offlineRetentionPolicy, this::getLastBackupModel));
        }

        /**
         * The three resolvers share the single SQL writer class id and differ only in their
         * message key.
         */
        public Optional<VssComponentMessageResolver> backupAdded() {
            return Optional.of(new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "sql.database.0.backup.added"));
        }

        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "sql.database.0.backup.succeeded"));
        }

        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "sql.database.0.backup.failed"));
        }

        @Override
        public FeatureType getFeatureType() {
            return FeatureType.SQL;
        }

        /**
         * Offered for analysis when the feature reports support on this machine, or when the input
         * model or a customizer holds a selection.
         */
        public boolean isSupportedForAnalysis() {
            return featureService.isSupported() || hasSelection();
        }
    }
}
