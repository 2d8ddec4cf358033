/*
 * Keeps the Hyper-V selection in a lazily created model editor. Each include, exclude, remove,
 * clear or forget is applied to that editor, and the whole model is then written as JSON to
 * HyperVModel.json under the config path. Server lists come from the VSS toolkit and are merged
 * into the editor on demand, so getModel reflects only the last update while getTransferModel
 * refreshes first. The editor cache is the shared state: restoreMetaData resets it so the next
 * access rebuilds it from the restored file, and settings events change its default inclusion. The
 * same model feeds metadata export, backup-time restore checks, HTML report variables and insight
 * records.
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
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeHyperVSetting;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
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
import java.util.UUID;
import java.util.stream.Collectors;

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
        // Every mutating call overwrites this file with the full model, not a delta.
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
        // The editor is created from the config directory on the first get() and kept until
        // reset(), so all methods below share one instance.
        this.editorModelProvider = new EntityCacheProvider<>(() -> hyperVModelEditorFactory.create(configPath.get()));
        this.defaultIncludeHyperVSetting = defaultIncludeHyperVSetting;
        this.settingStore = settingStore;

        // Registration makes handleSettingsChanged receive SettingsChangedEvent posts on this bus
        // for the life of the bean.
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

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return isEnabled();
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        // JsonProcessingException from serialization is an IOException, so a model that cannot be
        // written is logged and yields an empty list rather than failing the metadata run.
        try {
            return Collections.singletonList(
                    new MetaDataItem(treePathFactory.create("HyperVModel.json"), getModelBytes()));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "HyperVModel.json"), e);
            return Collections.emptyList();
        }
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaInput) {
        metaDataUtils.restoreMeta(metaInput, treePathFactory.create("HyperVModel.json"));
        // Drops the cached editor so the next access reloads from the restored file instead of
        // keeping the pre-restore selection.
        editorModelProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        // Enabled means something is selected, so a supported host with no selection counts as
        // disabled.
        return editorModelProvider.get().hasSelection();
    }

    @Override
    public boolean isEmpty(SettingStore settingStore) {
        // Either condition makes the feature empty; the setting store argument is not consulted.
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
     * Merges servers read from the given VSS tree into the cached editor before building, so the
     * update stays in memory for later calls but is not written to disk.
     */
    public HyperVModel getModel(VssTreeModel vssTreeModel) {
        HyperVModelEditor modelEditor = editorModelProvider.get();
        modelEditor.update(vssToolkit.getServers(vssTreeModel));
        return modelEditor.build();
    }

    @Override
    public HyperVTransferModel getTransferModel() {
        // Refreshes from the live VSS servers first, so the transfer model includes machines that
        // appeared since the last update; false is passed as the default-include flag.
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

    public void includeNode(TreePath treePath, OptionalLong filterId) throws IOException {
        // Filtered selections are rejected with IllegalStateException before any change, so the
        // model file is left untouched.
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("hyper-v inclusion: {}", treePath);
        // Parsing happens before the edit, so if it throws, neither the editor nor the file
        // changes.
        HyperVPath path = pathSupport.parseDomainPath(treePath);
        editorModelProvider.get().include(path);
        // Persisting after every edit keeps the file in step with the editor; no batching is done.
        saveModel();
    }

    @Override
    public void removeNode(TreePath treePath, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("hyper-v removal: {}", treePath);
        HyperVPath path = pathSupport.parseDomainPath(treePath);
        editorModelProvider.get().remove(path);
        saveModel();
    }

    public void excludeNode(TreePath treePath, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("hyper-v exclude: {}", treePath);
        HyperVPath path = pathSupport.parseDomainPath(treePath);
        editorModelProvider.get().exclude(path);
        saveModel();
    }

    @Override
    public void clearNode(TreePath treePath) throws IOException {
        LOGGER.debug("hyper-v clear: {}", treePath);
        HyperVPath path = pathSupport.parseDomainPath(treePath);
        editorModelProvider.get().clear(path);
        saveModel();
    }

    public void forgetNode(TreePath treePath) throws IOException {
        HyperVModelEditor modelEditor = editorModelProvider.get();
        LOGGER.debug("hyper-v forget: {}", treePath);
        HyperVPath path = pathSupport.parseDomainPath(treePath);
        // Forgets the node and then clears its selection state, both on the same editor, before a
        // single save.
        modelEditor.forget(path);
        modelEditor.clear(path);
        saveModel();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void includeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void excludeItem(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forget(Set<HyperVComponentPath> components) throws IOException {
        // An empty set returns before the editor is touched, so no file write happens.
        if (components.isEmpty()) {
            return;
        }
        HyperVModelEditor modelEditor = editorModelProvider.get();
        for (HyperVComponentPath path : components) {
            LOGGER.debug("hyper-v forget: {}", path.toDisplayPath());
            modelEditor.forget(path);
            modelEditor.clear(path);
        }
        // One save after the loop, so any number of components costs a single file write.
        saveModel();
    }

    @Override
    public void forgetItem(TreePath treePath) {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    @Override
    public void rememberNode(TreePath treePath) {
        throw new UnsupportedOperationException("remember node unsupported");
    }

    @Override
    public void rememberItem(TreePath treePath) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public byte[] getBytes(HyperVModel model) throws IOException {
        // Same serialization as getModelBytes, but for a caller-supplied model rather than the
        // cached editor's.
        HyperVTransferModel writerRecord = modelIO.save(model, false);
        return objectMapper.writeValueAsBytes(writerRecord);
    }

    private void saveModel() throws IOException {
        byte[] bytes = getModelBytes();
        fileService.write(modelPath, bytes);
    }

    /**
     * Builds a fresh model from the cached editor on each call, so the bytes match the editor at
     * the moment of the call.
     */
    private byte[] getModelBytes() throws JsonProcessingException {
        HyperVModel model = editorModelProvider.get().build();
        HyperVTransferModel writerRecord = modelIO.save(model, false);
        return objectMapper.writeValueAsBytes(writerRecord);
    }

    /**
     * Turns an optional backup model into a restorable transfer model. The stored model is loaded,
     * its error states are recomputed against the backup's VSS tree, and the result is kept only
     * if at least one virtual machine is still included. The backup's own default-include flag is
     * carried into the output, unlike the other save calls here, which pass false.
     */
    private Optional<HyperVTransferModel> load(Optional<HyperVBackupModel> backupModelOptional,
                                               VssTreeModel vssTreeModel) {
        if (!backupModelOptional.isPresent()) {
            return Optional.empty();
        }
        HyperVBackupModel backupModel = backupModelOptional.get();
        HyperVModel inputModel = modelIO.load(backupModel);
        HyperVModel outputModel = errorStateCalculator.calculate(inputModel, vssTreeModel);
        if (!hasRestorableServers(outputModel)) {
            return Optional.empty();
        }
        return Optional.of(modelIO.save(outputModel, backupModel.isDefaultIncluded()));
    }

    /**
     * Scans every virtual machine of every server and stops at the first whose selection answer is
     * exactly Yes. Any other InclusionResult does not count, and a model with no servers or
     * machines returns false.
     */
    private boolean hasRestorableServers(HyperVModel model) {
        for (HyperVServer server : model.getServers()) {
            for (HyperVVirtualMachine vm : server.getVirtualMachines()) {
                if (model.getSelectionModel().isIncluded(new SelectionNode(vm.getPath().getTreePath())) ==
                        InclusionResult.Yes) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // Finds the Hyper-V model among the backup's metadata and passes the backup's VSS tree
        // along for the error-state calculation.
        return load(metaLookup.findModel(backupInfo.getMetaInput()),
                backupInfo.getVssTreeModel());
    }

    @Override
    public HyperVTransferModel createTransferModel(HyperVModel model) {
        // Uses a newly constructed HyperVModelIO rather than the injected modelIO field.
        return new HyperVModelIO().save(model, false);
    }

    @Override
    public List<UUID> getWriterClassIds() {
        return vssToolkit.getWriterClassIds();
    }

    /**
     * Synchronized so concurrent settings events do not interleave edits on the shared editor.
     * With the default-include setting on, includeAll is applied at TertiaryFeature authority;
     * otherwise removeAll is applied at that authority. The change is not written to
     * HyperVModel.json here; it reaches the file only when a later edit calls saveModel.
     */
    @SuppressWarnings("unused")
    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        HyperVModelEditor hyperVModelEditor = editorModelProvider.get();
        if (defaultIncludeHyperVSetting.getValue(settingStore)) {
            hyperVModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            hyperVModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }

    @Override
    public void append(Context context, Path configLocation, StatusText statusText, boolean showText,
                            SettingStore settingStore, ReportType reportType) {
        // The status line is set before the presence check, so it shows even when no Hyper-V model
        // exists and nothing is appended.
        statusText.set(StatusLevel.INFO, strRes.format("ui.selection.report.preparing.info",
                                                        strRes.getString("ui.selection.report.hyperV")));

        // When no saved editor exists at the given location the method ends here, even for LIVE
        // reports, which would not use it.
        Optional<HyperVModelEditor> hyperVModelEditorOptional = hyperVModelEditorFactory.createIfPresent(configLocation);
        if (!hyperVModelEditorOptional.isPresent()) {
            return;
        }

        // LIVE reports build from a copy of the cached editor, so building the report cannot
        // change the live selection; other report types use the model found at configLocation.
        HyperVReportModelProvider modelProvider = new HyperVReportModelProvider(reportType == ReportType.LIVE
                                                ? editorModelProvider.get().copy().build()
                                                : hyperVModelEditorOptional.get().build(),
                                                pathSupport,
                                                strRes,
                                                showText,
                                                metaLookup,
                                                settingStore);

        HyperVReportModelConsolidator hyperVReportModel = modelProvider.createHyperVReportModel();
        // Templates read the consolidated selections under the hyperVSelections variable.
        context.setVariable("hyperVSelections", hyperVReportModel);
    }

    @SuppressWarnings("OptionalContainsCollection")
    @Override
    public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel vssTreeModel) {
        // Without the Hyper-V VSS writer in the tree there is nothing to report, so the list is
        // empty.
        Optional<VssTreeWriterModel> hyperVOptional = vssTreeModel.findWriterById(HyperVVssToolkit.WRITER_CLASS_ID);
        if (!hyperVOptional.isPresent()) {
            return Collections.emptyList();
        }

        VssTreeWriterModel hyperVModel = hyperVOptional.get();
        // All components are resolved against this one server path from pathSupport.
        HyperVServerPath serverPath = pathSupport.getServerPath();

        BasicSelectionModel selectionModel = getModel().getSelectionModel();

        // Yields one record per explicitly included component across all writer instances; the
        // selection comes from the cached editor as last updated, not refreshed from VSS.
        return hyperVModel.getInstances().stream()
                .flatMap(i -> i.getExplicitlyIncludedComponentsForBackup().stream())
                .map(c -> mapFeatureRecord(c, selectionModel, insightFeatureCounts, serverPath))
                .collect(Collectors.toList());
    }

    private DataStoreFeatureRecord mapFeatureRecord(VssWriterComponentId componentId,
                                                    SelectionModel selectionModel,
                                                    InsightFeatureCounts insightFeatureCounts,
                                                    HyperVServerPath serverPath) {
        DataStoreFeatureRecord.Builder builder = new DataStoreFeatureRecord.Builder();
        builder.feature(FeatureType.HYPERV.getName());
        builder.componentId(componentId.toString());

        // The component name is used as the virtual machine name under the server path, and that
        // machine's tree path decides the included flag.
        HyperVVirtualMachinePath hyperVVirtualMachinePath = serverPath.resolveVirtualMachinePath(componentId.getName());
        builder.included(isIncluded(hyperVVirtualMachinePath.getTreePath(), selectionModel));

        InsightFeatureItem insightFeatureItem = new InsightFeatureItem(FeatureType.HYPERV, componentId);
        // Size and file count are looked up by feature type plus component id in the precomputed
        // counts.
        builder.size(insightFeatureCounts.getSize(insightFeatureItem));
        builder.fileCount(insightFeatureCounts.getCount(insightFeatureItem));

        // Each file entry becomes a display path: its directory is parsed as a tree path, the file
        // spec is appended, and the parts are joined with the platform separator, which is a
        // backslash on Windows.
        List<String> files = componentId.getComponent().getFiles()
                .map(f -> treePathFactory.parse(f.getPath()).append(f.getFileSpec()).getFullPath(File.separator))
                .collect(Collectors.toList());
        builder.files(files);

        return builder.build();
    }

    private boolean isIncluded(TreePath treePath, SelectionModel selectionModel) {
        // Only an exact Yes counts; any other result reports the component as not included.
        return selectionModel.isIncluded(new SelectionNode(treePath)) == InclusionResult.Yes;
    }

}
