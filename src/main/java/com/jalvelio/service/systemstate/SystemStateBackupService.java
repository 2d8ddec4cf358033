/*
 * Builds per-run system-state VSS sessions for backup and size runs, and records their results.
 * snapForBackup and snapForSize both go through snap, which refreshes the feature model, takes an
 * editor from the feature service and wraps both, with a relaxed offline retention policy, in a
 * new Snap. A Snap is a stateful session: initialise excludes writers from the exclusion setting,
 * initializeLastBackup loads the previous model, update builds domainModel from the live VSS tree,
 * the offline detector stores the offline writers, backupComponentsCompleted builds outputModel,
 * and getMetaItems serializes it. Guava precondition helpers enforce that order by throwing
 * IllegalStateException when a model is used before it is set or set twice.
 */
package com.jalvelio.service.systemstate;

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
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.VssWriterExclusionPathCalculator;
import com.jalvelio.service.bcd.BcdFileSelectionEditorService;
import com.jalvelio.service.fsr.windows.DedupSelectionEditor;
import com.jalvelio.service.fsr.windows.FsrWriterInfo;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssWriterExclusionSetting;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring singleton that holds only collaborators; all per-run state lives in the Snap instances
 * that snap creates, so concurrent or repeated runs do not share models.
 */
@org.springframework.stereotype.Component
class SystemStateBackupService implements VssService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateBackupService.class);
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final SystemStateFeature featureService;
    private final SystemStateVssToolkit vssToolkit;
    private final SystemStatePathSupport pathSupport;
    private final SystemStateMetaLookup metaLookup;
    private final SystemStateModelIO modelIO;
    private final BcdFileSelectionEditorService bcdFileSelectionEditorService;
    private final DedupSelectionEditor dedupSelectionEditor;
    private final VssWriterExclusionSetting vssWriterExclusionSetting;

    @Autowired
    SystemStateBackupService(
            StringResource strRes,
            TreePathFactory treePathFactory,
            SystemStateFeature featureService,
            SystemStateVssToolkit vssToolkit,
            SystemStatePathSupport pathSupport,
            SystemStateMetaLookup metaLookup,
            SystemStateModelIO modelIO,
            BcdFileSelectionEditorService bcdFileSelectionEditorService,
            DedupSelectionEditor dedupSelectionEditor,
            VssWriterExclusionSetting vssWriterExclusionSetting) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.featureService = featureService;
        this.vssToolkit = vssToolkit;
        this.pathSupport = pathSupport;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.bcdFileSelectionEditorService = bcdFileSelectionEditorService;
        this.dedupSelectionEditor = dedupSelectionEditor;
        this.vssWriterExclusionSetting = vssWriterExclusionSetting;
    }

    /**
     * Backup and size runs use the same session type, and each call builds a fresh Snap, so no
     * state carries over from an earlier run.
     */
    @Override
    public VssBackupService snapForBackup(
            List<VssServiceCustomizer> customizers,
            VssPathResolver vssPathResolver,
            SettingStore settingStore) {
        return snap(vssPathResolver, customizers, settingStore);
    }

    @Override
    public VssSizeService snapForSize(
            List<VssServiceCustomizer> customizers,
            VssPathResolver vssPathResolver,
            SettingStore settingStore) {
        return snap(vssPathResolver, customizers, settingStore);
    }

    /**
     * Refreshes the feature model first, then takes the editor that this session's exclusions and
     * customizers are applied to, and seeds the relaxed retention policy with the input model's
     * selection model.
     */
    private Snap snap(
            VssPathResolver vssPathResolver,
            List<VssServiceCustomizer> customizers,
            SettingStore settingStore) {
        SystemStateModel inputModel = featureService.updateModel();
        SystemStateModelEditor modelEditor = featureService.copyModelEditor();

        SystemStateOfflineRetentionPolicy offlineRetentionPolicy =
                new RelaxedSystemStateOfflineRetentionPolicy(inputModel.getSelectionModel());
        return new Snap(
                vssPathResolver,
                inputModel,
                customizers,
                settingStore,
                modelEditor,
                offlineRetentionPolicy,
                bcdFileSelectionEditorService,
                vssWriterExclusionSetting);
    }

    /**
     * One backup or size run. lastBackupModel, domainModel, outputModel and offlineWriters start
     * null, and each is set by one lifecycle step, so null means that step has not run yet.
     */
    private class Snap implements VssBackupService, VssSizeService {

        private final SystemStateModel inputModel;
        private final List<VssServiceCustomizer> customizers;
        private final VssPathResolver vssPathResolver;
        private final SystemStateModelEditor modelEditor;
        private final VssWriterExclusionSetting vssWriterExclusionSetting;
        private final SettingStore settingStore;
        /**
         * The tracker wraps the retention policy; its writer and component sets decide what
         * backupComponentsCompleted drops from outputModel and what the feature service is told to
         * forget.
         */
        private final SystemStateOfflineRetentionPolicyTracker offlineRetentionPolicy;

        /**
         * Null until initializeLastBackup runs; after that, Optional.empty means no previous model
         * was found, which differs from not being initialized.
         */
        private Optional<SystemStateModel> lastBackupModel;
        private SystemStateModel domainModel;
        private SystemStateModel outputModel;
        /**
         * Class ids of writers reported offline, set by the interceptor in offlineForBackup;
         * backupComponentsCompleted refuses to run while this is null.
         */
        private Set<UUID> offlineWriters;
        private final BcdFileSelectionEditorService bcdEditorService;

        Snap(
                VssPathResolver vssPathResolver,
                SystemStateModel inputModel,
                List<VssServiceCustomizer> customizers,
                SettingStore settingStore,
                SystemStateModelEditor modelEditor,
                SystemStateOfflineRetentionPolicy retentionPolicy,
                BcdFileSelectionEditorService bcdFileSelectionEditorService,
                VssWriterExclusionSetting vssWriterExclusionSetting) {
            this.inputModel = inputModel;
            this.customizers = customizers;
            this.settingStore = settingStore;
            this.vssPathResolver = vssPathResolver;
            this.modelEditor = modelEditor;
            this.vssWriterExclusionSetting = vssWriterExclusionSetting;
            this.domainModel = null;
            this.outputModel = null;
            this.offlineRetentionPolicy = new SystemStateOfflineRetentionPolicyTracker(retentionPolicy);
            this.bcdEditorService = bcdFileSelectionEditorService;
        }

        public String getName() {
            return strRes.getString("system.state.product.name");
        }

        /**
         * A writer counts as selected when the input model's selection gives anything other than
         * No for its path, so full and partial inclusion both count. Because it reads inputModel,
         * exclusions and customizers applied later do not change the result, and the ImmutableSet
         * collapses duplicate class ids.
         */
        public Set<UUID> getSelectedWriterClassIds() {
            ImmutableSet.Builder<UUID> builder = ImmutableSet.builder();
            for (Writer writer : inputModel.getWriters()) {
                if (inputModel.getSelectionModel().isIncluded(writer.getPath().toSelectionNode())
                        != InclusionResult.No) {
                    builder.add(writer.getClassId());
                }
            }
            return builder.build();
        }

        @Override
        public Set<UUID> getAllWriterClassIds() {
            // Collected into a set, so writers that share a class id appear only once.
            return inputModel.getWriters().stream().map(Writer::getClassId).collect(Collectors.toSet());
        }

        /**
         * Uses domainModel once update has run, otherwise inputModel. It is true if that model's
         * selection is not empty or any customizer is not empty for the setting store; with no
         * customizers allMatch is true, so only the model decides.
         */
        public boolean hasSelection() {
            SystemStateModel model = Optional.ofNullable(domainModel).orElse(inputModel);
            return !model.isSelectionEmpty()
                    || !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
        }

        private void assertLastBackupModelInitialized() {
            Preconditions.checkState(lastBackupModel != null,
                    "updated system state last backup model not yet initialized");
        }

        private void assertLastBackupModelNotYetInitialized() {
            Preconditions.checkState(lastBackupModel == null,
                    "updated system state last backup model already initialized");
        }

        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null,
                    "updated system state domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null,
                    "updated system state domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null,
                    "updated system state output model not yet initialized");
        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null,
                    "updated system state output model already initialized");
        }

        private void assertOfflineWritersInitialized() {
            Preconditions.checkState(offlineWriters != null,
                    "system state offline writers not yet initialized");
        }

        /**
         * Each exclusion derived from the writer exclusion setting is logged as a warning with its
         * display path and then excluded from modelEditor by its id path. These exclusions only
         * reach domainModel if this runs before update, which copies modelEditor.
         */
        public void initialise() {

            // Exclude the VSS entities configured in the writer exclusion setting
            List<VssWriterExclusionPathCalculator.VssWriterPath> excludePaths =
                    VssWriterExclusionPathCalculator.getExcludePaths(
                            strRes, settingStore, treePathFactory, vssWriterExclusionSetting, vssToolkit
                    );
            excludePaths.forEach(excludePath -> {
                LOGGER.warn(strRes.format("manual.exclusion.on.vss.entity.0.system.state", excludePath.getNamePath().getDisplayPath(File.separator)));
                // Only the selection path matters to exclude; the visitor hook is left empty, so
                // visiting this path does nothing.
                modelEditor.exclude(new EntityPath() {
                    @Override
                    public TreePath toSelectionPath() {
                        return excludePath.getIdPath();
                    }

                    @Override
                    public void accept(Visitor visitor) {
                    }
                });
            });


        }

        /**
         * Callable once. With input present, metaLookup locates the stored model and modelIO loads
         * it, and a lookup that finds nothing yields Optional.empty, just as absent input does. If
         * anything throws, lastBackupModel stays null and later steps that need it fail their
         * precondition.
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
         * BCD file selections are added only when the live tree contains the ASR writer, and dedup
         * selections only when it contains the dedup writer. Their editors are merged in that
         * order onto an empty editor, so with neither writer present the result is an empty
         * system-state selection.
         */
        public FeatureFileSelections getFeatureFileSelections(
                Iterable<Volume> volumes,
                VssTreeModel liveModel,
                FileRedirectTracker fileRedirectTracker) {

            List<BasicLayeredSelectionModelEditor> selectionEditors = new ArrayList<>();

            liveModel.findWriterById(FsrWriterInfo.getAsrWriterID())
                    .ifPresent(w -> {
                        FeatureFileSelections featureFileSelections =
                                bcdEditorService.getFeatureFileSelections(volumes, liveModel, fileRedirectTracker);
                        selectionEditors.add(featureFileSelections.getSelectionModelEditor());
                    });

            liveModel.findWriterById(FsrWriterInfo.getDedupWriterID())
                    .ifPresent(w -> {
                        FeatureFileSelections dedupSelections =
                                dedupSelectionEditor.getFeatureFileSelections(volumes, liveModel, fileRedirectTracker);
                        selectionEditors.add(dedupSelections.getSelectionModelEditor());
                    });

            BasicLayeredSelectionModelEditor merged = new BasicLayeredSelectionModelEditor();
            for (BasicLayeredSelectionModelEditor editor : selectionEditors) {
                merged = merged.merge(editor);
            }
            return new FeatureFileSelections(FeatureType.SYSTEM_STATE, merged);
        }

        /**
         * Fixed capability flags for system state: FSR checks off, backup and restore checks on,
         * and bootable system-state backup enabled.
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
            return true;
        }

        /**
         * Requires update to have run. The converter fills one editor with the writer selection
         * derived from domainModel and another with the paths for ignoreLastModifiedEditor, while
         * the third editor is passed empty.
         */
        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            assertDomainModelInitialized();
            SystemStateSelectionToVssSelection converter = new SystemStateSelectionToVssSelection();
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(domainModel, vssDomainWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(
                    vssDomainWriterEditor,
                    ignoreLastModifiedEditor,
                    new BasicLayeredSelectionModelEditor()
            );
        }

        public VssComponentCheckFactory getVssComponentCheckFactory() {
            return VssComponentCheckFactory.empty();
        }

        /**
         * Callable once. Refreshes the feature model from the live VSS tree, then applies every
         * customizer to a copy of modelEditor and builds domainModel from the result.
         */
        @Override
        public void update(VssTreeModel vssTreeModel) {
            assertDomainModelNotYetInitialized();
            featureService.updateModel(vssTreeModel);
            domainModel = VssServiceCustomizer.apply(customizers, modelEditor.copy()).build();
        }

        /**
         * Needs domainModel, lastBackupModel and offlineWriters, and can run only once, because
         * outputModel must still be null. Writers and components held by the retention tracker are
         * dropped, offline writers are marked with the OFFLINE error, and each remaining component
         * first inherits its dates from the last backup and then takes this run's result. The
         * dropped entities are then forgotten by the feature service.
         */
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
            assertDomainModelInitialized();
            assertLastBackupModelInitialized();
            assertOutputModelNotYetInitialized();
            assertOfflineWritersInitialized();
            // Converts epoch seconds to an Instant, and every component updated in this run gets
            // that same timestamp.
            Instant date = Instant.ofEpochSecond(backupDateInSeconds);
            outputModel = domainModel.transform(new SystemStateEntityTransform() {
                @Override
                public Optional<Writer> apply(Writer writer) {
                    // Returning empty removes the writer from outputModel entirely instead of
                    // marking it.
                    if (offlineRetentionPolicy.getWriters().contains(writer.getPath())) {
                        return Optional.empty();
                    }
                    return Optional.of(update(writer));
                }

                @Override
                public Optional<Component> apply(Component component) {
                    if (offlineRetentionPolicy.getComponents().contains(component.getPath())) {
                        return Optional.empty();
                    }
                    return Optional.of(update(component));
                }

                private Writer update(Writer writer) {
                    // Matching is by class id, so every writer sharing an offline class id gets
                    // the OFFLINE error.
                    if (offlineWriters.contains(writer.getClassId())) {
                        return writer.error(Optional.of(Writer.Error.OFFLINE));
                    }
                    return writer;
                }

                // Looks up this run's completion by the component's VSS path, not its system-state
                // path. For example, a component last successful at T0 that fails now keeps
                // lastSuccessfulBackup T0 but gets lastOnlineBackup at date with the reported
                // selection. On success both values become date, and a component missing from
                // components keeps only the carried-over values.
                private Component update(Component component) {
                    TreePath vssPath = component.getVssPath();
                    // Carrying over the old dates before applying this run's result lets a fresh
                    // result always override them.
                    component = updateFromLastBackup(component);
                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        if (completed.isSucceeded()) {
                            return component
                                .lastSuccessfulBackup(Optional.of(date))
                                .lastOnlineBackup(
                                    Optional.of(new Component.OnlineState(date, completed.getSelectionModel())));
                        }
                        return component
                            .lastOnlineBackup(
                                Optional.of(new Component.OnlineState(date, completed.getSelectionModel())));
                    }
                    return component;
                }

                // With no previous model, or no component at the same path in it, the component is
                // returned unchanged.
                private Component updateFromLastBackup(Component component) {
                    if (!lastBackupModel.isPresent()) {
                        return component;
                    }
                    Optional<Component> lastComponentOptional =
                            lastBackupModel.get().findForPath(component.getPath());
                    if (lastComponentOptional.isPresent()) {
                        Component lastComponent = lastComponentOptional.get();
                        return component
                            .lastSuccessfulBackup(lastComponent.getLastSuccessfulBackup())
                            .lastOnlineBackup(lastComponent.getLastOnlineBackup());
                    }
                    return component;
                }
            });
            // A failure to forget is only logged, so outputModel stays set and the run still
            // completes.
            try {
                featureService.forget(offlineRetentionPolicy.getWriters(), offlineRetentionPolicy.getComponents());
            } catch (IOException ex) {
                LOGGER.warn("Could not remove offline writers and components", ex);
            }
        }

        /**
         * Only domainModel is checked here; the item is passed as a method reference, so
         * outputModel is checked when produceOutputModelMetaItem runs, which fails its
         * precondition before backupComponentsCompleted has run.
         */
        public MetaDataItemsSource getMetaItems() {
            assertDomainModelInitialized();
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        /**
         * Serializes outputModel through the feature service and stores it under the
         * SystemStateModel.json tree path, rethrowing an IOException as IllegalStateException.
         */
        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = featureService.getBytes(outputModel);
                return new MetaDataItem(treePathFactory.create("SystemStateModel.json"), data);
            } catch (IOException e) {
                throw new IllegalStateException("could not convert system state model to bytes", e);
            }
        }

        /**
         * domainModel is passed only when its selection has inclusion roots; otherwise the check
         * gets Optional.empty, so a selection without roots is checked as if there were no
         * system-state model.
         */
        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            Optional<SystemStateModel> modelOptional = domainModel.getSelectionModel().hasInclusionRoots()
                    ? Optional.of(domainModel)
                    : Optional.empty();
            SelectionModelUnions selectionModelUnions = new SelectionModelUnions(strRes);
            return new SystemStateFilesSelectionCheck(
                    modelOptional,
                    vssToolkit,
                    vssPathResolver,
                    treePathFactory,
                    strRes,
                    selectionModelUnions
            );
        }

        /**
         * Handed to the offline detector as a method reference, so the last backup model is read
         * when the detector asks for it and fails if initializeLastBackup has not run by then.
         */
        private Optional<SystemStateModel> getLastBackupModel() {
            assertLastBackupModelInitialized();
            return lastBackupModel;
        }

        /**
         * Wraps the detector so that its result's offline writer class ids are stored in
         * offlineWriters. The detector also gets the same retention tracker that
         * backupComponentsCompleted later reads.
         */
        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            SystemStateOfflineEntityDetectorForBackup detector = new SystemStateOfflineEntityDetectorForBackup(
                    strRes,
                    pathSupport,
                    vssToolkit,
                    inputModel,
                    this::getLastBackupModel,
                    offlineRetentionPolicy);
            return Optional.of(VssOfflineEntityDetector.interceptResult(detector,
                    result -> offlineWriters = result.getOfflineWriters()));
        }

        /**
         * Each resolver is built from the writers selected in inputModel at call time, with its
         * own message key; the failure resolver takes no string resource.
         */
        public Optional<VssComponentMessageResolver> backupAdded() {
            return Optional.of(new BasicVssComponentCaptionMessageResolver(
                    strRes,
                    getSelectedWriterClassIds(),
                    "system.state.component.0.backup.added"
            ));
        }

        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(new BasicVssComponentCaptionMessageResolver(
                    strRes,
                    getSelectedWriterClassIds(),
                    "system.state.component.0.backup.succeeded"
            ));
        }

        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(new BasicVssComponentIssueResolver(
                    getSelectedWriterClassIds(),
                    "system.state.component.0.backup.failed"
            ));
        }

        @Override
        public FeatureType getFeatureType() {
            return FeatureType.SYSTEM_STATE;
        }

        /**
         * Analysis is offered when the feature is supported on this host or, even if it is not,
         * when a selection still exists.
         */
        public boolean isSupportedForAnalysis() {
            return featureService.isSupported() || hasSelection();
        }
    }
}
