/*
 * Implements the system state feature around one shared SystemStateModelEditor, built by the
 * factory from the config directory. Include, exclude, remove, clear and forget are applied to
 * that editor, and each then rewrites SystemStateModel.json in the config directory. Model updates
 * feed it writers from the VSS toolkit, either live or from a given tree. Restoring from a backup
 * filters the stored model to its selection, marks error states and returns nothing if no writer
 * remains. Settings events toggle the TertiaryFeature include-all, and reports read either a copy
 * of the live editor or the model saved at the report location.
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
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSystemStateSetting;
import com.jalvelio.vss.model.VssTreeModel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.thymeleaf.context.Context;

@org.springframework.stereotype.Component
class SystemStateFeatureImpl implements SystemStateFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateFeatureImpl.class);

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
    /**
     * This supplies the editor every selection method changes. restoreMetaData calls reset after
     * the file is restored.
     */
    private final EntityCacheProvider<SystemStateModelEditor> modelEditorProvider;
    private final SettingStore settingStore;
    private final DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting;
    /**
     * Used only by append, to read the model stored at a report's config location rather than the
     * live one.
     */
    private final SystemStateEditorFactory reportSystemStateEditorFactory;

    @Autowired
    public SystemStateFeatureImpl(SystemStateVssToolkit vssToolkit,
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
                                  SystemStateEditorFactory reportSystemStateEditorFactory) {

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
        // The supplier calls the factory's create, so the default-include setting is applied
        // whenever the editor is built.
        modelEditorProvider = new EntityCacheProvider<>(() -> systemStateEditorFactory.create(configPath.get()));
        this.settingStore = settingStore;
        this.defaultIncludeSystemStateSetting = defaultIncludeSystemStateSetting;
        this.reportSystemStateEditorFactory = reportSystemStateEditorFactory;
        // Registration lets the @Subscribe method handleSettingsChanged receive
        // SettingsChangedEvent.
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
     * The store argument is ignored; the answer comes from the editor alone.
     */
    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    /**
     * Exposes the current editor state, serialized, as SystemStateModel.json. If serialization
     * fails, this is logged and an empty list is returned, so no model entry is produced.
     */
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(new MetaDataItem(
                    treePathFactory.create("SystemStateModel.json"),
                    getModelBytes()
            ));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", new Object[]{"SystemStateModel.json"}), e);
        }
        return Collections.emptyList();
    }

    /**
     * After the file is restored, reset is called so later access to the editor goes back to the
     * supplier rather than using the editor built before the restore.
     */
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("SystemStateModel.json"));
        modelEditorProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        return modelEditorProvider.get().hasSelection();
    }

    /**
     * True when VSS is unsupported or the editor reports no selection.
     */
    public boolean isEmpty(SettingStore store) {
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
     * This changes the shared editor, so later getModel calls see these writers. It does not write
     * the file.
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
    public SystemStateTransferModel createTransferModel(SystemStateModel model) {
        return modelIO.saveToTransferModel(model);
    }

    @Override
    public SystemStateModelEditor copyModelEditor() {
        // The copy lets callers edit without touching the shared editor.
        return modelEditorProvider.get().copy();
    }

    @Override
    public byte[] getBytes(SystemStateModel model) throws IOException {
        SystemStateTransferModel transferModel = modelIO.saveToTransferModel(model);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    @Override
    public Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return load(
                metaLookup.findModel(backupInfo.getMetaInput()),
                backupInfo.getVssTreeModel());
    }

    /**
     * Steps: load the stored model, keep only what its own selection model selects, then mark
     * error states against the backup tree. For example, if the filtered model keeps writers A and
     * B and the calculator returns none, the result is empty; otherwise the transfer model keeps
     * the stored default-included flag.
     */
    private Optional<SystemStateTransferModel> load(Optional<SystemStateBackupModel> backupInfo, VssTreeModel backupTreeModel) {
        if (backupInfo.isEmpty()) {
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

    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // A present filter id throws IllegalStateException before anything is changed.
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");

        LOGGER.debug("system state include: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);

        modelEditorProvider.get().include(domainPath);
        // The editor is changed before the write, so an IOException here leaves the change in
        // memory but not in the file.
        saveModel();
    }

    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");

        LOGGER.debug("system state exclude: {}", path);
        EntityPath domainPath = pathSupport.parseDomainPath(path);

        modelEditorProvider.get().exclude(domainPath);
        saveModel();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");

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
     * These methods, through rememberItem, always throw UnsupportedOperationException; only
     * node-level operations are handled.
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

    public void forgetNode(TreePath treePath) throws IOException {
        SystemStateModelEditor modelEditor = modelEditorProvider.get();

        LOGGER.debug("system state forget: {}", treePath);

        // the node is forgotten and its selection cleared as well
        EntityPath domainPath = pathSupport.parseDomainPath(treePath);

        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    /**
     * This always throws UnsupportedOperationException.
     */
    public void forgetItem(TreePath treePath) {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    @Override
    public void forget(Set<WriterPath> writerPaths, Set<ComponentPath> componentPaths) throws IOException {
        // With both sets empty, nothing is changed and the file is not rewritten.
        if (writerPaths.isEmpty() && componentPaths.isEmpty()) {
            return;
        }

        SystemStateModelEditor modelEditor = modelEditorProvider.get();
        // see comment in 'forgetNode'
        for (ComponentPath componentPath : componentPaths) {
            // Components are handled before writers, each forgotten and then cleared.
            modelEditor.forget(componentPath);
            modelEditor.clear(componentPath);
        }
        for (WriterPath writerPath : writerPaths) {
            modelEditor.forget(writerPath);
            modelEditor.clear(writerPath);
        }
        // One write covers the whole batch.
        saveModel();
    }

    @Override
    public void reset() {
        try {
            // Clearing at the selection root's writer path clears the selection from the top. A
            // failed write is only logged at debug level, and the in-memory change stays.
            modelEditorProvider.get().clear(new WriterPath(pathSupport.getSelectionRoot()));
            saveModel();
        } catch (IOException e) {
            LOGGER.debug("could not reset system-state feature", e);
        }
    }

    /**
     * This overwrites the file the factory reads, so a later rebuild of the editor sees this
     * state.
     */
    private void saveModel() throws IOException {
        byte[] bytes = getModelBytes();
        Path modelPath = configPath.resolve("SystemStateModel.json");
        fileService.write(modelPath, bytes);
    }

    /**
     * JsonProcessingException is an IOException, which is why callers can handle both reading and
     * writing failures with one catch.
     */
    private byte[] getModelBytes() throws JsonProcessingException {
        SystemStateModel model = modelEditorProvider.get().build();
        SystemStateTransferModel transferModel = modelIO.saveToTransferModel(model);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
     * This runs on every settings event, whichever setting changed, and only changes the editor in
     * memory; the file is written at the next save.
     */
    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        SystemStateModelEditor systemStateModelEditor = modelEditorProvider.get();

        if (defaultIncludeSystemStateSetting.getValue(settingStore)) {
            systemStateModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            systemStateModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }

    @Override
    public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {
        statusText.set(StatusLevel.INFO, strRes.format(
                "ui.selection.report.preparing.info",
                new Object[]{strRes.getString("ui.selection.report.sys.state")}
        ));

        // If the report location has no SystemStateModel.json, the report gets no systemStateModel
        // variable.
        Optional<SystemStateModelEditor> optionalSystemStateModelEditor = reportSystemStateEditorFactory.createIfPresent(configLocation);
        if (optionalSystemStateModelEditor.isEmpty()) {
            return;
        }

        // LIVE reports build from a copy of the shared editor, so building leaves it untouched.
        // Other report types use the model loaded from configLocation.
        SystemStateModelProvider systemStateModelProvider = new SystemStateModelProvider(
                reportType == ReportType.LIVE ? modelEditorProvider.get().copy().build() : optionalSystemStateModelEditor.get().build(),
                strRes,
                fsrEnabled,
                metaLookup,
                settingStore);

        context.setVariable("systemStateModel", systemStateModelProvider.getSystemStateReportModel());
    }
}
