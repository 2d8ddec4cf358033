/*
 * Keeps the current Hyper-V backup selection in a lazily created, cached model editor and persists
 * it as JSON to HyperVModel.json. Each selection edit parses the incoming TreePath into a Hyper-V
 * path, applies it to the editor and rewrites the whole file. The same JSON is exported as backup
 * metadata, and after a restore the cached editor is reset. Loading from a backup grades the
 * stored model with HyperVErrorStateCalculator against that backup's VSS tree. The result is
 * returned only if a virtual machine is still included. Settings events toggle include-all, and
 * append puts a report model into a Thymeleaf context.
 */
package com.jalvelio.service.hyperv;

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
import com.jalvelio.dto.hyperv.HyperVBackupModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeHyperVSetting;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.thymeleaf.context.Context;

@Service
@Conditional(HyperVCondition.class)
public class HyperVFeatureService implements HyperVFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVFeatureService.class);

    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;
    /**
     * Location of HyperVModel.json under the config directory; saveModel rewrites it after every
     * selection edit.
     */
    private final Path modelPath;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final HyperVModelIO modelIO;
    private final HyperVMetaLookup metaLookup;
    private final HyperVErrorStateCalculator errorStateCalculator;
    private final MetaDataUtils metaDataUtils;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final HyperVModelEditorFactory hyperVModelEditorFactory;
    /**
     * Supplies the shared editor used by most methods here; restoreMetaData resets it after new
     * files are restored.
     */
    private final EntityCacheProvider<HyperVModelEditor> editorModelProvider;
    private final DefaultIncludeHyperVSetting defaultIncludeHyperVSetting;
    private final SettingStore settingStore;

    @Autowired
    HyperVFeatureService(HyperVPathSupport pathSupport,
        HyperVVssToolkit vssToolkit,
        ConfigPath configPath,
        FileService fileService,
        ObjectMapper objectMapper,
        HyperVModelIO modelIO,
        HyperVMetaLookup metaLookup,
        HyperVErrorStateCalculator errorStateCalculator,
        MetaDataUtils metaDataUtils,
        TreePathFactory treePathFactory,
        StringResource strRes,
        HyperVModelEditorFactory hyperVModelEditorFactory,
        DefaultIncludeHyperVSetting defaultIncludeHyperVSetting,
        SettingStore settingStore,
        EventBus eventBus) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        // The file name matches the tree path used by metaData and restoreMetaData, so the
        // exported metadata item and the saved file carry the same name.
        this.modelPath = configPath.resolve("HyperVModel.json");
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.modelIO = modelIO;
        this.metaLookup = metaLookup;
        this.errorStateCalculator = errorStateCalculator;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.hyperVModelEditorFactory = hyperVModelEditorFactory;
        // configPath.get() runs inside the supplier, so it is read when the editor is created, not
        // when this constructor runs.
        this.editorModelProvider = new EntityCacheProvider<>(() -> hyperVModelEditorFactory.create(configPath.get()));
        this.defaultIncludeHyperVSetting = defaultIncludeHyperVSetting;
        this.settingStore = settingStore;
        // Registered last so events reach an instance whose fields are all set;
        // handleSettingsChanged is the subscriber.
        eventBus.register(this);
    }

    @Override
    public int getId() {
        return FeatureType.HYPERV.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.HYPERV.getName();
    }

    @Override
    public boolean isSupported() {
        return vssToolkit.isSupported();
    }

    public boolean isEnabled(SettingStore settingStore) {
        return isEnabled();
    }

    /**
     * Exports the current model as a single item. getModelBytes only throws
     * JsonProcessingException, which is logged here and turned into an empty list, so the caller
     * gets no Hyper-V item instead of an exception.
     */
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(new MetaDataItem(treePathFactory.create("HyperVModel.json"),
                getModelBytes()));
        } catch (IOException ex) {
            LOGGER.error(strRes.format("json.failed.read.0", "HyperVModel.json"), ex);
            return Collections.emptyList();
        }
    }

    /**
     * Restores the file under the same tree path, then resets the editor provider so that get()
     * does not keep serving the editor built before the restore.
     */
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("HyperVModel.json"));
        editorModelProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        return editorModelProvider.get().hasSelection();
    }

    /**
     * True when the feature is unsupported or has no selection; the setting store argument is not
     * consulted.
     */
    public boolean isEmpty(SettingStore settingStore) {
        return !isSupported() || !isEnabled();
    }

    @Override
    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    @Override
    public HyperVModel getModel() {
        return editorModelProvider.get().build();
    }

    /**
     * Updates the shared cached editor with the servers from the given tree, so later getModel()
     * calls also see those servers.
     */
    public HyperVModel getModel(VssTreeModel vssTreeModel) {
        HyperVModelEditor modelEditor = editorModelProvider.get();
        modelEditor.update(vssToolkit.getServers(vssTreeModel));
        return modelEditor.build();
    }

    @Override
    public HyperVTransferModel getTransferModel() {
        // Refreshes servers from the toolkit's current view first, then saves with default-include
        // set to false.
        updateModel();
        return modelIO.save(getModel(), false);
    }

    @Override
    public HyperVModelEditor copyModelEditor() {
        return editorModelProvider.get().copy();
    }

    void updateModel() {
        editorModelProvider.get().update(vssToolkit.getServers());
    }

    @Override
    public void updateModel(VssTreeModel vssTreeModel) {
        editorModelProvider.get().update(vssToolkit.getServers(vssTreeModel));
    }

    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Filter ids are not supported: a present filterId fails Preconditions.checkState with
        // IllegalStateException before anything changes.
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("hyper-v inclusion: {}", path);
        HyperVPath domainPath = pathSupport.parseDomainPath(path);
        editorModelProvider.get().include(domainPath);
        // Each edit rewrites the whole model file, so after every successful call the file on disk
        // matches the editor.
        saveModel();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("hyper-v removal: {}", path);
        HyperVPath domainPath = pathSupport.parseDomainPath(path);
        editorModelProvider.get().remove(domainPath);
        saveModel();
    }

    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("hyper-v exclude: {}", path);
        HyperVPath domainPath = pathSupport.parseDomainPath(path);
        editorModelProvider.get().exclude(domainPath);
        saveModel();
    }

    @Override
    public void clearNode(TreePath path) throws IOException {
        LOGGER.debug("hyper-v clear: {}", path);
        HyperVPath domainPath = pathSupport.parseDomainPath(path);
        editorModelProvider.get().clear(domainPath);
        saveModel();
    }

    public void forgetNode(TreePath path) throws IOException {
        HyperVModelEditor modelEditor = editorModelProvider.get();
        LOGGER.debug("hyper-v forget: {}", path);
        HyperVPath domainPath = pathSupport.parseDomainPath(path);
        // forget runs before clear on the same path; forget(Set) below applies the same pair to
        // each path and saves once at the end.
        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public void includeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    public void excludeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forget(Set<HyperVComponentPath> components) throws IOException {
        // An empty set returns without writing the file.
        if (components.isEmpty()) {
            return;
        }
        HyperVModelEditor modelEditor = editorModelProvider.get();
        for (HyperVComponentPath domainPath: components) {
            // The guard keeps toDisplayPath from being computed when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("hyper-v forget: {}", domainPath.toDisplayPath());
            }
            modelEditor.forget(domainPath);
            modelEditor.clear(domainPath);
        }
        saveModel();
    }

    public void forgetItem(TreePath treePath) {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    public void rememberNode(TreePath treePath) {
        throw new UnsupportedOperationException("remember node unsupported");
    }

    public void rememberItem(TreePath treePath) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public byte[] getBytes(HyperVModel model) throws IOException {
        // Serializes the model passed in rather than the editor's, with default-include false;
        // getModelBytes does the same for the cached model.
        HyperVTransferModel transferModel = modelIO.save(model, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    private void saveModel() throws IOException {
        // Because serializing happens before the write, a JsonProcessingException leaves the
        // existing file untouched.
        byte[] bytes = getModelBytes();
        // Flush changes when client makes model changes
        fileService.write(modelPath, bytes);
    }

    private byte[] getModelBytes() throws JsonProcessingException {
        HyperVModel model = editorModelProvider.get().build();
        HyperVTransferModel transferModel = modelIO.save(model, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
     * Worked cases: no stored model gives an empty result. A model in which no virtual machine
     * ends up as InclusionResult.Yes after grading also gives an empty result. Otherwise the
     * graded model is saved, keeping the backup's own default-include flag.
     */
    private Optional<HyperVTransferModel> load(Optional<HyperVBackupModel> backupInfo, VssTreeModel vssTreeModel) {
        if (backupInfo.isEmpty()) {
            return Optional.empty();
        }
        HyperVBackupModel model = backupInfo.get();
        HyperVModel inputModel = modelIO.load(model);
        HyperVModel outputModel = errorStateCalculator.calculate(inputModel, vssTreeModel);
        if (!hasRestorableServers(outputModel)) {
            // no restorable items at all is treated as an empty selection
            return Optional.empty();
        }
        return Optional.of(modelIO.save(outputModel, model.isDefaultIncluded()));
    }

    /**
     * Only virtual machines count: the first one whose tree path the selection model reports as
     * exactly InclusionResult.Yes returns true, and servers with no virtual machines add nothing.
     */
    private boolean hasRestorableServers(HyperVModel model) {
        for (HyperVServer server: model.getServers()) {
            for (HyperVVirtualMachine vm: server.getVirtualMachines()) {
                if (model.getSelectionModel().isIncluded(new SelectionNode(vm.getPath().getTreePath()))
                    == InclusionResult.Yes) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // The metadata lookup finds the stored model in the backup's meta input, and error states
        // are then calculated against that same backup's VSS tree.
        return load(metaLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    @Override
    public HyperVTransferModel createTransferModel(HyperVModel model) {
        // Uses a freshly constructed HyperVModelIO with default-include false and leaves the
        // cached editor untouched.
        return new HyperVModelIO().save(model, false);
    }

    @Override
    public List<UUID> getWriterClassIds() {
        return vssToolkit.getWriterClassIds();
    }

    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        HyperVModelEditor hyperVModelEditor = this.editorModelProvider.get();
        if (this.defaultIncludeHyperVSetting.getValue(this.settingStore)) {
            hyperVModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            hyperVModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }

    @Override
    public void append(Context context, Path configLocation, StatusText statusText,
        boolean fsrEnabled,
        SettingStore settingStore,
        ReportType reportType) {

        // The status message is set before the editor check, so it appears even when
        // createIfPresent finds nothing and the method returns early.
        statusText.set(StatusLevel.INFO,
            strRes.format("ui.selection.report.preparing.info",
                strRes.getString("ui.selection.report.hyperV")));

        // An empty result leaves the context without a hyperVSelections variable.
        Optional<HyperVModelEditor> modelEditor = hyperVModelEditorFactory.createIfPresent(configLocation);
        if (modelEditor.isEmpty()) {
            return;
        }

        // LIVE reports use a copy of the cached editor's current selection; every other report
        // type uses the model found at configLocation.
        HyperVReportModelProvider reportModelProvider = new HyperVReportModelProvider(
            reportType == ReportType.LIVE
                ? editorModelProvider.get().copy().build()
                : modelEditor.get().build(),
            pathSupport,
            strRes,
            fsrEnabled,
            metaLookup,
            settingStore);

        HyperVReportModelConsolidator hyperVReportModel = reportModelProvider.createHyperVReportModel();

        context.setVariable("hyperVSelections", hyperVReportModel);
    }
}
