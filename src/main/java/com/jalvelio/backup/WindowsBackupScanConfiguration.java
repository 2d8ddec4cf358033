/*
 * Builds the backup selection for a Windows scan by combining the user's file selection with the
 * Volume Shadow Copy Service (VSS) writer model, and answers the backup calculators' questions
 * about VSS components. The live writer model is fetched from a VssClient on first use and cached
 * in a field. configureVssFeatures and checksOnBackup need that cache to be filled first.
 * getSelectionSpec may run only once: it builds and checks the local file selection, maps the VSS
 * selection into file editors, then adds selections from the enabled services and custom features.
 * It also creates the converter that getPerComponentFileSelectionModels needs afterwards.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.calculator.CommonBackupCalculator;
import com.jalvelio.backup.calculator.WindowsBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheck;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.tracking.FeatureSelections;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.stage.manager.BackupStageManagerScanConfiguration;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssServiceFeatureMapping;
import com.jalvelio.vsstypes.GeneralVssException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the VSS-specific collaborators and implements several calculator and stage-manager
 * configuration interfaces. The logger, file redirect tracking, editor functions and mount-point
 * factories go to the superclass.
 */
public class WindowsBackupScanConfiguration extends GeneralBackupCalculatorScanConfiguration
    implements ScanConfiguration,
    CommonBackupCalculator.ScanConfiguration,
    BackupCalculatorFunctions.ScanConfiguration,
    BackupStageManagerScanConfiguration,
    WindowsBackupCalculator.ScanConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsBackupScanConfiguration.class);
  private final BackupScanConfigurationSupport support;
  private final VssComponentCheckFactory vssComponentCheckFactory;
  private final Iterable<FileSelectionEditorService> enabledFileSelectionServices;
  private final VssComponentMessageResolver vssComponentAddedMessageResolver;
  private final VssComponentMessageResolver vssComponentSuccessMessageResolver;
  private final VssComponentIssueResolver vssComponentFailedIssueResolver;
  private final VssComponentsCompletedHandler vssComponentsCompletedHandler;
  /**
   * Supplied by the caller and changed in place by getMetaDataItems, which also returns it.
   */
  private final Set<MetaDataItem> metaDataItemSet;
  private final BackupVssServiceConfigurator features;
  private final VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory;
  private final VssBackupSpec vssBackupSpecification;
  private final StringResource stringResource;
  private final List<VssBackupService> allVssServices;
  /**
   * Starts empty and is replaced by each configureVssFeatures call, which also receives the
   * current source.
   */
  private MetaDataItemsSource metaDataItemsSource;
  /**
   * Stays null until getSelectionSpec runs, so a non-null value means the selection spec has
   * already been built.
   */
  private VssSelectionToFileSelection vssSelectionToFileSelection;
  /**
   * Computed on the first request, then reused.
   */
  private List<VssWriterComponentId> explicitlyIncludedComponents;
  /**
   * Null until the first getLiveWriterModel call. Both precondition checks in this class test this
   * field.
   */
  private VssTreeModel liveModel;

  public WindowsBackupScanConfiguration(
      UUID accountId,
      BackupScanConfigurationSupport support,
      FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
      SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
      SelectionModelEditorFunction mandatoryPatchingFunction,
      Iterable<FileSelectionEditorService> enabledFileSelectionServices,
      VssComponentMessageResolver vssComponentAddedMessageResolver,
      VssComponentMessageResolver vssComponentSuccessMessageResolver,
      VssComponentIssueResolver vssComponentFailedIssueResolver,
      VssComponentsCompletedHandler vssComponentsCompletedHandler,
      Set<MetaDataItem> metaDataItemsSet,
      BackupVssServiceConfigurator features,
      VssBackupSpec vssBackupSpecification,
      VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory,
      VssComponentCheckFactory vssComponentCheckFactory,
      MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointEstimation,
      MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointCalculation,
      StringResource stringResource,
      BackupStageManagerFactory stageManagerServiceFactory,
      FileRedirectTracker fileRedirectTracker,
      FeatureStatsAccumulatorService featureStatsAccumulatorService,
      List<VssBackupService> allVssServices,
      SelectionModelCheck selectionModelCheckService
  ) {
    super(
        LOGGER,
        stringResource,
        fileRedirectTracker,
        stageManagerServiceFactory,
        fileSelectionModelEditorFunction,
        overrideLastModifiedSelectionFunction,
        mandatoryPatchingFunction,
        accountId,
        networkConnectionManagerFactoryForMountPointEstimation,
        networkConnectionManagerFactoryForMountPointCalculation,
        featureStatsAccumulatorService,
        selectionModelCheckService);
    this.support = support;
    this.enabledFileSelectionServices = enabledFileSelectionServices;
    this.vssComponentAddedMessageResolver = vssComponentAddedMessageResolver;
    this.stringResource = stringResource;
    this.vssBackupSpecification = vssBackupSpecification;
    this.vssComponentSuccessMessageResolver = vssComponentSuccessMessageResolver;
    this.vssComponentFailedIssueResolver = vssComponentFailedIssueResolver;
    this.vssComponentsCompletedHandler = vssComponentsCompletedHandler;
    this.metaDataItemSet = metaDataItemsSet;
    this.features = features;
    this.vssFeatureInclusionCheckListFactory = vssFeatureInclusionCheckListFactory;
    this.vssComponentCheckFactory = vssComponentCheckFactory;
    this.allVssServices = allVssServices;
    // The empty source gives getMetaDataItems nothing to merge until configureVssFeatures is
    // called. It also gives configure a previous source to work from.
    this.metaDataItemsSource = MetaDataItemsSource.empty();
  }

  @Override
  public VssClientFactory getVssClientFactory() {
    return support.getVssClientFactory();
  }

  public Set<UUID> getSelectedWriterClassIds() {
    return support.getSelectedWriterClassIds();
  }

  @Override
  public VssTreeModel getLiveWriterModel(VssClient vssClient) {
    // Only the first call queries a client. Later calls return the cached model and ignore the
    // client passed in, so every method here works on one snapshot of the writers.
    if (liveModel == null) {
      liveModel = vssClient.getWriterModel();
    }
    return liveModel;
  }

  @Override
  public void configureVssFeatures(Optional<BackupInfo> lastBackup) throws IOException {
    // Throws IllegalStateException unless getLiveWriterModel, getSelectionSpec or
    // getExplicitlyIncludedComponents has already filled the cache.
    Preconditions.checkState(liveModel != null, "live model must have been initialized");
    // The last backup's meta input is passed only when a last backup exists. Otherwise configure
    // gets an empty Optional. The returned source replaces the current one.
    metaDataItemsSource = features.configure(liveModel,
        lastBackup.map(BackupInfo::getMetaInput),
        metaDataItemsSource);
  }


  @Override
  public SelectionSpec getSelectionSpec(VssClient vssClient,
      Iterable<Volume> volumes,
      IssueHandler issueHandler,
      CancellationToken cancellationToken
  ) {
    // The converter field is set further down by configureFileSelectionModelWithVssSelection, so a
    // second call fails here with IllegalStateException.
    Preconditions.checkState(vssSelectionToFileSelection == null, "selection spec may only be created once");

    // The local files editor is built and checked before any VSS mapping is added, so the checks
    // see only the user's own file selection.
    BasicLayeredSelectionModelEditor filesSelectionModelEditor = loadBackupSelection(volumes);
    BasicSelectionModel fileSelectionModel = filesSelectionModelEditor.build();
    checkSelectionModel(fileSelectionModel, issueHandler);
    FeatureSelections featureSelections = new FeatureSelections();
    // The local files backup selection is added first
    featureSelections.add(new FeatureFileSelections(FeatureType.LOCAL_FILES, filesSelectionModelEditor));

    VssTreeModel liveModel = getLiveWriterModel(vssClient);
    // Skipped when the file model has no inclusion roots.
    selectionModelVssCheck(liveModel, fileSelectionModel, issueHandler);

    // The override editor must exist before the VSS mapping runs, because the mapping writes into
    // both this editor and the files editor.
    BasicLayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor = applyLastModifiedOverrideToSelectionModelEditor();

    // Passes the files editor rather than the built fileSelectionModel, so the VSS-derived rules
    // land in the editor that is later handed to getFinalSelectionSpec.
    configureFileSelectionModelWithVssSelection(liveModel, filesSelectionModelEditor, overrideLastModifiedSelectionModelEditor);

    // Gathers the extra editors from the enabled services and the custom features. They are passed
    // together to the final spec.
    List<BasicLayeredSelectionModelEditor> selectionModelEditors = Lists.newArrayList();

    applyEnabledFileSelectionServicesToEditors(volumes, liveModel, featureSelections, selectionModelEditors);

    // Each custom selection is registered with the feature selections and also has its editor
    // added to the list, in the same way the enabled services are handled.
    List<FeatureFileSelections> customFeatureFileSelections = getCustomFeatureFileSelections();
    addFeatureSelections(featureSelections.add(customFeatureFileSelections));
    addToSelectionModelEditors(selectionModelEditors, customFeatureFileSelections);

    return getFinalSelectionSpec(
        filesSelectionModelEditor,
        fileSelectionModel,
        overrideLastModifiedSelectionModelEditor,
        selectionModelEditors
    );
  }

  private void applyEnabledFileSelectionServicesToEditors(Iterable<Volume> volumes,
      VssTreeModel liveModel,
      FeatureSelections featureSelections,
      List<BasicLayeredSelectionModelEditor> selectionModelEditors
  ) {

    enabledFileSelectionServices.forEach(
        service -> {
          // Each service builds its selection from the volumes, the live model and the shared
          // redirect tracker. Its editor and feature selection are appended in the iteration order
          // of the services.
          FeatureFileSelections featureFileSelections = service.getFeatureFileSelections(volumes, liveModel, getFileRedirectTracker());
          selectionModelEditors.add(featureFileSelections.getSelectionModelEditor());
          featureSelections.add(featureFileSelections);
        }
    );
  }

  private void selectionModelVssCheck(VssTreeModel liveModel, SelectionModel selectionModel, IssueHandler issueHandler) {
    // Without inclusion roots the file selection includes nothing, so the VSS feature checks are
    // skipped.
    if (!selectionModel.hasInclusionRoots()) {
      return;
    }
    List<VssSelectionModelCheck> checkList = vssFeatureInclusionCheckListFactory.createCheckList();
    if (checkList.isEmpty()) {
      return;
    }

    LOGGER.debug("Running vss feature selection checks");
    // Every check reports through the same issue handler. None of them stops the others from
    // running.
    checkList.forEach(featureCheck -> featureCheck.check(selectionModel, liveModel, issueHandler));
    LOGGER.debug("Completed vss feature selection checks");
  }

  private void configureFileSelectionModelWithVssSelection(VssTreeModel liveModel,
      LayeredSelectionModelEditor editor,
      LayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor
  ) {
    // Creates the converter that getPerComponentFileSelectionModels relies on. Files are mapped
    // with the full-backup-required VSS file spec type.
    vssSelectionToFileSelection = support.createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
    // Flattens every VSS backup service into its feature type and selected writer class IDs,
    // keeping the list order, so the converter can assign components to features.
    List<VssServiceFeatureMapping> allVssServicesRemap = allVssServices.stream().map(service -> new VssServiceFeatureMapping(
        service.getFeatureType(),
        service.getSelectedWriterClassIds()
    )).collect(Collectors.toList());
    vssSelectionToFileSelection.configureWithVssBackupService(
        editor,
        overrideLastModifiedSelectionModelEditor,
        liveModel,
        allVssServicesRemap
    );
  }

  @Override
  public List<VssWriterComponentId> getExplicitlyIncludedComponents(VssClient vssClient) {
    // Computed only once. Calling this method also fills the live model cache when it is still
    // empty.
    if (explicitlyIncludedComponents == null) {
      explicitlyIncludedComponents = support.getExplicitlyIncludedComponents(getLiveWriterModel(vssClient));
    }
    return explicitlyIncludedComponents;
  }

  @Override
  public Iterable<InclusionModel> checksOnBackup(Optional<BackupInfo> lastBackupInfo,
      Iterable<VssWriterComponentId> explicitlyIncludedComponents,
      IssueHandler issueHandler
  ) throws GeneralVssException {
    // The checks compare the previous model with the cached live model, so the cache must already
    // be filled.
    Preconditions.checkState(liveModel != null, "live model must have been initialized");

    // Empty when there was no previous backup, and also when its model could not be loaded.
    Optional<VssTreeModel> oldModel = getModel(lastBackupInfo);
    return support.checksOnBackup(oldModel, liveModel, explicitlyIncludedComponents, issueHandler);
  }

  private Optional<VssTreeModel> getModel(Optional<BackupInfo> lastBackupInfo) {
    return lastBackupInfo.map(lastBackup -> {
      try {
        return lastBackup.getVssTreeModel();
      } catch (IOException ex) {
        LOGGER.warn(stringResource.getString("vss.could.not.load.previous.model"), ex);
        // Returning null from Optional.map gives an empty Optional, so a failed load is treated
        // like having no previous model, after a warning is logged.
        return null;
      }
    });
  }

  @Override
  public Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint) {
    // Valid only after getSelectionSpec has created the converter. Before that it throws
    // IllegalStateException.
    Preconditions.checkState(vssSelectionToFileSelection != null, "vss selection converter must be created");
    return vssSelectionToFileSelection.getPerComponentFileSelectionModels(mountPoint);
  }

  @Override
  public VssComponentMessageResolver getVssComponentAddedMessageResolver() {
    return vssComponentAddedMessageResolver;
  }

  @Override
  public VssComponentMessageResolver getComponentSuccessMessageResolver() {
    return vssComponentSuccessMessageResolver;
  }

  @Override
  public VssComponentIssueResolver getComponentFailedIssueResolver() {
    return vssComponentFailedIssueResolver;
  }

  @Override
  public Iterable<MetaDataItem> getMetaDataItems() {
    // Items from the current source are merged into the set given to the constructor, and that
    // same set is returned. Items placed in the set earlier stay in it, and repeated calls do not
    // add duplicates.
    metaDataItemsSource.getMetaDataItems().forEach(item -> {
      metaDataItemSet.remove(item); // Remove is needed to replace the value if it already exists
      metaDataItemSet.add(item);
    });
    return metaDataItemSet;
  }

  @Override
  public VssComponentsCompletedHandler getComponentsCompletedHandler() {
    return vssComponentsCompletedHandler;
  }

  @Override
  public VssComponentCheckFactory getVssComponentCheckFactory() {
    return vssComponentCheckFactory;
  }

  @Override
  public VssBackupSpec getVssBackupSpecification() {
    return vssBackupSpecification;
  }
}
