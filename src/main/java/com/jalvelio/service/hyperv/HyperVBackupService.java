/*
 * Connects the Hyper-V feature to VSS runs. Each snapForBackup or snapForSize call builds the
 * current Hyper-V model, picks an offline retention policy from settings, and returns a new Snap
 * that holds that run's state. A Snap needs a set order of calls: initializeLastBackup loads the
 * previous model from backup metadata; update refreshes the feature model from the live VSS tree
 * and builds the domain model; backupComponentsCompleted derives the output model; and the
 * metadata item serialises that output model when it is read. Guard methods throw
 * IllegalStateException when a step repeats or runs before what it depends on.
 */
package com.jalvelio.service.hyperv;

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
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.HyperVOfflineRetentionModeSetting;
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
class HyperVBackupService implements VssService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVBackupService.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final HyperVFeatureService featureService;
    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;
    private final HyperVMetaLookup metaLookup;
    private final HyperVModelIO modelIO;
    private final HyperVOfflineEntityCalculator offlineEntityCalculator;
    private final HyperVOfflineRetentionModeSetting offlineRetentionModeSetting;

    @Autowired
    public HyperVBackupService(
            StringResource strRes, TreePathFactory treePathFactory, HyperVFeatureService featureService,
            HyperVPathSupport pathSupport, HyperVMetaLookup metaLookup, HyperVVssToolkit vssToolkit, HyperVModelIO modelIO,
            HyperVOfflineEntityCalculator offlineEntityCalculator, HyperVOfflineRetentionModeSetting offlineRetentionModeSetting) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.featureService = featureService;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.offlineEntityCalculator = offlineEntityCalculator;
        this.offlineRetentionModeSetting = offlineRetentionModeSetting;
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers,
                                          VssPathResolver vssPathResolver,
                                          SettingStore settingStore) {
        return snap(vssPathResolver, customizers, settingStore);
    }

    /**
     * Backup and size runs share one path. The Snap returned implements both service interfaces,
     * so the two methods differ only in their declared return type.
     */
    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers,
                                      VssPathResolver vssPathResolver,
                                      SettingStore settingStore) {
        return snap(vssPathResolver, customizers, settingStore);
    }

    /**
     * Maps the configured mode to a policy. DEFAULT and RETAIN both return the shared STICKY
     * constant. REMOVE builds a RelaxedHyperVOfflineRetentionPolicy bound to the selection model
     * of this run's input model.
     */
    private HyperVOfflineRetentionPolicy createRetentionPolicy(SettingStore settingStore, HyperVModel inputModel) {
        HyperVOfflineRetentionModeSetting.Mode mode = offlineRetentionModeSetting.getValue(settingStore);
        switch (mode) {
            case DEFAULT:
            case RETAIN:
                return HyperVOfflineRetentionPolicy.STICKY;
            case REMOVE:
                return new RelaxedHyperVOfflineRetentionPolicy(inputModel.getSelectionModel());
            // Reached only if the mode enum has a constant not handled above. It fails loudly
            // instead of falling back to a policy.
            default:
                throw new IllegalStateException("unknown mode: " + mode);
        }
    }

    private Snap snap(VssPathResolver vssPathResolver,
                      List<VssServiceCustomizer> customizers, SettingStore settingStore) {

        // The input model is built here, before any update() refreshes the feature model, so it
        // reflects the model as it stood when the snap began. update() later asks for a second
        // editor to build the domain model.
        HyperVModelEditor modelEditor = featureService.copyModelEditor();
        HyperVModel inputModel = modelEditor.build();
        HyperVOfflineRetentionPolicy retentionPolicy = createRetentionPolicy(settingStore, inputModel);
        return new Snap(
                treePathFactory, pathSupport, vssToolkit, vssPathResolver, metaLookup,
                modelIO, inputModel, modelEditor, customizers, settingStore, retentionPolicy);
    }

    /**
     * Holds one run's state. lastBackupModel, domainModel and outputModel start null, and null
     * means not yet initialised. Each is set at most once. Optional.empty() in lastBackupModel
     * means it was initialised with no previous model, which is different from null.
     */
    private class Snap implements VssBackupService, VssSizeService {

        private final TreePathFactory treePathFactory;
        private final HyperVPathSupport pathSupport;
        private final HyperVVssToolkit vssToolkit;
        private final HyperVMetaLookup metaLookup;
        private final VssPathResolver vssPathResolver;
        private final HyperVModelIO modelIO;
        private final HyperVModel inputModel;
        private final HyperVModelEditor modelEditor;
        private final List<VssServiceCustomizer> customizers;
        private final SettingStore settingStore;
        /**
         * Wraps the chosen policy. Its component set decides which hosts and virtual machines are
         * dropped from the output model and passed to featureService.forget.
         */
        private final HyperVOfflineRetentionPolicyTracker offlineRetentionPolicy;
        private Optional<HyperVModel> lastBackupModel;
        private HyperVModel domainModel;
        private HyperVModel outputModel;

        /**
         * featureService, strRes and offlineEntityCalculator are not copied into Snap. They are
         * read from the enclosing service instance.
         */
        Snap(TreePathFactory treePathFactory,
             HyperVPathSupport pathSupport,
             HyperVVssToolkit vssToolkit,
             VssPathResolver vssPathResolver,
             HyperVMetaLookup metaLookup,
             HyperVModelIO modelIO,
             HyperVModel inputModel,
             HyperVModelEditor modelEditor,
             List<VssServiceCustomizer> customizers,
             SettingStore settingStore,
             HyperVOfflineRetentionPolicy retentionPolicy) {
            this.treePathFactory = treePathFactory;
            this.pathSupport = pathSupport;
            this.vssPathResolver = vssPathResolver;
            this.modelIO = modelIO;
            this.vssToolkit = vssToolkit;
            this.metaLookup = metaLookup;
            this.inputModel = inputModel;
            this.modelEditor = modelEditor;
            this.customizers = customizers;
            this.settingStore = settingStore;
            this.domainModel = null;
            this.outputModel = null;
            this.offlineRetentionPolicy = new HyperVOfflineRetentionPolicyTracker(retentionPolicy);
        }

        @Override
        public String getName() {
            return HyperVBackupService.this.strRes.getString("hyperv.product.name");
        }

        @Override
        public Set<UUID> getSelectedWriterClassIds() {
            // we are filtering for only the writer ids related to this feature
            return ImmutableSet.of(HyperVVssToolkit.WRITER_CLASS_ID);
        }

        @Override
        public Set<UUID> getAllWriterClassIds() {
            // we are reporting all writer ids related to this feature
            return ImmutableSet.of(HyperVVssToolkit.WRITER_CLASS_ID);
        }

        /**
         * Uses the domain model once update() has built it, and otherwise the input model captured
         * at snap time. A selection exists if the model's selection is non-empty or any customizer
         * is non-empty for these settings. With no customizers, allMatch returns true, so only the
         * model decides.
         */
        @Override
        public boolean hasSelection() {
            if (domainModel != null) {
                return !domainModel.isSelectionEmpty() ||
                        !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
            } else {
                return !inputModel.isSelectionEmpty() ||
                        !customizers.stream().allMatch(customizer -> customizer.isEmpty(settingStore));
            }
        }

        /**
         * Each ...Initialized guard fails until its field is set, and each ...NotYetInitialized
         * guard fails once it is. Together they enforce the call order and single assignment.
         */
        private void assertLastBackupModelInitialized() {
            Preconditions.checkState(lastBackupModel != null, "updated hyperv last backup model not yet initialized");
        }

        private void assertLastBackupModelNotYetInitialized() {
            Preconditions.checkState(lastBackupModel == null, "updated hyperv last backup model already initialized");
        }

        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null, "updated hyperv domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null, "updated hyperv domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null, "updated hyperv output model not yet initialized");
        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null, "updated hyperv output model already initialized");
        }

        @Override
        public void initialise() {
            // nothing to initialise
        }

        /**
         * May run only once. With metadata present, the model stays empty when findModel finds
         * nothing, and otherwise it is loaded through modelIO. With no metadata, the model is set
         * to empty so that later guards still pass.
         */
        @Override
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) throws IOException {
            assertLastBackupModelNotYetInitialized();
            if (lastBackupInput.isPresent()) {
                lastBackupModel = metaLookup.findModel(lastBackupInput.get()).map(modelIO::load);
            } else {
                lastBackupModel = Optional.empty();
            }
        }

        @Override
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes,
                                                              VssTreeModel liveModel,
                                                              FileRedirectTracker fileRedirectTracker) {
            // Hyper-V adds no file selections of its own. The editor returned is new and holds
            // nothing.
            return new FeatureFileSelections(FeatureType.HYPERV, new BasicLayeredSelectionModelEditor());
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

        /**
         * Requires the domain model from update(). The converter fills the first two editors from
         * it. The third editor handed to VssWriterEditors stays empty.
         */
        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            assertDomainModelInitialized();
            HyperVSelectionToVssSelection converter = new HyperVSelectionToVssSelection(domainModel);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(vssDomainWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(
                    vssDomainWriterEditor,
                    ignoreLastModifiedEditor,
                    new BasicLayeredSelectionModelEditor());
        }

        @Override
        public VssComponentCheckFactory getVssComponentCheckFactory() {
            return VssComponentCheckFactory.empty();
        }

        /**
         * The feature service's model must be refreshed from the live tree before the new editor
         * is taken, so the domain model includes the live state. Customizers are applied in list
         * order. A second call throws, which keeps the domain model fixed once editors and checks
         * depend on it.
         */
        @Override
        public void update(VssTreeModel vssTreeModel) {

            assertDomainModelNotYetInitialized();

            featureService.updateModel(vssTreeModel);
            domainModel = VssServiceCustomizer.apply(customizers, featureService.copyModelEditor()).build();
        }

        @Override
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {

            // Needs update() and initializeLastBackup() to have run, and may itself run only once.
            assertDomainModelInitialized();
            assertLastBackupModelInitialized();
            assertOutputModelNotYetInitialized();

            // Converted once, so every component updated in this call gets the same timestamp.
            Instant date = Instant.ofEpochSecond(backupDateInSeconds);
            // Servers pass through unchanged. Hosts and virtual machines in the retention
            // tracker's set are dropped. Each remaining one first takes its history from the last
            // backup and then records this run's result.
            outputModel = domainModel.transform(new HyperVEntityTransform() {

                @Override
                public HyperVServer apply(HyperVServer server) {
                    return server;
                }

                @Override
                public Optional<HyperVHostComponent> apply(HyperVHostComponent host) {
                    // Components listed by the retention tracker are left out of the output model.
                    // The same set is passed to featureService.forget once the transform finishes.
                    if (offlineRetentionPolicy.getComponents().contains(host.getPath())) {
                        return Optional.empty();
                    } else {
                        return Optional.of(update(host));
                    }
                }

                private HyperVHostComponent update(HyperVHostComponent host) {
                    TreePath vssPath = host.getVssPath();
                    // History from the last backup is applied first so that this run's result
                    // overwrites it. A component not reported in this run keeps its previous
                    // history.
                    host = updateFromLastBackup(host);
                    // Results are keyed by VSS path, not by model path. Success sets both the last
                    // successful and the last online state. Failure records only the online
                    // attempt, so lastSuccessfulBackup keeps its earlier value.
                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        if (completed.isSucceeded()) {
                            return host
                                    .lastSuccessfulBackup(Optional.of(date))
                                    .lastOnlineBackup(Optional.of(new HyperVHostComponent.OnlineState(date, completed.getSelectionModel())));
                        } else {
                            return host.lastOnlineBackup(Optional.of(new HyperVHostComponent.OnlineState(date, completed.getSelectionModel())));
                        }
                    } else {
                        return host;
                    }
                }

                private HyperVHostComponent updateFromLastBackup(HyperVHostComponent host) {
                    // Empty when no previous model was available. The host then keeps the values
                    // already in the domain model.
                    if (!lastBackupModel.isPresent()) {
                        return host;
                    }
                    // The lookup uses the model path. A host with no match in the last model keeps
                    // its current values.
                    Optional<HyperVHostComponent> lastHost = lastBackupModel.get().findForPath(host.getPath());
                    if (lastHost.isPresent()) {
                        return host
                                .lastSuccessfulBackup(lastHost.get().getLastSuccessfulBackup())
                                .lastOnlineBackup(lastHost.get().getLastOnlineBackup());
                    } else {
                        return host;
                    }
                }

                // Same rules as the host branch, applied to virtual machines.
                @Override
                public Optional<HyperVVirtualMachine> apply(HyperVVirtualMachine vm) {
                    if (offlineRetentionPolicy.getComponents().contains(vm.getPath())) {
                        return Optional.empty();
                    } else {
                        return Optional.of(update(vm));
                    }
                }

                private HyperVVirtualMachine update(HyperVVirtualMachine vm) {
                    TreePath vssPath = vm.getVssPath();
                    vm = updateFromLastBackup(vm);
                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        if (completed.isSucceeded()) {
                            return vm
                                    .lastSuccessfulBackup(Optional.of(date))
                                    .lastOnlineBackup(Optional.of(new HyperVVirtualMachine.OnlineState(date, completed.getSelectionModel())));
                        } else {
                            return vm.lastOnlineBackup(Optional.of(new HyperVVirtualMachine.OnlineState(date, completed.getSelectionModel())));
                        }
                    } else {
                        return vm;
                    }
                }

                private HyperVVirtualMachine updateFromLastBackup(HyperVVirtualMachine vm) {
                    if (!lastBackupModel.isPresent()) {
                        return vm;
                    }
                    Optional<HyperVVirtualMachine> lastVM = lastBackupModel.get().findForPath(vm.getPath());
                    if (lastVM.isPresent()) {
                        return vm
                                .lastSuccessfulBackup(lastVM.get().getLastSuccessfulBackup())
                                .lastOnlineBackup(lastVM.get().getLastOnlineBackup());
                    } else {
                        return vm;
                    }
                }

            });
            // A failure here is logged and not rethrown. The output model is already set, and the
            // method returns normally.
            try {
                featureService.forget(this.offlineRetentionPolicy.getComponents());
            } catch (IOException ex) {
                LOGGER.warn("Could not remove Hyper-V offline components", ex);
            }
        }

        @Override
        public MetaDataItemsSource getMetaItems() {
            // Only the domain model is checked at this point. The output model is checked when the
            // lazy source is produced, so backupComponentsCompleted must run before the metadata
            // is read, or IllegalStateException follows.
            assertDomainModelInitialized();
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        /**
         * Serialises the output model to bytes under the tree path HyperVModel.json. An
         * IOException is rethrown as an unchecked IllegalStateException.
         */
        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = featureService.getBytes(outputModel);
                return new MetaDataItem(treePathFactory.create("HyperVModel.json"), data);
            } catch (IOException ex) {
                throw new IllegalStateException("could not convert hyper-v model to bytes", ex);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            Optional<HyperVModel> modelOptional;
            // The check receives the domain model only when its selection has inclusion roots.
            // With none, it gets an empty Optional.
            if (domainModel.getSelectionModel().hasInclusionRoots()) {
                modelOptional = Optional.of(domainModel);
            } else {
                modelOptional = Optional.empty();
            }
            SelectionModelUnions selectionModelUnions = new SelectionModelUnions(strRes);
            return new HyperVFilesSelectionCheck(
                    modelOptional, vssToolkit, vssPathResolver, treePathFactory, strRes, selectionModelUnions);
        }

        /**
         * Passed to the offline detector as a supplier, so the last-backup model is read when the
         * detector asks for it and must have been initialised by then.
         */
        private Optional<HyperVModel> getLastBackupModel() {
            assertLastBackupModelInitialized();
            return lastBackupModel;
        }

        /**
         * The detector gets the input model captured at snap time, not the domain model. It also
         * shares the retention tracker whose component set backupComponentsCompleted later reads.
         */
        @Override
        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            return Optional.of(new HyperVOfflineEntityDetectorForBackup(
                    strRes, offlineRetentionPolicy, inputModel, offlineEntityCalculator, this::getLastBackupModel));
        }

        /**
         * Each composite pairs a host message key with a virtual machine key.
         * HyperVComponentMessageResolver picks one for each component name.
         */
        @Override
        public Optional<VssComponentMessageResolver> backupAdded() {
            return Optional.of(new HyperVComponentMessageResolver(
                    pathSupport,
                    new BasicVssComponentCaptionMessageResolver(
                            strRes, getSelectedWriterClassIds(),
                            "hyperv.host.component.0.added.for.backup"),
                    new BasicVssComponentCaptionMessageResolver(
                            strRes, getSelectedWriterClassIds(),
                            "hyperv.virtual.machine.0.added.for.backup")));
        }

        @Override
        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(new HyperVComponentMessageResolver(
                    pathSupport,
                    new BasicVssComponentCaptionMessageResolver(
                            strRes, getSelectedWriterClassIds(),
                            "hyperv.host.component.0.backup.succeeded"),
                    new BasicVssComponentCaptionMessageResolver(
                            strRes, getSelectedWriterClassIds(),
                            "hyperv.virtual.machine.0.backup.succeeded")));
        }

        /**
         * Same host and virtual machine split as the message resolvers, but producing issues for
         * failed components.
         */
        @Override
        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(new HyperVComponentIssueResolver(
                    pathSupport,
                    new BasicVssComponentIssueResolver(
                            getSelectedWriterClassIds(),
                            "hyperv.host.component.0.backup.failed"),
                    new BasicVssComponentIssueResolver(
                            getSelectedWriterClassIds(),
                            "hyperv.virtual.machine.0.backup.failed")));
        }

        @Override
        public FeatureType getFeatureType() {
            return FeatureType.HYPERV;
        }

        @Override
        public boolean isSupportedForAnalysis() {
            // True when the feature service reports support or when a selection exists. A
            // selection alone therefore keeps analysis available.
            return HyperVBackupService.this.featureService.isSupported() || hasSelection();
        }
    }
}
