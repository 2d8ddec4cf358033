/*
 * Windows implementation of the Exchange feature. It keeps the user's Exchange selection in a
 * cached ExchangeModelEditor and persists it as ExchangeModel.json in the config directory. Each
 * node edit parses a tree path into an Exchange domain path, applies it to the cached editor, then
 * rewrites the whole file; metadata export and restore move the same JSON bytes. Backup loading
 * reads a stored model through the meta lookup and runs the error state calculator against that
 * backup's VSS tree. The constructor registers the service on the event bus, so settings changes
 * apply the default-include setting through includeAll or removeAll.
 */
package com.jalvelio.service.exchange;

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
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.model.ExchangePath;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.Authority;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeExchangeSetting;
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
@Conditional(WindowsCondition.class)
public class ExchangeFeatureService implements ExchangeFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            ExchangeFeatureService.class);

    private final ExchangePathSupport pathSupport;

    private final ExchangeVssToolkit vssToolkit;

    /**
     * Full path of ExchangeModel.json under the config directory; every saveModel call overwrites
     * this file.
     */
    private final Path modelPath;

    private final FileService fileService;

    private final ObjectMapper objectMapper;

    private final ExchangeModelIO modelIO;

    private final ExchangeMetaLookup metaLookup;

    private final ExchangeErrorStateCalculator errorStateCalculator;

    private final MetaDataUtils metaDataUtils;

    private final TreePathFactory treePathFactory;

    private final StringResource strRes;

    /**
     * Feeds the editor supplier and is also used by append to read a report's own config location.
     */
    private final ExchangeModelEditorFactory exchangeModelEditorFactory;

    /**
     * Cached editor holding the live selection; every selection read or edit in this class goes
     * through get().
     */
    private final EntityCacheProvider<ExchangeModelEditor> modelEditorProvider;

    private final DefaultIncludeExchangeSetting defaultIncludeExchangeSetting;

    private final SettingStore settingStore;

    @Autowired
    public ExchangeFeatureService(ExchangePathSupport pathSupport,
                                  ExchangeVssToolkit vssToolkit,
                                  ConfigPath configPath,
                                  FileService fileService,
                                  ObjectMapper objectMapper,
                                  ExchangeModelIO modelIO,
                                  ExchangeMetaLookup metaLookup,
                                  ExchangeErrorStateCalculator errorStateCalculator,
                                  MetaDataUtils metaDataUtils,
                                  TreePathFactory treePathFactory,
                                  StringResource strRes,
                                  ExchangeModelEditorFactory exchangeModelEditorFactory,
                                  DefaultIncludeExchangeSetting defaultIncludeExchangeSetting,
                                  SettingStore settingStore,
                                  EventBus eventBus) {

        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        // Only resolves the path; nothing is read here.
        modelPath = configPath.resolve("ExchangeModel.json");
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.modelIO = modelIO;
        this.metaLookup = metaLookup;
        this.errorStateCalculator = errorStateCalculator;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.exchangeModelEditorFactory = exchangeModelEditorFactory;
        // The supplier builds the editor from the config directory through the factory.
        // restoreMetaData resets the provider after the file is replaced.
        modelEditorProvider = new EntityCacheProvider<>(
                () -> exchangeModelEditorFactory.createEditor(
                        configPath.get())
        );
        this.defaultIncludeExchangeSetting = defaultIncludeExchangeSetting;
        this.settingStore = settingStore;
        // Subscribes handleSettingsChanged, which Guava calls for each posted
        // SettingsChangedEvent.
        eventBus.register(this);
    }

    @Override
    public int getId() {
        return FeatureType.EXCHANGE.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.EXCHANGE.getName();
    }

    @Override
    public boolean isSupported() {
        return vssToolkit.isSupported();
    }


    /**
     * The argument is ignored; enablement depends only on the current selection.
     */
    public boolean isEnabled(SettingStore settingStore) {
        return isEnabled();
    }

    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        // One item holding the serialized current model under the tree path ExchangeModel.json.
        try {
            return Collections.singletonList(new MetaDataItem(
                    treePathFactory.create(
                            "ExchangeModel.json"),
                    getModelBytes()
            ));
        } catch (IOException e) {
            // getModelBytes only throws JsonProcessingException, a subclass of IOException. The
            // error is logged and an empty list is returned, so export continues without the
            // Exchange model.
            LOGGER.error(strRes.format("json.failed.read.0",
                    "ExchangeModel.json"), e);
        }
        return Collections.emptyList();
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Writes the restored bytes found under ExchangeModel.json through MetaDataUtils, then
        // resets the cached editor so later reads do not use the editor built before the restore.
        metaDataUtils.restoreMeta(metaData,
                treePathFactory.create("ExchangeModel.json"));
        modelEditorProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        // True when the cached editor has any selection; support is not checked here.
        return modelEditorProvider.get().hasSelection();
    }

    public boolean isEmpty(SettingStore settingStore) {
        // Empty unless both supported and enabled; a supported host with no selection gives true.
        return !(isSupported() && isEnabled());
    }

    @Override
    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    @Override
    public ExchangeTransferModel getTransferModel() {
        // Refreshes the editor's server list from the toolkit before saving, so the transfer model
        // lists the servers present now. Default-included is passed as false.
        updateModel();
        return modelIO.save(getModel(), false);
    }

    @Override
    public ExchangeModelEditor copyModelEditor() {
        return modelEditorProvider.get().copy();
    }

    /**
     * Package-private refresh that asks the toolkit for servers without a VSS tree model.
     */
    void updateModel() {
        modelEditorProvider.get().update(vssToolkit.getServers());
    }

    @Override
    public void updateModel(VssTreeModel vssTreeModel) {
        // Same refresh, but the servers are derived from the given VSS tree model.
        modelEditorProvider.get().update(vssToolkit.getServers(vssTreeModel));
    }

    public ExchangeModel getModel() {
        return modelEditorProvider.get().build();
    }

    public void includeNode(TreePath path, OptionalLong filterId)
            throws IOException {
        // Filter ids are not supported: a present value throws IllegalStateException before any
        // change is made.
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("exchange inclusion: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        // The editor changes before the save. If the write throws IOException, the in-memory
        // selection keeps the change but the file does not.
        modelEditorProvider.get().include(domainPath);
        saveModel();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId)
            throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("exchange removal: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().remove(domainPath);
        saveModel();
    }

    public void excludeNode(TreePath path, OptionalLong filterId)
            throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        LOGGER.debug("exchange exclude: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().exclude(domainPath);
        saveModel();
    }

    /**
     * Unlike include, remove and exclude, clearing takes no filter id.
     */
    @Override
    public void clearNode(TreePath path) throws IOException {
        LOGGER.debug("exchange clear: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().clear(domainPath);
        saveModel();
    }

    public void clear() {
        // Whole-selection clear and item-level edits all throw; Exchange selections are edited per
        // node.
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

    public void forgetNode(TreePath path) throws IOException {
        ExchangeModelEditor modelEditor = modelEditorProvider.get();
        LOGGER.debug("exchange forget: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        // Forget, then clear, on the same domain path, followed by one save; forget(Set) repeats
        // this pair for each database.
        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    @Override
    public void forget(Set<ExchangeMailboxDatabasePath> databases)
            throws IOException {
        // An empty set returns before touching the editor, so no file write happens.
        if (databases.isEmpty()) {
            return;
        }
        ExchangeModelEditor modelEditor = modelEditorProvider.get();
        for (ExchangeMailboxDatabasePath domainPath : databases) {
            // The guard skips building the display path when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("exchange forget: {}",
                        domainPath.toDisplayPath());
            }
            modelEditor.forget(domainPath);
            modelEditor.clear(domainPath);
        }
        // One save after all databases, so the file is rewritten once per call, not once per
        // database.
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
    public byte[] getBytes(ExchangeModel exchangeModel) throws IOException {
        // Serializes the given model with default-included false; nothing is written to disk.
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel,
                false);

        return objectMapper.writeValueAsBytes(transferModel);
    }

    private void saveModel() throws IOException {
        // Rewrites the whole model file from the editor's current state.
        byte[] bytes = getModelBytes();
        fileService.write(modelPath, bytes);
    }

    private byte[] getModelBytes() throws JsonProcessingException {
        // Builds the model from the cached editor on each call, so the bytes match the latest
        // edit.
        ExchangeModel exchangeModel = modelEditorProvider.get().build();
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel,
                false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
     * Turns an optional stored backup model into a transfer model, keeping that backup's
     * default-included flag.
     */
    private Optional<ExchangeTransferModel> load(
            Optional<ExchangeBackupModel> backupInfo,
            VssTreeModel backupTreeModel) {

        // A missing stored model and a calculation that leaves no servers both give empty, so
        // callers cannot tell the two apart.
        if (backupInfo.isEmpty()) {
            return Optional.empty();
        }
        ExchangeBackupModel model = backupInfo.get();
        ExchangeModel inputModel = modelIO.load(model);
        // The stored model and the backup's VSS tree go to the error state calculator, and its
        // output is what gets returned.
        ExchangeModel outputModel = errorStateCalculator.calculate(inputModel,
                backupTreeModel);

        if (outputModel.getServers().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(
                modelIO.save(outputModel, model.isDefaultIncluded()));
    }

    public Optional<ExchangeTransferModel> loadFromBackup(BackupInfo backupInfo)
            throws IOException {
        // The model is found from the backup's meta input and checked against that same backup's
        // VSS tree model.
        return load(metaLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    public ExchangeTransferModel createTransferModel(ExchangeModel model) {
        // Uses a fresh ExchangeModelIO instead of the injected one, with default-included false.
        return new ExchangeModelIO().save(model, false);
    }

    public List<UUID> getWriterClassIds() {
        return vssToolkit.getWriterClassIds();
    }

    @Override
    public void append(Context context, Path configLocation,
                       StatusText statusText, boolean fsrEnabled,
                       SettingStore settingStore, ReportType reportType) {

        // The status line is set before the model is read, so it shows even when the method
        // returns early.
        statusText.set(StatusLevel.INFO,
                strRes.format("ui.selection.report.preparing.info",
                        strRes.getString("ui.selection.report.exchange")));
        // Reads the saved model from the report's config location, which may differ from this
        // service's own config path.
        ExchangeModelProvider exchangeModelProvider =
                new ExchangeModelProviderImpl(exchangeModelEditorFactory,
                        configLocation);
        Optional<ExchangeModel> exchangeModelOptional =
                exchangeModelProvider.getExchangeModel();

        // With no saved model, no exchangeSelections variable is set, even for a live report.
        if (exchangeModelOptional.isEmpty()) {
            return;
        }

        // live reports use the current in-memory selection instead of the saved model
        ExchangeReportModelProvider exchangeReportModelProvider =
                new ExchangeReportModelProvider(pathSupport,
                        reportType == ReportType.LIVE
                                ? modelEditorProvider.get().copy().build()
                                : exchangeModelOptional.get(),
                        strRes, fsrEnabled, metaLookup, settingStore);

        // The consolidated model goes onto the Thymeleaf context under exchangeSelections.
        ExchangeReportModelConsolidator exchangeReportModel =
                exchangeReportModelProvider.createExchangeReportModel();

        context.setVariable("exchangeSelections", exchangeReportModel);
    }

    /**
     * Runs on every settings change, whichever setting changed. Synchronized, so two events are
     * applied one at a time.
     */
    @Subscribe
    private synchronized void handleSettingsChanged(
            SettingsChangedEvent ignored) {
        ExchangeModelEditor exchangeModelEditor = modelEditorProvider.get();
        // True includes everything and false removes everything, both under
        // Authority.TertiaryFeature. Only the cached editor changes here; saveModel is not called.
        if (defaultIncludeExchangeSetting.getValue(settingStore)) {
            exchangeModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            exchangeModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }
}
