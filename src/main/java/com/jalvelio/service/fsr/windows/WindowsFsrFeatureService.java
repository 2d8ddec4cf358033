/*
 * Connects the full system recovery (FSR) model to the VSS backup and size machinery. It reports
 * whether FSR is supported and enabled, saves and restores the model as metadata, and builds a
 * snapshot for each backup or size run. The model is read through a model editor that is created
 * lazily and cached, and restoreMetaData discards that cached editor. Each snapshot captures the
 * model when it is created and starts with an empty writer selection, which initialise must fill
 * before any writer class ids are read. File selections combine the BCD and dedup selections, then
 * add volume roots and overriding exclusions.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.bcd.BcdFileSelectionEditorService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrMetaLookup;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.fsr.common.FsrModelEditor;
import com.jalvelio.service.fsr.common.FsrModelEditorFactory;
import com.jalvelio.service.fsr.common.FsrModelIO;
import com.jalvelio.service.generic.AbsentVssFileSelectionCheck;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.collect.ImmutableSet;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to manage FSR.
 */
@Service
public class WindowsFsrFeatureService
        implements FsrFeature, VssService, IdentifiableFeature, MetaDataService {
  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFsrFeatureService.class);
  private final StringResource strRes;
  private final FsrSelections fsrSelections;
  private final GenericVssToolkit vssToolkit;

  private final FsrModelIO modelIO;
  private final FsrMetaLookup metaLookup;
  private final BcdFileSelectionEditorService bcdFileSelectionEditorService;
  private final DedupSelectionEditor dedupSelectionEditorService;
  private final MetaDataUtils metaDataUtils;
  private final TreePathFactory treePathFactory;

  /**
   * Holds one FsrModelEditor, created by the factory on first use and shared by every model read
   * and write until reset discards it.
   */
  private final EntityCacheProvider<FsrModelEditor> modelEditorProvider;
  private final SettingStore settingStore;

  @Autowired
  public WindowsFsrFeatureService(StringResource strRes, FsrSelections fsrSelections,
      GenericVssToolkit vssToolkit, FsrModelIO modelIO, FsrMetaLookup metaLookup,
      BcdFileSelectionEditorService bcdFileSelectionEditorService,
      DedupSelectionEditor dedupSelectionEditorService, MetaDataUtils metaDataUtils,
      TreePathFactory treePathFactory, FsrModelEditorFactory fsrModelEditorFactory,
      SettingStore settingStore, ConfigPath configPath) {
    this.strRes = strRes;
    this.fsrSelections = fsrSelections;
    this.vssToolkit = vssToolkit;
    this.modelIO = modelIO;
    this.metaLookup = metaLookup;
    this.bcdFileSelectionEditorService = bcdFileSelectionEditorService;
    this.dedupSelectionEditorService = dedupSelectionEditorService;
    this.metaDataUtils = metaDataUtils;
    this.treePathFactory = treePathFactory;
    // configPath.get() runs inside the supplier, so the config path is read each time the editor
    // is created or re-created, not once at construction.
    this.modelEditorProvider =
        new EntityCacheProvider<>(() -> fsrModelEditorFactory.create(configPath.get()));
    this.settingStore = settingStore;
  }

  @Override
  public boolean isSupported() {
    return vssToolkit.isSupported();
  }

  @Override
  public boolean isEnabled(SettingStore store) {
    // Enablement comes from the model of the given store, which is read through the cached editor.
    return getModel(store).isEnabled();
  }

  @Override
  public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
    // A serialization failure is logged and gives an empty list, so metadata collection goes on
    // without an FSR entry instead of failing.
    try {
      return Collections.singletonList(modelIO.createMetaDataItem(getModel(settingStore)));
    } catch (IOException e) {
      LOGGER.error(strRes.format("json.failed.read.0", "FsrModel.json"), e);
      return Collections.emptyList();
    }
  }

  @Override
  public void restoreMetaData(Map<TreePath, byte[]> metaData) {
    // The restored bytes go under the "FsrModel.json" tree path. The reset that follows means the
    // next getModel creates a new editor instead of reusing the one cached before the restore.
    metaDataUtils.restoreMeta(metaData, treePathFactory.create("FsrModel.json"));
    modelEditorProvider.reset();
  }

  @Override
  public boolean isEmpty(SettingStore store) {
    // The || short-circuits, so when VSS is unsupported isEnabled is never called and the model is
    // not loaded.
    return !isSupported() || !isEnabled(store);
  }

  @Override
  public FsrModel getModel(SettingStore settingStore) {
    return modelEditorProvider.get().getModel(settingStore);
  }

  @Override
  public void setTransferModel(FsrTransferModel transferModel, Path modelDirPath)
      throws IOException {
    // Only the user model from the transfer model is kept. It is put into the cached editor before
    // it is saved, so if saveApplicationModel throws, the in-memory editor already holds the new
    // user model.
    FsrModel.UserModel userModel = modelIO.load(transferModel).getUserModel();
    modelEditorProvider.get().setUserModel(userModel);
    modelIO.saveApplicationModel(userModel, modelDirPath);
  }

  @Override
  public FsrTransferModel createTransferModel(FsrModel model) {
    return modelIO.save(model);
  }

  @Override
  public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers,
      VssPathResolver vssPathResolver, SettingStore settingStore) {
    // Each call creates a new snapshot bound to the model as it is now. Later setting changes do
    // not affect a snapshot that already exists.
    return new FsrVssBackupServiceSnap(getModel(settingStore));
  }

  @Override
  public VssSizeService snapForSize(List<VssServiceCustomizer> customizers,
      VssPathResolver vssPathResolver, SettingStore settingStore) {
    // Uses the same snapshot type as backup, so size estimates are based on the same selections.
    return new FsrVssBackupServiceSnap(getModel(settingStore));
  }

  @Override
  public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
    // The model is looked up from the backup's own meta input, not from the current settings.
    return metaLookup.findModel(backupInfo.getMetaInput());
  }

  @Override
  public Optional<FsrModel> getFsrModel(Path configLocation) {
    // The result is always present. When no transfer model is found, it falls back to a model
    // whose user model is constructed with false, with an empty second part. A lookup IOException
    // surfaces as a RuntimeException thrown by getTransferModel.
    return Optional.of(
        getTransferModel(configLocation)
            .map(modelIO::load)
            .orElse(new FsrModel(new FsrModel.UserModel(false), Optional.empty())));
  }

  private Optional<FsrTransferModel> getTransferModel(Path configLocation) {
    // The IOException is logged and then rethrown unchecked, because getFsrModel declares no
    // checked exceptions.
    try {
      return metaLookup.findModel(configLocation);
    } catch (IOException ex) {
      LOGGER.error(strRes.getString("selection.report.generation.fsr.error"), ex);
      throw new RuntimeException(strRes.getString("selection.report.generation.fsr.error"), ex);
    }
  }

  private class FsrVssBackupServiceSnap implements VssBackupService, VssSizeService {

    /**
     * Starts empty and is filled only by initialise. getVssWriterEditors returns this same
     * instance, so writer selections depend on initialise having run.
     */
    private final BasicLayeredSelectionModelEditor selectionModelEditor =
        new BasicLayeredSelectionModelEditor();
    private final FsrModel model;

    FsrVssBackupServiceSnap(FsrModel model) {
      this.model = model;
    }

    @Override
    public String getName() {
      return strRes.getString("fsr.page.title");
    }

    @Override
    public boolean hasSelection() {
      // Follows the captured model's enabled flag, not the contents of the selection editor.
      return model.isEnabled();
    }

    @Override
    public Set<UUID> getSelectedWriterClassIds() {
      // Builds the editor's current selection and maps it to writer class ids, so the result is
      // empty until initialise has applied selections. The copy gives callers an immutable set.
      return ImmutableSet.copyOf(
          vssToolkit.getWriterClassIds(selectionModelEditor.build()));
    }

    @Override
    public Set<UUID> getAllWriterClassIds() {
      // Computed exactly like the selected ids, so for this feature the set of all writers equals
      // the selected set.
      return ImmutableSet.copyOf(
          vssToolkit.getWriterClassIds(selectionModelEditor.build()));
    }

    @Override
    public void initialise() {
      // Applies the FSR writer selections against the VSS tree model the toolkit holds at the time
      // of the call.
      fsrSelections.applySelections(selectionModelEditor, vssToolkit.getVssTreeModel());
    }

    @Override
    public void initializeLastBackup(Optional<MetaInput> lastBackupInput) {
      // no initialization required
    }

    @Override
    public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes,
        VssTreeModel vssModel, FileRedirectTracker fileRedirectTracker) {
      // The BCD and dedup services each compute selections for the same volumes, VSS tree and
      // redirect tracker before they are combined.
      FeatureFileSelections bcdSelections = bcdFileSelectionEditorService
          .getFeatureFileSelections(volumes, vssModel, fileRedirectTracker);
      FeatureFileSelections dedupSelections = dedupSelectionEditorService
          .getFeatureFileSelections(volumes, vssModel, fileRedirectTracker);
      BasicLayeredSelectionModelEditor editor = bcdSelections.getSelectionModelEditor();
      // The BCD editor is merged with the dedup editor. Volume root selection is applied to the
      // merged result, and overriding exclusions are applied after it, as the last step.
      BasicLayeredSelectionModelEditor merged =
          editor.merge(dedupSelections.getSelectionModelEditor());
      fsrSelections.applyVolumeRootSelection(merged, volumes);
      fsrSelections.applyOverridingExclusions(merged);
      // The result is tagged with this snapshot's feature type, FSR.
      return new FeatureFileSelections(getFeatureType(), merged);
    }

    @Override
    public boolean fsrChecks() {
      return true;
    }

    @Override
    public boolean backupChecks() {
      return true;
    }

    /**
     * FSR and backup checks are turned on, while restore checks are turned off.
     */
    @Override
    public boolean restoreChecks() {
      return false;
    }

    @Override
    public boolean enableBackupBootableSystemState() {
      return true;
    }

    @Override
    public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
      // The first editor is this snapshot's writer selection. The other two are new empty editors
      // on every call.
      return new VssWriterEditors(
          selectionModelEditor,
          new BasicLayeredSelectionModelEditor(),
          new BasicLayeredSelectionModelEditor()
      );
    }

    @Override
    public void update(VssTreeModel vssTreeModel) {
      // no implementation required
    }

    @Override
    public void backupComponentsCompleted(long backupDateInSeconds,
        Map<TreePath, VssComponentCompleted> components) {
      // no implementation required
    }

    @Override
    public MetaDataItemsSource getMetaItems() {
      // Serialization is deferred until the metadata source is read, and it uses the model
      // captured when the snapshot was created.
      return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
    }

    private MetaDataItem produceOutputModelMetaItem() {
      try {
        return modelIO.createMetaDataItem(model);
      } catch (IOException e) {
        // An IOException is rethrown as an unchecked IllegalStateException, which aborts the
        // metadata read instead of leaving out the item.
        throw new IllegalStateException("could not convert full system recovery model to bytes", e);
      }
    }

    @Override
    public VssSelectionModelCheck getVssSelectionModelCheck() {
      // Selection model checks and component checks are no-ops for FSR.
      return new AbsentVssFileSelectionCheck();
    }

    @Override
    public VssComponentCheckFactory getVssComponentCheckFactory() {
      return VssComponentCheckFactory.empty();
    }

    @Override
    public Optional<VssOfflineEntityDetector> offlineForBackup() {
      // No offline entity detection and no backup message or issue resolvers are provided.
      return Optional.empty();
    }

    @Override
    public Optional<VssComponentMessageResolver> backupAdded() {
      return Optional.empty();
    }

    @Override
    public Optional<VssComponentMessageResolver> backupSuccess() {
      return Optional.empty();
    }

    @Override
    public Optional<VssComponentIssueResolver> backupFailed() {
      return Optional.empty();
    }

    @Override
    public FeatureType getFeatureType() {
      return FeatureType.FSR;
    }

    @Override
    public boolean isSupportedForAnalysis() {
      // Analysis is offered only when the captured model is enabled.
      return hasSelection();
    }
  }

}
