/*
 * Turns the Exchange feature model into per-run VSS backup and size services. Each snap copies the
 * feature's model editor, builds the snap-time input model from the copy and picks an offline
 * retention policy from settings. It then wraps everything in a Snap, which serves both the backup
 * and size interfaces. A Snap holds three models, each set at most once and guarded by
 * Preconditions checks. The last-backup model comes from initializeLastBackup, the domain model
 * from update, and the output model from backupComponentsCompleted. So update must run before
 * writer editors, component checks, selection checks or meta items are requested, and both
 * initializeLastBackup and update must run before backupComponentsCompleted.
 */
package com.jalvelio.service.exchange;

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
import com.jalvelio.common.vss.BasicVssComponentCaptionMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.exchange.model.ExchangeEntityTransform;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.selection.ExchangeFilesSelectionCheck;
import com.jalvelio.exchange.selection.ExchangeSelectionToVssSelection;
import com.jalvelio.exchange.vss.ExchangeOfflineEntityDetectorForBackup;
import com.jalvelio.exchange.vss.ExchangeOfflineRetentionPolicy;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ExchangeMailboxDatabaseCheckEnabledSetting;
import com.jalvelio.shared.settings.ExchangeOfflineRetentionModeSetting;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected collaborators; all per-run state lives in the Snap that each snap call
 * returns, although every Snap shares and updates the same feature service.
 */
class ExchangeBackupService implements VssService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeBackupService.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final ExchangeFeature featureService;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeMetaLookup metaLookup;
    private final ExchangeModelIO modelIO;
    private final ExchangeDatabaseCheckerService databaseCheckerService;
    private final ExchangeMailboxDatabaseCheckEnabledSetting databaseChecksEnabled;
    private final ExchangeOfflineRetentionModeSetting offlineRetentionModeSetting;

    ExchangeBackupService(StringResource strRes, TreePathFactory treePathFactory, ExchangeFeature featureService, ExchangeVssToolkit vssToolkit, ExchangeMetaLookup metaLookup, ExchangeModelIO modelIO, ExchangeMailboxDatabaseCheckEnabledSetting databaseChecksEnabled, ExchangeDatabaseCheckerService databaseCheckerService, ExchangeOfflineRetentionModeSetting offlineRetentionModeSetting) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.featureService = featureService;
        this.vssToolkit = vssToolkit;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.databaseCheckerService = databaseCheckerService;
        this.databaseChecksEnabled = databaseChecksEnabled;
        this.offlineRetentionModeSetting = offlineRetentionModeSetting;
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver, SettingStore settingStore) {
        // Database checks follow the setting only for backups; when they are off, the Snap skips
        // checker initialisation and returns an empty component check factory.
        return snap(vssPathResolver, customizers, settingStore, databaseChecksEnabled.getValue(settingStore));
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver, SettingStore settingStore) {
        // Size runs always pass false, so they never initialise the database checker or build
        // component checks.
        return snap(vssPathResolver, customizers, settingStore, false);
    }

    /**
     * DEFAULT and RETAIN both map to the sticky policy. REMOVE builds a relaxed policy from the
     * snap-time input model's selection, so the input model must be built before this is called.
     * Any enum constant not listed here throws IllegalStateException.
     */
    private ExchangeOfflineRetentionPolicy createRetentionPolicy(SettingStore settingStore, ExchangeModel inputModel) {
        ExchangeOfflineRetentionModeSetting.Mode mode = offlineRetentionModeSetting.getValue(settingStore);
        switch (mode) {
            case DEFAULT:
            case RETAIN:
                return ExchangeOfflineRetentionPolicy.STICKY;
            case REMOVE:
                return new RelaxedExchangeOfflineRetentionPolicy(inputModel.getSelectionModel());
            default:
                throw new IllegalStateException("unknown mode: " + mode);
        }
    }

    private Snap snap(VssPathResolver vssPathResolver, List<VssServiceCustomizer> customizers, SettingStore settingStore, boolean databaseChecksEnabled) {
        // The editor is copied before building, so the input model is fixed at snap time; the
        // domain model is built in update from the editor refreshed with the snapshot's servers.
        final ExchangeModelEditor modelEditor = featureService.copyModelEditor();
        // Built before the retention policy because the REMOVE mode reads this model's selection.
        final ExchangeModel inputModel = modelEditor.build();
        final ExchangeOfflineRetentionPolicy retentionPolicy = createRetentionPolicy(settingStore, inputModel);
        return new Snap(treePathFactory, vssToolkit, vssPathResolver, metaLookup, modelIO, inputModel, customizers, settingStore, modelEditor, databaseChecksEnabled, retentionPolicy);
    }

    /**
     * One instance per snap call, implementing both backup and size services; the fields below
     * copy the outer collaborators so the snap carries its own references.
     */
    private class Snap implements VssBackupService, VssSizeService {

        private final TreePathFactory treePathFactory;
        private final ExchangePathSupport pathSupport;
        private final ExchangeVssToolkit vssToolkit;
        private final ExchangeMetaLookup metaLookup;
        private final ExchangeModelIO modelIO;

        private final ExchangeModel inputModel;
        private final List<VssServiceCustomizer> customizers;
        private final VssPathResolver vssPathResolver;
        private final ExchangeModelEditor modelEditor;
        private final SettingStore settingStore;
        private final boolean databaseChecksEnabled;
        /**
         * Wraps the chosen policy; its database set decides which databases
         * backupComponentsCompleted drops and asks the feature to forget, and the same tracker is
         * handed to the offline detector.
         */
        private final ExchangeOfflineRetentionPolicyTracker offlineRetentionPolicy;

        /**
         * Null means initializeLastBackup has not run yet, while Optional.empty means it ran but
         * no previous model was available; the assert helpers rely on this difference.
         */
        private Optional<ExchangeModel> lastBackupModel;
        /**
         * Null until update runs; set exactly once there.
         */
        private ExchangeModel domainModel;
        /**
         * Null until backupComponentsCompleted runs; read lazily by the meta item producer.
         */
        private ExchangeModel outputModel;

        Snap(TreePathFactory treePathFactory, ExchangeVssToolkit vssToolkit, VssPathResolver vssPathResolver, ExchangeMetaLookup metaLookup, ExchangeModelIO modelIO, ExchangeModel inputModel, List<VssServiceCustomizer> customizers, SettingStore settingStore, ExchangeModelEditor modelEditor, boolean databaseChecksEnabled, ExchangeOfflineRetentionPolicy retentionPolicy) {
            this.treePathFactory = treePathFactory;
            this.modelIO = modelIO;
            this.pathSupport = new ExchangePathSupport(treePathFactory);
            this.vssToolkit = vssToolkit;
            this.metaLookup = metaLookup;
            this.inputModel = inputModel;
            this.customizers = customizers;
            this.settingStore = settingStore;
            this.databaseChecksEnabled = databaseChecksEnabled;
            this.vssPathResolver = vssPathResolver;
            this.modelEditor = modelEditor;
            // Explicit nulls mark both models as not yet initialised; lastBackupModel is left null
            // by default for the same reason.
            this.domainModel = null;
            this.outputModel = null;
            this.offlineRetentionPolicy = new ExchangeOfflineRetentionPolicyTracker(retentionPolicy);
        }

        @Override
        public String getName() {
            return strRes.getString("exchange.product.name");
        }

        @Override
        public Set<UUID> getSelectedWriterClassIds() {
            // Both this and getAllWriterClassIds return the single Exchange writer class id, so
            // the selected and known writers are the same set.
            return ImmutableSet.of(ExchangeVssToolkit.WRITER_CLASS_ID);
        }

        @Override
        public Set<UUID> getAllWriterClassIds() {
            return ImmutableSet.of(ExchangeVssToolkit.WRITER_CLASS_ID);
        }

        @Override
        public boolean hasSelection() {
            // After update, the domain model reflects the live VSS tree and customizers, so it
            // takes precedence. Before that, the snap-time input model is used. Either way, a
            // non-empty customizer also counts: with an empty model and two customizers where one
            // is non-empty, allMatch is false and the result is true.
            if (domainModel != null) {
                return !domainModel.isSelectionEmpty() || !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
            }
            return !inputModel.isSelectionEmpty() || !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
        }

        /**
         * The helpers below enforce the call order and the set-once rule; each throws
         * IllegalStateException with its message when violated.
         */
        private void assertLastBackupModelInitialized() {
            Preconditions.checkState(lastBackupModel != null, "updated exchange last backup model not yet initialized");
        }

        private void assertLastBackupModelNotYetInitialized() {
            Preconditions.checkState(lastBackupModel == null, "updated exchange last backup model already initialized");
        }

        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null, "updated exchange domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null, "updated exchange domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null, "updated exchange output model not yet initialized");
        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null, "updated exchange output model already initialized");
        }

        @Override
        public void initialise() throws IOException {
            // With checks disabled, nothing is initialised and the method returns without touching
            // the checker service.
            if (!databaseChecksEnabled) {
                return;
            }
            databaseCheckerService.initialise();
        }

        @Override
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) throws IOException {
            // Can run only once per Snap.
            assertLastBackupModelNotYetInitialized();
            if (lastBackupInput.isPresent()) {
                // If input is present but no model is found for it, the result is Optional.empty,
                // the same as having no previous backup; a found model is loaded through modelIO.
                lastBackupModel = metaLookup.findModel(lastBackupInput.get())
                        .map(modelIO::load);
            } else {
                lastBackupModel = Optional.empty();
            }
        }

        @Override
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel, FileRedirectTracker fileRedirectTracker) {
            // Returns a freshly created editor with nothing added, so Exchange data is selected
            // only through the VSS writer editors below.
            return new FeatureFileSelections(FeatureType.EXCHANGE, new BasicLayeredSelectionModelEditor());
        }

        @Override
        public boolean fsrChecks() {
            return false;
        }

        @Override
        public boolean backupChecks() {
            return true;
        }

        @Override
        public boolean restoreChecks() {
            return true;
        }

        @Override
        public boolean enableBackupBootableSystemState() {
            return false;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            assertDomainModelInitialized();
            // The converter fills the writer selection and the ignore-last-modified selection from
            // the domain model; the third editor is passed new with nothing added.
            ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(vssDomainWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(vssDomainWriterEditor, ignoreLastModifiedEditor, new BasicLayeredSelectionModelEditor());
        }

        @Override
        public VssComponentCheckFactory getVssComponentCheckFactory() {
            // The method reference defers building the map until the factory is invoked, and that
            // map needs the domain model set by update.
            if (!databaseChecksEnabled) {
                return VssComponentCheckFactory.empty();
            }
            return this::getVssComponentCheckMap;
        }

        private Map<VssWriterComponentId, VssComponentCheck> getVssComponentCheckMap(VssTreeModel vssTreeModel, IssueHandler issueHandler) {
            assertDomainModelInitialized();
            ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            // Only the writer selection is needed for checks; the ignore-last-modified output is
            // filled and then discarded.
            BasicLayeredSelectionModelEditor dummyEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(vssDomainWriterEditor, dummyEditor);
            // Checks are built against this VSS-level selection rather than the Exchange model, so
            // they match the writer component paths.
            BasicSelectionModel vssDomainModel = vssDomainWriterEditor.build();

            ExchangeComponentCheckFactory exchangeComponentCheckFactory =
                    new ExchangeComponentCheckFactory(databaseCheckerService, vssPathResolver, strRes, issueHandler);
            return exchangeComponentCheckFactory.create(vssDomainModel, vssTreeModel);
        }

        @Override
        public void update(VssTreeModel vssTreeModel) {
            // Allowed once per Snap.
            assertDomainModelNotYetInitialized();
            // The feature model is updated from the live VSS tree first. The domain model is then
            // built from a fresh copy of the updated editor with the customizers applied, so the
            // customizers never mutate the feature's editor itself.
            featureService.updateModel(vssTreeModel);
            this.domainModel = VssServiceCustomizer.apply(customizers, featureService.copyModelEditor()).build();
        }

        @Override
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
            // Requires update and initializeLastBackup to have run and may run only once; a second
            // call fails on the output model check.
            assertDomainModelInitialized();
            assertLastBackupModelInitialized();
            assertOutputModelNotYetInitialized();
            // Converts the backup time given in epoch seconds into the Instant recorded on each
            // updated database.
            Instant date = Instant.ofEpochSecond(backupDateInSeconds);
            outputModel = domainModel.transform(new ExchangeEntityTransform() {

                @Override
                public ExchangeServer apply(ExchangeServer server) {
                    // Servers are carried over unchanged.
                    return server;
                }

                @Override
                public Optional<ExchangeMailboxDatabase> apply(ExchangeMailboxDatabase database) {
                    // Databases in the retention tracker's set get Optional.empty instead of an
                    // updated database.
                    if (offlineRetentionPolicy.getDatabases().contains(database.getPath())) {
                        return Optional.empty();
                    }
                    return Optional.of(update(database));
                }

                // Copies history from the last backup first and then overlays this run's result. A
                // succeeded component sets both lastSuccessfulBackup and lastOnlineBackup to the
                // backup date. A failed component sets only lastOnlineBackup, keeping the earlier
                // successful date. A database with no completed component keeps the copied
                // history.
                private ExchangeMailboxDatabase update(ExchangeMailboxDatabase database) {
                    // Completed components are keyed by VSS path, whereas the last-backup lookup
                    // below uses the database's own path.
                    TreePath vssPath = database.getVssPath();
                    database = updateFromLastBackup(database);
                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        if (completed.isSucceeded()) {
                            return database
                                    .lastSuccessfulBackup(Optional.of(date))
                                    .lastOnlineBackup(Optional.of(new ExchangeMailboxDatabase.OnlineState(date, completed.getSelectionModel())));
                        } else {
                            return database
                                    .lastOnlineBackup(Optional.of(new ExchangeMailboxDatabase.OnlineState(date, completed.getSelectionModel())));
                        }
                    } else {
                        return database;
                    }
                }

                // Leaves the database unchanged when there is no previous model or the previous
                // model has no database at this path.
                private ExchangeMailboxDatabase updateFromLastBackup(ExchangeMailboxDatabase database) {
                    if (!lastBackupModel.isPresent()) {
                        return database;
                    }
                    Optional<ExchangeMailboxDatabase> lastDatabaseOptional = lastBackupModel.get().findForPath(database.getPath());
                    if (lastDatabaseOptional.isPresent()) {
                        ExchangeMailboxDatabase lastDatabase = lastDatabaseOptional.get();
                        return database
                                .lastSuccessfulBackup(lastDatabase.getLastSuccessfulBackup())
                                .lastOnlineBackup(lastDatabase.getLastOnlineBackup());
                    } else {
                        return database;
                    }
                }
            });
            try {
                // The output model is already set at this point, so a failure to forget the
                // offline databases is only logged and does not fail completion.
                featureService.forget(offlineRetentionPolicy.getDatabases());
            } catch (IOException ex) {
                LOGGER.warn("Could not remove offline mailbox databases", ex);
            }
        }

        @Override
        public MetaDataItemsSource getMetaItems() {
            assertDomainModelInitialized();
            // The item is produced lazily, so this can be called after update and before
            // backupComponentsCompleted. Producing the item before the output model is set throws
            // IllegalStateException.
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = featureService.getBytes(outputModel);
                // Serialises the output model and stores it under the ExchangeModel.json path; an
                // IOException is rethrown unchecked.
                return new MetaDataItem(treePathFactory.create("ExchangeModel.json"), data);
            } catch (IOException e) {
                throw new IllegalStateException("could not convert exchange model to bytes", e);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            // The domain model is passed only when its selection has inclusion roots; otherwise
            // the check receives Optional.empty.
            Optional<ExchangeModel> exchangeModelOptional = domainModel.getSelectionModel().hasInclusionRoots() ? Optional.of(domainModel) : Optional.empty();
            SelectionModelUnions selectionModelUnions = new SelectionModelUnions(strRes);
            return new ExchangeFilesSelectionCheck(exchangeModelOptional, vssToolkit, vssPathResolver, treePathFactory, strRes, selectionModelUnions);
        }

        /**
         * Handed to the offline detector as a supplier, so the assert runs when the detector asks
         * for the model rather than when the detector is created.
         */
        private Optional<ExchangeModel> getLastBackupModel() {
            assertLastBackupModelInitialized();
            return lastBackupModel;
        }

        @Override
        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            // The detector sees the snap-time input model, not the domain model, and shares the
            // retention tracker that backupComponentsCompleted later reads.
            return Optional.of(new ExchangeOfflineEntityDetectorForBackup(strRes, pathSupport, offlineRetentionPolicy, vssToolkit, inputModel, this::getLastBackupModel));
        }

        @Override
        public Optional<VssComponentMessageResolver> backupAdded() {
            // This resolver and the two below are limited to the Exchange writer class id and
            // differ only in their message key.
            return Optional.of(new BasicVssComponentCaptionMessageResolver(strRes, getSelectedWriterClassIds(), "exchange.component.0.backup.added"));
        }

        @Override
        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(new BasicVssComponentCaptionMessageResolver(strRes, getSelectedWriterClassIds(), "exchange.component.0.backup.succeeded"));
        }

        @Override
        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "exchange.component.0.backup.failed"));
        }

        @Override
        public FeatureType getFeatureType() {
            return FeatureType.EXCHANGE;
        }

        @Override
        public boolean isSupportedForAnalysis() {
            // hasSelection is evaluated at call time, so the answer can change once update has set
            // the domain model.
            return ExchangeBackupService.this.featureService.isSupported() || hasSelection();
        }
    }

}
