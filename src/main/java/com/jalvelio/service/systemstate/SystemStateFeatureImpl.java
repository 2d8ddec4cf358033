/*
 * Exposes the system-state backup feature as a Spring component built around one lazily created,
 * cached SystemStateModelEditor that nearly every method reads or mutates. Node edits turn a
 * TreePath into a domain path, change the cached editor and then persist the whole built model as
 * SystemStateModel.json under the config path through saveModel. restoreMetaData writes stored
 * JSON back and resets the cache so the editor is re-created on next use. EventBus settings events
 * toggle a TertiaryFeature include-all layer on the same editor. Report and insight methods read
 * built models without saving, and item-level and remember operations throw
 * UnsupportedOperationException.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSystemStateSetting;
import com.jalvelio.shared.settings.VssWriterExclusionSetting;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.thymeleaf.context.Context;

@org.springframework.stereotype.Component
class SystemStateFeatureImpl implements SystemStateFeature {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SystemStateFeatureImpl.class);

    private final SystemStateVssToolkit vssToolkit;
    private final SystemStatePathSupport pathSupport;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SystemStateModelIO modelIO;
    private final SystemStateMetaLookup metaLookup;
    private final SystemStateErrorStateCalculator errorStateCalculator;
    private final ConfigPath configPath;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final MetaDataUtils metaDataUtils;
    private final VssWriterExclusionSetting vssWriterExclusionSetting;
    /**
     * Shared state for the whole class: the cached editor that model refreshes, selection edits,
     * serialization, settings handling and live reports all go through; reset() drops it so the
     * supplier runs again.
     */
    private final EntityCacheProvider<SystemStateModelEditor> modelEditorProvider;
    private final SettingStore settingStore;
    private final DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting;
    /**
     * Kept apart from the factory behind the cache; append uses it to read an editor from an
     * arbitrary config location for non-live reports.
     */
    private final SystemStateEditorFactory reportSystemStateEditorFactory;


    @Autowired
    public SystemStateFeatureImpl(
            SystemStateVssToolkit vssToolkit,
            SystemStatePathSupport pathSupport,
            FileService fileService,
            ObjectMapper objectMapper,
            SystemStateModelIO modelIO,
            SystemStateMetaLookup metaLookup,
            SystemStateErrorStateCalculator errorStateCalculator,
            ConfigPath configPath,
            StringResource strRes,
            TreePathFactory treePathFactory,
            MetaDataUtils metaDataUtils,
            SystemStateEditorFactory systemStateEditorFactory,
            SettingStore settingStore,
            DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting,
            EventBus eventBus,
            SystemStateEditorFactory reportSystemStateEditorFactory,
            VssWriterExclusionSetting vssWriterExclusionSetting) {
        this.vssToolkit = vssToolkit;
        this.pathSupport = pathSupport;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.modelIO = modelIO;
        this.metaLookup = metaLookup;
        this.errorStateCalculator = errorStateCalculator;
        this.configPath = configPath;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.metaDataUtils = metaDataUtils;
        this.vssWriterExclusionSetting = vssWriterExclusionSetting;
        // The supplier calls configPath.get() each time it runs, so a re-created editor (after
        // reset) reads the config location current at that moment, not the one at construction.
        this.modelEditorProvider = new EntityCacheProvider<>(
                () -> systemStateEditorFactory.create(configPath.get()));
        this.settingStore = settingStore;
        this.defaultIncludeSystemStateSetting = defaultIncludeSystemStateSetting;
        this.reportSystemStateEditorFactory = reportSystemStateEditorFactory;
        // Registration is what makes the @Subscribe handler below receive SettingsChangedEvent;
        // without it the default-include setting would never reach the editor.
        eventBus.register(this);
    }

    @Override
    public int getId() {
        return FeatureType.SYSTEM_STATE.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.SYSTEM_STATE.getName();
    }

    @Override
    public boolean isSupported() {
        return vssToolkit.isSupported();
    }

    /**
     * The SettingStore argument is ignored; enablement depends only on whether the cached editor
     * holds a selection.
     */
    public boolean isEnabled(final SettingStore settingStore) {
        return isEnabled();
    }

    /**
     * Returns exactly one item holding the serialized current model under the same name saveModel
     * writes; if serialization fails the error is logged and an empty list comes back, so the
     * caller gets no system-state metadata instead of an exception.
     */
    public List<MetaDataItem> metaData(final CancellationToken cancel) {
        try {
            return Collections.singletonList(new MetaDataItem(treePathFactory.create("SystemStateModel.json"), getModelBytes()));
        } catch(IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "SystemStateModel.json"), e);
            return Collections.emptyList();
        }
    }

    public void restoreMetaData(final Map<TreePath, byte[]> metaData) {
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("SystemStateModel.json"));
        // Without the reset the cached editor would keep serving the selection held before the
        // restore.
        modelEditorProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        return modelEditorProvider.get().hasSelection();
    }

    public boolean isEmpty(final SettingStore settingStore) {
        // True when VSS support is missing or nothing is selected; the SettingStore argument plays
        // no part.
        return !isSupported() || !isEnabled();
    }

    @Override
    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    @Override
    public SystemStateModel updateModel() {
        return updateModel(vssToolkit.getWriters());
    }

    @Override
    public SystemStateModel updateModel(VssTreeModel vssTreeModel) {
        return updateModel(vssToolkit.getWriters(vssTreeModel));
    }

    /**
     * Mutates the cached editor in place, so later getModel calls see the refreshed writers, but
     * nothing is written to disk here.
     */
    private SystemStateModel updateModel(List<Writer> writers) {
        SystemStateModelEditor modelEditor = modelEditorProvider.get();
        modelEditor.update(writers);
        return modelEditor.build();
    }

    public SystemStateModel getModel() {
        return modelEditorProvider.get().build();
    }

    @Override
    public SystemStateTransferModel createTransferModel(final SystemStateModel model) {
        return modelIO.saveToTransferModel(model);
    }

    @Override
    public SystemStateModelEditor copyModelEditor() {
        // Hands out a copy so callers can edit freely without touching the cached editor or the
        // saved file.
        return modelEditorProvider.get().copy();
    }

    @Override
    public byte[] getBytes(final SystemStateModel model) throws IOException {
        SystemStateTransferModel transferModel = modelIO.saveToTransferModel(model);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    @Override
    public Optional<SystemStateTransferModel> loadFromBackup(final BackupInfo backupInfo) throws IOException {
        return load(metaLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    /**
     * Returns empty when the backup holds no system-state model. Otherwise it loads the model,
     * keeps only what its own selection model selects, runs the error-state calculation against
     * the backup's VSS tree, and returns empty again if no writers remain. For example, a backup
     * whose saved selection selects nothing typically ends with an empty writer list, and the
     * caller sees the same result as for a backup without a model. The backup's default-included
     * flag is carried into the transfer model.
     */
    private Optional<SystemStateTransferModel> load(final Optional<SystemStateBackupModel> backupInfo, final VssTreeModel backupTreeModel) {
        if(! backupInfo.isPresent()) {
            return Optional.empty();
        }

        SystemStateBackupModel model = backupInfo.get();
        SystemStateModel inputModel = modelIO.load(model);
        SystemStateModel filterModel = inputModel.filterSelected(inputModel.getSelectionModel());
        SystemStateModel outputModel = errorStateCalculator.calculate(filterModel, backupTreeModel);

        if (outputModel.getWriters().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(modelIO.saveToTransferModel(outputModel, model.isDefaultIncluded()));
    }

    public void includeNode(TreePath path, OptionalLong filterId)
            throws IOException {
        // Filter ids are rejected with IllegalStateException before anything is parsed or changed.
        Preconditions.checkState(! filterId.isPresent(), "filters unsupported");
        LOGGER.debug("system state include: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().include(domainPath);
        // The whole model is written after each edit; if the write fails, the in-memory editor
        // keeps the change while the file does not.
        saveModel();
    }

    public void excludeNode(TreePath path, OptionalLong filterId)
            throws IOException {
        Preconditions.checkState(! filterId.isPresent(), "filters unsupported");
        LOGGER.debug("system state exclude: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().exclude(domainPath);
        saveModel();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(! filterId.isPresent(), "filters unsupported");
        LOGGER.debug("system state remove: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().remove(domainPath);
        saveModel();
    }

    @Override
    public void clearNode(TreePath path) throws IOException {
        LOGGER.debug("system state clear: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().clear(domainPath);
        saveModel();
    }

    /**
     * Whole-feature and item-level operations have no system-state meaning here and always throw.
     */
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
        throw new UnsupportedOperationException("remember node unsupported");
    }

    public void rememberItem(TreePath treePath) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    /**
     * Forgetting a node is a forget followed by a clear on the same domain path, the same pair
     * forget(Set, Set) applies per path, then one save.
     */
    public void forgetNode(TreePath treePath) throws IOException {
        SystemStateModelEditor modelEditor = modelEditorProvider.get();
        LOGGER.debug("system state forget: {}", treePath);
        EntityPath domainPath = pathSupport.parseDomainPath(treePath);
        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    public void forgetItem(TreePath treePath) {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    @Override
    public void forget(Set<WriterPath> writerPaths, Set<ComponentPath> componentPaths)
            throws IOException {
        // Nothing to do means no save either, so the file is left untouched.
        if(writerPaths.isEmpty() && componentPaths.isEmpty()) {
            return;
        }

        SystemStateModelEditor modelEditor = modelEditorProvider.get();

        // Component paths are handled before writer paths, and all edits are saved once at the end
        // rather than per path.
        for(ComponentPath componentPath : componentPaths) {
            modelEditor.forget(componentPath);
            modelEditor.clear(componentPath);
        }

        for(WriterPath writerPath : writerPaths) {
            modelEditor.forget(writerPath);
            modelEditor.clear(writerPath);
        }

        saveModel();
    }

    @Override
    public void reset() {
        try {
            // Clearing at the selection root wrapped as a writer path resets the whole selection;
            // an IOException is only logged at debug level, so reset never fails the caller even
            // when the file keeps the old selection.
            modelEditorProvider.get().clear(new WriterPath(pathSupport.getSelectionRoot()));
            saveModel();
        } catch(IOException e) {
            LOGGER.debug("could not reset system-state feature", e);
        }
    }

    /**
     * Serializes a freshly built model, so the file always reflects the editor's state at the
     * moment of the call.
     */
    private void saveModel() throws IOException {
        byte[] bytes = getModelBytes();
        Path modelPath = configPath.resolve("SystemStateModel.json");
        fileService.write(modelPath, bytes);
    }

    private byte[] getModelBytes() throws JsonProcessingException {
        SystemStateModel model = modelEditorProvider.get().build();
        SystemStateTransferModel transferModel = modelIO.saveToTransferModel(model);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
     * Synchronized against concurrent events; it changes only the cached editor and does not call
     * saveModel, so the change stays in memory until another operation saves.
     */
    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        SystemStateModelEditor systemStateModelEditor = modelEditorProvider.get();
        // True adds the include-all on the TertiaryFeature layer; false removes that layer's
        // entries, leaving selections made under other authorities in place.
        if (defaultIncludeSystemStateSetting.getValue(settingStore)) {
            systemStateModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            systemStateModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }

    /**
     * The status text is set before the lookup, so it appears even when no editor exists at
     * configLocation and the method returns without setting the template variable.
     */
    @Override
    public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {
        statusText.set(StatusLevel.INFO, strRes.format("ui.selection.report.preparing.info", strRes.getString("ui.selection.report.sys.state")));
        Optional<SystemStateModelEditor> optionalSystemStateModelEditor = reportSystemStateEditorFactory.createIfPresent(configLocation);
        if (!optionalSystemStateModelEditor.isPresent()) {
            return;
        }

        // LIVE reports show a copy of the cached editor's current model; other report types show
        // the model read from configLocation.
        SystemStateModelProvider systemStateModelProvider = new SystemStateModelProvider(
                reportType == ReportType.LIVE
                        ? modelEditorProvider.get().copy().build()
                        : optionalSystemStateModelEditor.get().build(),
                strRes, fsrEnabled, metaLookup, settingStore);
        context.setVariable("systemStateModel", systemStateModelProvider.getSystemStateReportModel());
    }

    @Override
    public List<DataStoreFeatureRecord> getInsightFeatureInfo(final InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) {
        // Produces one record per explicitly included component of each supported system-state
        // writer instance, with inclusion taken from the current cached model's selection.
        final BasicSelectionModel selectionModel = getModel().getSelectionModel();

        return writerModel.getWriters().stream()
                .flatMap(writer -> writer.getInstances().stream())
                .filter(vssToolkit::isSupportedSystemStateWriter)
                .flatMap(instance -> instance.getExplicitlyIncludedComponentsForBackup()
                        .stream()
                        .map(component -> mapFeatureRecord(component, selectionModel, insightFeatureCounts, instance.getPath())))
                .collect(Collectors.toList());
    }

    /**
     * Size and file count are looked up under the same (SYSTEM_STATE, component) key; each file
     * entry is its parsed path with the file spec appended, joined with the platform separator.
     */
    private DataStoreFeatureRecord mapFeatureRecord(final VssWriterComponentId component, final SelectionModel selectionModel, final InsightFeatureCounts insightFeatureCounts, TreePath instancePath) {
        final DataStoreFeatureRecord.Builder builder = new DataStoreFeatureRecord.Builder();
        builder.feature(FeatureType.SYSTEM_STATE.getName());
        builder.componentId(component.toString());
        builder.included(isIncluded(instancePath, selectionModel));

        final InsightFeatureItem featureItem = new InsightFeatureItem(FeatureType.SYSTEM_STATE, component);
        builder.size(insightFeatureCounts.getSize(featureItem));
        builder.fileCount((insightFeatureCounts.getCount(featureItem)));
        final List<String> files = component.getComponent().getFiles()
                .map(file -> treePathFactory.parse(file.getPath()).append(file.getFileSpec()).getFullPath(File.separator))
                .collect(Collectors.toList());
        builder.files(files);

        return builder.build();
    }

    /**
     * Only InclusionResult.Yes counts as included; every other result yields false.
     */
    private boolean isIncluded(final TreePath path, final SelectionModel selectionModel) {
        // Checks the whole writer instance by its path rather than the single component
        return selectionModel.isIncluded(new SelectionNode(path)) == InclusionResult.Yes;
    }

}
