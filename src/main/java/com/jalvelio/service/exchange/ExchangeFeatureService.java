/*
 * Runs the Exchange feature on Windows hosts only, as the Spring condition requires. Its shared
 * state is one ExchangeModelEditor held in an EntityCacheProvider, whose supplier builds it from
 * the config directory. Each node edit parses a TreePath into an ExchangePath, changes that
 * editor, then writes the built model as JSON to ExchangeModel.json. The same JSON is exported as
 * backup metadata. Restoring it resets the provider. Backup loading goes through
 * ExchangeMetaLookup and the error-state calculator. Reports, insight records and settings-change
 * events all read or change the same editor.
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
import com.jalvelio.exchange.vss.ExchangeMailboxDatabaseFullPath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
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
import com.jalvelio.shared.settings.DefaultIncludeExchangeSetting;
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
@Conditional(WindowsCondition.class)
public class ExchangeFeatureService implements ExchangeFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeFeatureService.class);

    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    /**
     * Target of every saveModel write, and the file whose bytes metaData exports under the same
     * name.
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
    private final ExchangeModelEditorFactory exchangeModelEditorFactory;
    /**
     * The single editor every selection method, report and event handler works on. reset() is
     * called after a metadata restore.
     */
    private final EntityCacheProvider<ExchangeModelEditor> modelEditorProvider;
    private final DefaultIncludeExchangeSetting defaultIncludeExchangeSetting;
    private final SettingStore settingStore;

    @Autowired
    public ExchangeFeatureService(ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit, ConfigPath configPath, FileService fileService,
            ObjectMapper objectMapper, ExchangeModelIO modelIO, ExchangeMetaLookup metaLookup, ExchangeErrorStateCalculator errorStateCalculator,
            MetaDataUtils metaDataUtils, TreePathFactory treePathFactory, StringResource strRes, ExchangeModelEditorFactory exchangeModelEditorFactory,
            DefaultIncludeExchangeSetting defaultIncludeExchangeSetting, SettingStore settingStore, EventBus eventBus) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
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
        // The supplier receives the config directory itself, not modelPath.
        this.modelEditorProvider = new EntityCacheProvider<>(() -> exchangeModelEditorFactory.createEditor(configPath.get()));
        this.defaultIncludeExchangeSetting = defaultIncludeExchangeSetting;
        this.settingStore = settingStore;
        // Registration lets handleSettingsChanged receive SettingsChangedEvent posts from this
        // bus.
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

    @Override
    public boolean isEnabled(SettingStore store) {
        // The store argument is ignored, so "enabled" here means the editor holds a selection, not
        // a setting value.
        return isEnabled();
    }

    /**
     * Exports the current model as a single metadata item. On a serialization failure it logs and
     * returns an empty list, so the backup goes ahead without the Exchange model instead of
     * failing.
     */
    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(new MetaDataItem(treePathFactory.create("ExchangeModel.json"), getModelBytes()));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "ExchangeModel.json"), e);
        }

        return Collections.emptyList();
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // The reset comes after the file restore, so the provider's supplier next runs against the
        // restored configuration.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("ExchangeModel.json"));
        modelEditorProvider.reset();
    }

    @Override
    public boolean isEnabled() {
        return modelEditorProvider.get().hasSelection();
    }

    /**
     * True when either the toolkit is unsupported or nothing is selected. The store is unused.
     */
    public boolean isEmpty(SettingStore store) {
        return !isSupported() || !isEnabled();
    }

    @Override
    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    @Override
    public ExchangeTransferModel getTransferModel() {
        // The refresh must run before the build, so servers that appeared or vanished since the
        // last call are reflected in the transfer model.
        updateModel();
        return modelIO.save(getModel(), false);
    }

    @Override
    public ExchangeModelEditor copyModelEditor() {
        return modelEditorProvider.get().copy();
    }

    /**
     * Package-private refresh that queries live servers through the toolkit.
     */
    void updateModel() {
        modelEditorProvider.get().update(vssToolkit.getServers());
    }

    @Override
    public void updateModel(VssTreeModel vssTreeModel) {
        modelEditorProvider.get().update(vssToolkit.getServers(vssTreeModel));
    }

    /**
     * Builds a new model from the shared editor on each call, so callers get a snapshot of the
     * current selection.
     */
    public ExchangeModel getModel() {
        return modelEditorProvider.get().build();
    }

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Filter ids are rejected with IllegalStateException before the path is parsed or the
        // editor touched.
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange inclusion: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().include(domainPath);
        // Each node edit is written to disk immediately, so the file tracks the editor after every
        // successful call.
        saveModel();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange removal: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().remove(domainPath);
        saveModel();
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("exchange exclude: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().exclude(domainPath);
        saveModel();
    }

    /**
     * Takes no filter argument, so unlike the other node edits there is no filter check.
     */
    @Override
    public void clearNode(TreePath path) throws IOException {
        LOGGER.debug("exchange clear: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditorProvider.get().clear(domainPath);
        saveModel();
    }

    /**
     * Only node-level selection is handled. Whole-model clear and every item-level edit throw.
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void includeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void excludeItem(TreePath path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Forgetting a node also clears its selection state, then saves once, matching what
     * forget(Set) does for each database.
     */
    @Override
    public void forgetNode(TreePath path) throws IOException {
        final ExchangeModelEditor modelEditor = modelEditorProvider.get();
        LOGGER.debug("exchange forget: {}", path);
        ExchangePath domainPath = pathSupport.parseDomainPath(path);
        modelEditor.forget(domainPath);
        modelEditor.clear(domainPath);
        saveModel();
    }

    @Override
    public void forget(Set<ExchangeMailboxDatabasePath> databases) throws IOException {
        // An empty set returns before the editor is fetched or the file rewritten.
        if (databases.isEmpty()) {
            return;
        }

        final ExchangeModelEditor modelEditor = modelEditorProvider.get();

        // All databases are forgotten and cleared first, and the file is written once after the
        // loop rather than once per database.
        for (ExchangeMailboxDatabasePath domainPath: databases) {
            LOGGER.debug("exchange forget: {}", domainPath.toDisplayPath());
            modelEditor.forget(domainPath);
            modelEditor.clear(domainPath);
        }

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
    public byte[] getBytes(ExchangeModel exchangeModel) throws IOException {
        // Same serialization as getModelBytes, but for a model supplied by the caller rather than
        // the shared editor.
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    private void saveModel() throws IOException {
        byte[] bytes = getModelBytes();
        fileService.write(modelPath, bytes);
    }

    /**
     * JsonProcessingException is a subclass of IOException, which lets metaData and saveModel
     * handle it as an IOException.
     */
    private byte[] getModelBytes() throws JsonProcessingException {
        ExchangeModel exchangeModel = modelEditorProvider.get().build();
        ExchangeTransferModel transferModel = modelIO.save(exchangeModel, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    /**
     * Turns a backup's stored model into a transfer model. It returns empty when the backup has no
     * model, or when no servers remain after error-state calculation against the backup's VSS
     * tree. Otherwise the backup's default-include flag is carried into the result.
     */
    private Optional<ExchangeTransferModel> load(Optional<ExchangeBackupModel> backupInfo, final VssTreeModel backupTreeModel) {
        if (!backupInfo.isPresent()) {
            return Optional.empty();
        }

        ExchangeBackupModel model = backupInfo.get();

        ExchangeModel inputModel = modelIO.load(model);

        ExchangeModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);

        if (outputModel.getServers().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(modelIO.save(outputModel, model.isDefaultIncluded()));
    }

    /**
     * An IOException from reading the backup's metadata propagates to the caller.
     */
    public Optional<ExchangeTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return load(metaLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    public ExchangeTransferModel createTransferModel(ExchangeModel model) {
        // Uses a new ExchangeModelIO rather than the injected one, always with default include
        // false.
        return new ExchangeModelIO().save(model, false);
    }

    public List<UUID> getWriterClassIds() {
        return vssToolkit.getWriterClassIds();
    }

    @Override
    public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {
        statusText.set(StatusLevel.INFO, strRes.format("ui.selection.report.preparing.info", strRes.getString("ui.selection.report.exchange")));

        // The model comes from the given config location, which may differ from this service's own
        // config. If none is found the method returns without setting any report variable, even
        // for a LIVE report.
        ExchangeModelProvider exchangeModelProvider = new ExchangeModelProviderImpl(exchangeModelEditorFactory, configLocation);
        Optional<ExchangeModel> exchangeModelOptional = exchangeModelProvider.getExchangeModel();

        if (!exchangeModelOptional.isPresent()) {
            return;
        }

        // A LIVE report uses a copy of the current in-memory selection. Any other report type uses
        // the model loaded from configLocation.
        ExchangeReportModelProvider exchangeReportModelProvider = new ExchangeReportModelProvider(pathSupport,
                reportType == ReportType.LIVE ? modelEditorProvider.get().copy().build() : exchangeModelOptional.get(),
                strRes, fsrEnabled, metaLookup, settingStore);

        ExchangeReportModelConsolidator exchangeReportModel = exchangeReportModelProvider.createExchangeReportModel();

        // Report templates read the consolidated Exchange selections under this variable name.
        context.setVariable("exchangeSelections", exchangeReportModel);
    }

    /**
     * Re-applies the default-include setting under TertiaryFeature authority: true includes
     * everything, false removes everything at that authority. It changes only the in-memory
     * editor, so no file write happens here. Being synchronized, concurrent event deliveries to
     * this handler apply one at a time.
     */
    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent ignored) {
        ExchangeModelEditor exchangeModelEditor = modelEditorProvider.get();
        if (defaultIncludeExchangeSetting.getValue(settingStore)) {
            exchangeModelEditor.includeAll(Authority.TertiaryFeature);
        } else {
            exchangeModelEditor.removeAll(Authority.TertiaryFeature);
        }
    }

    @Override
    public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) {
        // Backups without the Exchange writer yield no records.
        Optional<VssTreeWriterModel> writer = writerModel.findWriterById(ExchangeVssToolkit.WRITER_CLASS_ID);

        if (!writer.isPresent()) {
            return Collections.emptyList();
        }

        VssTreeWriterModel sqlModel = writer.get();
        // Inclusion is judged against the current editor's built model, not the backup's own
        // selection.
        BasicSelectionModel selectionModel = getModel().getSelectionModel();

        // Only components explicitly included for backup in each writer instance are considered.
        // Components that do not resolve to a mailbox database are dropped through the empty
        // Optional.
        return sqlModel.getInstances().stream().flatMap(i -> i.getExplicitlyIncludedComponentsForBackup().stream())
                .map(c -> mapFeatureRecord(c, selectionModel, insightFeatureCounts))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<DataStoreFeatureRecord> mapFeatureRecord(VssWriterComponentId component, SelectionModel selectionModel, InsightFeatureCounts insightFeatureCounts) {
        // Maps the VSS component to a mailbox database path. An empty result means the component
        // is not a mailbox database and yields no record.
        Optional<ExchangeMailboxDatabaseFullPath> mailboxDatabaseFullPath = pathSupport.getMailboxDatabaseFullPath(component.getComponent());

        if (!mailboxDatabaseFullPath.isPresent()) {
            return Optional.empty();
        }

        ExchangeMailboxDatabasePath databasePath = mailboxDatabaseFullPath.get().getDatabasePath();
        String databaseName = databasePath.getName();
        String serverName = databasePath.getServerPath().getName();

        DataStoreFeatureRecord.Builder builder = new DataStoreFeatureRecord.Builder();
        builder.feature(FeatureType.EXCHANGE.getName());
        builder.componentId(component.toString());
        // Included is true only when the selection model answers Yes for the database's selection
        // path.
        builder.included(isIncluded(databasePath.toSelectionPath(), selectionModel));

        // Size and file count are looked up by the pair of feature type and component, so counts
        // gathered under another feature do not mix in.
        final InsightFeatureItem featureItem = new InsightFeatureItem(FeatureType.EXCHANGE, component);
        builder.size(insightFeatureCounts.getSize(featureItem));
        builder.fileCount(insightFeatureCounts.getCount(featureItem));

        builder.server(serverName);
        builder.database(databaseName);

        // Each file's path is parsed into a TreePath, its file spec appended as a last segment,
        // and the whole joined with the platform separator. For example, segments D: and Mailbox
        // with spec db1.edb give D:\Mailbox\db1.edb on Windows.
        List<String> files = component.getComponent().getFiles().map(f -> treePathFactory.parse(f.getPath())
                .append(f.getFileSpec()).getFullPath(File.separator)).collect(Collectors.toList());

        builder.files(files);

        return Optional.of(builder.build());
    }

    private boolean isIncluded(TreePath selectionPath, SelectionModel selectionModel) {
        // Any answer other than InclusionResult.Yes counts as not included.
        return selectionModel.isIncluded(new SelectionNode(selectionPath)) == InclusionResult.Yes;
    }
}
