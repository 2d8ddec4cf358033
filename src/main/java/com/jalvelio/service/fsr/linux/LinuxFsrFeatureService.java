/*
 * Exposes the Linux FSR feature: it reports support, manages the FSR model, adds selection rules
 * and contributes dump metadata. Support is decided once from the injected prerequisites and
 * cached. The model is read and changed through a cached editor built from the config path, and
 * restoreMetaData resets that cache after restoring the saved model file. When the feature is
 * enabled in the current setting store, selection gets a single configurator that includes the
 * root and then runs every exclusion rule on every volume. A dump first reports fstab mount
 * warnings, if the setting allows, and then adds the Linux metadata items to the caller's set.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrMetaLookup;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.fsr.common.FsrModelEditor;
import com.jalvelio.service.fsr.common.FsrModelEditorFactory;
import com.jalvelio.service.fsr.common.FsrModelIO;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LinuxFsbWarnOnMountMisconfiguration;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.talrotro.meta.MetaDataUtils;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LinuxFsrFeatureService implements FsrFeature, IdentifiableFeature, DumpService, SystemSelectionModelConfiguratorFactory, MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxFsrFeatureService.class);
    /**
     * Setting object read per store in dump, deciding whether fstab mount warnings are reported.
     */
    private final LinuxFsbWarnOnMountMisconfiguration linuxFsbWarnOnMisconfiguration = new LinuxFsbWarnOnMountMisconfiguration();

    private final EntityCacheProvider<FsrModelEditor> modelEditorProvider;
    private final FsrModelIO modelIO;
    private final StringResource strRes;
    private final FsrMetaLookup metaLookup;
    private final MetaDataUtils metaDataUtils;
    private final TreePathFactory treePathFactory;
    private final SettingStoreProvider settingStoreProvider;
    private final LinuxFsbDumpMetaDataSupplier linuxFsbDumpMetaDataSupplier;
    private final LinuxFsbSelectionExclusionRule.Factory selectionExclusionRulesFactory;

    /**
     * Memoized by Guava, so prerequisites are checked only on the first isSupported call and the
     * result is reused afterward; allMatch stops at the first failure, so for [A passes, B fails,
     * C] only A and B run and C is never logged, and an empty list gives true.
     */
    private final Supplier<Boolean> fsbSupported;

    @Autowired
    LinuxFsrFeatureService(StringResource strRes,
                           FsrModelEditorFactory fsrModelEditorFactory,
                           FsrModelIO modelIO,
                           ConfigPath configPath,
                           FsrMetaLookup metaLookup,
                           MetaDataUtils metaDataUtils,
                           TreePathFactory treePathFactory,
                           SettingStoreProvider settingStoreProvider,
                           LinuxFsbDumpMetaDataSupplier linuxFsbDumpMetaDataSupplier,
                           List<LinuxFsbSupportPrerequisite> fsbPrerequisites,
                           LinuxFsbSelectionExclusionRule.Factory selectionExclusionRulesFactory) {

        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
        this.settingStoreProvider = settingStoreProvider;
        this.linuxFsbDumpMetaDataSupplier = linuxFsbDumpMetaDataSupplier;
        this.selectionExclusionRulesFactory = selectionExclusionRulesFactory;

        // getModel and setTransferModel go through this provider's editor, which the lambda builds
        // from the config path.
        modelEditorProvider = new EntityCacheProvider<>(() -> fsrModelEditorFactory.create(configPath.get()));
        this.modelIO = modelIO;

        fsbSupported = Suppliers.memoize(() -> fsbPrerequisites.stream().allMatch(this::checkPrerequisite));
    }

    /**
     * Turns any exception from a prerequisite into false, logging its message at info level as the
     * reason support is missing.
     */
    private boolean checkPrerequisite(LinuxFsbSupportPrerequisite prerequisite) {
        try {
            prerequisite.check();
            return true;
        } catch (Exception e) {
            LOGGER.info(strRes.format("fsb.unsupported.reason.0", e.getMessage()));
            return false;
        }
    }

    @Override
    public boolean isSupported() {

        return fsbSupported.get();
    }

    @Override
    public FsrModel getModel(SettingStore settingStore) {
        return modelEditorProvider.get().getModel(settingStore);
    }

    /**
     * The loaded user model is pushed into the cached editor before it is saved to modelDirPath,
     * so if saving throws, the editor already holds the new model.
     */
    @Override
    public void setTransferModel(FsrTransferModel transferModel, Path modelDirPath) throws IOException {
        FsrModel.UserModel userModel = modelIO.load(transferModel).getUserModel();
        modelEditorProvider.get().setUserModel(userModel);
        modelIO.saveApplicationModel(userModel, modelDirPath);
    }

    @Override
    public FsrTransferModel createTransferModel(FsrModel model) {
        return modelIO.save(model);
    }

    @Override
    public Optional<FsrModel> getFsrModel(Path configLocation) {
        // Always returns a present Optional: when no model is found at the location, a default is
        // built with UserModel(false) and an empty second part.
        return Optional.of(getTransferModel(configLocation).map(modelIO::load).orElse(new FsrModel(new FsrModel.UserModel(false), Optional.empty())));
    }

    private Optional<FsrTransferModel> getTransferModel(Path configLocation) {
        // An IOException from the lookup is logged and rethrown unchecked, so callers of
        // getFsrModel see a RuntimeException instead of the default model.
        try {
            return metaLookup.findModel(configLocation);
        } catch (IOException ex) {
            LOGGER.error(strRes.getString("selection.report.generation.fsr.error"), ex);
            throw new RuntimeException(strRes.getString("selection.report.generation.fsr.error"), ex);
        }
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return getModel(store).isEnabled();
    }

    @Override
    public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return metaLookup.findModel(backupInfo.getMetaInput());
    }

    /**
     * True only when supported and enabled in the provider's current setting store.
     */
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        return isSupported() && isEnabled(getSettingStore());
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> systemModelOptional) {

        // Enablement is read from the provider's store when this is called; the volume list is
        // kept by the configurator and only used when it runs.
        return isEnabled(getSettingStore())
                ? Collections.singletonList(getFsrExclusionConfigurator(volumes))
                : Collections.emptyList();
    }

    private SettingStore getSettingStore() {return settingStoreProvider.getSettingStore();}

    private SelectionModelConfigurator getFsrExclusionConfigurator(Iterable<Volume> volumes) {

        // The root is included at TertiaryFeature authority before any exclusion rule runs on the
        // editor.
        return (editor, issueHandler) -> {
            includeRoot(editor);

            applyFsrExclusions(volumes, editor, issueHandler);
        };
    }

    private void applyFsrExclusions(Iterable<Volume> volumes, LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        // Rules are created afresh for each run and applied volume by volume, so with volumes v1,
        // v2 and rules r1, r2 the calls go r1(v1), r2(v1), r1(v2), r2(v2).
        List<LinuxFsbSelectionExclusionRule> rules = selectionExclusionRulesFactory.createRules();

        for (Volume volume : volumes) {
            rules.forEach(rule -> rule.applyTo(volume, editor, issueHandler));
        }
    }

    private void includeRoot(LayeredSelectionModelEditor editor) {
        editor.getLayerEditor(Authority.TertiaryFeature).includeNode(treePathFactory.parse("/"));
    }

    /**
     * True when either support is missing or the feature is disabled in the given store.
     */
    public boolean isEmpty(SettingStore store) {
        return !isSupported() || !isEnabled(store);
    }

    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem,
                     CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler issueHandler,
                     Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate,
                     Optional<BackupInfo> lastBackupInfo, Map<String, String> paramsMap,
                     FileRedirectTracker fileRedirectTracker) {

        // fstab is re-read on every dump; when the warning setting is off, each found issue is
        // dropped without logging or reporting.
        LinuxFsbMountRequirement.detectIssues(strRes).forEach(issue -> {
            if (linuxFsbWarnOnMisconfiguration.getValue(store)) {
                LOGGER.warn(issue.format(strRes));
                issueHandler.handle(issue);
            }
        });

        // Metadata is appended to the caller-supplied set rather than returned; the returned dump
        // only overrides status.
        List<MetaDataItem> items = linuxFsbDumpMetaDataSupplier.getFsbDumpMetaData(cancellationToken);
        metaDataItemSet.addAll(items);

        return new NoImplDump() {
            // Delegates to the outer status so both report the same message.
            public String status(StringResource strRes) {
                return LinuxFsrFeatureService.this.status(strRes);
            }
        };
    }

    public String status(StringResource strRes) {
        return strRes.getString("fsb.linux.gathering.system.meta.data");
    }

    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            // Serializes the model of the provider's current setting store as the one item; an
            // IOException gives an empty list after logging.
            return Collections.singletonList(modelIO.createMetaDataItem(getModel(getSettingStore())));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "FsrModel.json"), e);
            return Collections.emptyList();
        }
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Restores the FsrModel.json entry first and only then resets the cached editor provider.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("FsrModel.json"));
        modelEditorProvider.reset();
    }
}
