/*
 * Runs a Windows backup on top of VSS by carrying out the Calculator lifecycle. It creates a
 * snapshot client, initializes it and stores each writer's metadata, then starts a backup set for
 * the explicitly included components. For each mount point it builds an accumulator whose failure,
 * summary and feature trackers it keeps, and at shutdown it turns those failures and the component
 * checks into per-component success flags on the set. getSelectionSpec must run before
 * createSnapshotSet, since it fills the component list that call reads. Accumulators must be
 * created before shutdownVolumeSnapshots or saveFeatureSelectionStats, which read their trackers.
 * Volume mount-point work is delegated to a CommonBackupCalculator that shares this object's
 * removed and missing volume sets.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupWriterComponentFailureTracker;
import com.jalvelio.backup.BackupWriterComponentSummaryTracker;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CombinedIndexCustomizer;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureSelectionServiceSummaryTracker;
import com.jalvelio.backup.tracking.ItemConsumerTracker;
import com.jalvelio.backup.tracking.ItemConsumerTrackerCollection;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.Pair;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.SnapshotUtils;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VSS-backed Calculator whose snapshot client is a VssClient and whose snapshot set is a
 * VssBackupSet; it also acts as the BackupCalculatorUtils passed into the common calculator and
 * the stage manager factory.
 */
public class WindowsBackupCalculator
    implements Calculator<BackupProgress, BackupResult, BackupAccumulator,
                             VssBackupSet, VssClient>, BackupCalculatorUtils
{
  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsBackupCalculator.class);
  /**
   * Handed to the common calculator at construction as the same instance; this class only reads
   * it, in getDevicesToAcquireForVolume.
   */
  private final Set<Volume> removedVolumes = Sets.newHashSet();
  /**
   * Shared with the common calculator in the same way as removedVolumes; checked before
   * removedVolumes when choosing devices.
   */
  private final Set<Volume> missingVolumes = Sets.newHashSet();

  private final StringResource strRes;

  private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
  private final Optional<BackupInfo> lastBackupInfo;
  private final TelemetrySession telemetrySession;
  private final SecurityServiceProvider securityServiceProvider;

  private final BackupContext backupContext;
  private final CancellationToken cancellationToken;
  /**
   * Not final because addSnapshotIdToIndexHeader replaces it with a combined customizer when the
   * backup set is persistent, so its value depends on whether createSnapshotSet has run.
   */
  private IndexCustomizer indexCustomizer;
  private final ScanConfiguration configuration;

  private final PreviousBackupMountFactory previousBackupMountFactory;

  private final String snapshotPath;
  private final BaseBackupInfo baseBackupInfo;

  private final StatusText statusText;

  private final CalculatorFunctions calculatorFunctions;
  private final Functions backupCalculatorFunctions;

  private final IssueHandler issueHandler;
  private final StorageSystem storageSystem;
  private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;
  private final ProgressTracker<BackupProgress> progressTracker;
  /**
   * Each list gains one tracker per createMountPointAccumulator call and is never cleared, so it
   * holds trackers for every mount point of the run.
   */
  private final List<BackupWriterComponentFailureTracker> writerComponentFailureTrackers = Lists.newArrayList();
  private final List<BackupWriterComponentSummaryTracker> writerComponentSummaryTrackers = Lists.newArrayList();
  private final List<FeatureSelectionServiceSummaryTracker> featureSelectionServiceSummaryTrackers = Lists.newArrayList();
  /**
   * Keyed by component id across all mount points; put overwrites, so if two mount points report
   * the same component the later model is the one reported at shutdown.
   */
  private final Map<VssWriterComponentId, BasicSelectionModel> writerComponentSelectionModelMap = Maps.newHashMap();
  /**
   * Filled by createComponentCheck; read at shutdown for incomplete checks and emptied of
   * resources in releaseVolumeSnapshots.
   */
  private final Map<VssWriterComponentId, VssComponentCheck> componentCheckMap = Maps.newHashMap();
  private final boolean persistingSnapshot;
  private final BackupSetScriptDecorator<VssBackupSet> backupSetScriptDecorator;
  private final CommonBackupCalculator commonBackupCalculator;
  /**
   * Null until getSelectionSpec runs; the checkState there makes that method usable only once per
   * instance.
   */
  private List<VssWriterComponentId> explicitlyIncludedComponents = null;

  /**
   * Only mountPointOutputFactory, lastBackupInfo and strRes are null-checked; all other arguments
   * are stored as given.
   */
  public WindowsBackupCalculator(final TelemetrySession telemetrySession,
                                 final IssueHandler issueHandler,
                                 final StorageSystem storageSystem,
                                 final ScanConfiguration configuration,
                                 final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                 final MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                 final Optional<BackupInfo> lastBackupInfo,
                                 final SecurityServiceProvider securityServiceProvider,
                                 final BackupContext backupContext,
                                 final CancellationToken cancellationToken,
                                 final StringResource strRes,
                                 IndexCustomizer indexCustomizer,
                                 final PreviousBackupMountFactory previousBackupMountFactory,
                                 final String snapshotPath,
                                 final BaseBackupInfo baseBackupInfo,
                                 final StatusText statusText,
                                 final CalculatorFunctions calculatorFunctions,
                                 final ProgressTracker<BackupProgress> progressTracker,
                                 final Functions backupCalculatorFunctions,
                                 final BackupSetScriptDecorator<VssBackupSet> backupSetScriptDecorator,
                                 final boolean persistingSnapshot)
  {
    this.telemetrySession = telemetrySession;
    this.securityServiceProvider = securityServiceProvider;

    this.mountPointOutputFactory = Preconditions.checkNotNull(mountPointOutputFactory, "mountPointOutputFactory");
    this.lastBackupInfo = Preconditions.checkNotNull(lastBackupInfo, "lastBackupInfo");

    this.backupContext = backupContext;
    this.cancellationToken = cancellationToken;
    this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    this.indexCustomizer = indexCustomizer;
    this.configuration = configuration;
    this.previousBackupMountFactory = previousBackupMountFactory;
    this.snapshotPath = snapshotPath;
    this.baseBackupInfo = baseBackupInfo;

    this.statusText = statusText;
    this.issueHandler = issueHandler;
    this.storageSystem = storageSystem;
    this.volumeChecksFunction = volumeChecksFunction;
    this.progressTracker = progressTracker;
    this.calculatorFunctions = calculatorFunctions;
    this.backupCalculatorFunctions = backupCalculatorFunctions;
    this.backupSetScriptDecorator = backupSetScriptDecorator;
    this.persistingSnapshot = persistingSnapshot;
    // The volume sets are passed by reference, so whatever the common calculator records in them
    // is what getDevicesToAcquireForVolume sees.
    commonBackupCalculator = new CommonBackupCalculator(strRes, storageSystem, lastBackupInfo,
                                                        configuration, backupCalculatorFunctions,
                                                        removedVolumes, missingVolumes, progressTracker);
  }

  /**
   * Adds the factory's checks for this tree model to the map, then returns one check over every
   * entry in it, including checks from earlier calls; an id produced again replaces its earlier
   * check.
   */
  public VssComponentCheck createComponentCheck(final VssTreeModel vssTreeModel)
  {
    componentCheckMap.putAll(configuration.getVssComponentCheckFactory().create(vssTreeModel, issueHandler));
    return VssComponentCheck.fromCollection(componentCheckMap.values());
  }

  @Override
  public SelectionSpec getSelectionSpec(final VssClient snapshotClient,
                                        final Iterable<Volume> volumes,
                                        final CancellationToken cancellationToken)
  {
    // A second call fails with IllegalStateException because the component list is already set.
    Preconditions.checkState(explicitlyIncludedComponents == null, "explicitly included components initialized");
    final SelectionSpec selectionSpec = configuration.getSelectionSpec(snapshotClient, volumes, issueHandler, cancellationToken);
    // Stored so createSnapshotSet can start the backup set for the same components that
    // checksOnBackup is given here.
    explicitlyIncludedComponents = configuration.getExplicitlyIncludedComponents(snapshotClient);
    Iterable<InclusionModel> offlineModels = configuration.checksOnBackup(lastBackupInfo, explicitlyIncludedComponents, issueHandler);
    // The inclusion models produced by the backup checks are attached to the spec as its offline
    // selection model.
    return selectionSpec.offlineSelectionModel(offlineModels);
  }

  @Override
  public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet snapshotSet, Volume volume, TreePath mountPoint)
  {
    return commonBackupCalculator.createMountPointRedirectionFunction(snapshotSet, volume, mountPoint);
  }

  @Override
  public VssClient createSnapshotClient()
  {
    VssClientFactory vssClientFactory = configuration.getVssClientFactory();
    // A persisting client is named from the backup date, so the snapshot can be tied to this
    // backup; otherwise a plain client is created.
    if (persistingSnapshot)
    {
      LOGGER.info(strRes.getString("persist.create.snapshot"));
      return vssClientFactory.createPersistingVssClient(issueHandler, new BackupDate(backupContext.getBackupDateInSeconds()).asString());
    }
    return vssClientFactory.createClient(issueHandler);
  }

  @Override
  public void initializeVolumeSnapshots(VssClient snapshotClient) throws CalculationExecutionException, InterruptedException
  {
    snapshotClient.initializeForBackup(cancellationToken, configuration.getVssBackupSpecification());
    // Returning early on cancellation skips storing writer metadata and configuring VSS features.
    if (cancellationToken.isCancelled())
    {
      return;
    }
    final VssTreeModel liveModel = configuration.getLiveWriterModel(snapshotClient);
    for (VssTreeWriterModel writer : liveModel.getWriters())
    {
      backupCalculatorFunctions.storeWriterMetaData(writer);
    }

    // Wrapped in ScanCalculationSupport.run because configureVssFeatures declares IOException,
    // which this method does not declare.
    ScanCalculationSupport.run(() -> configuration.configureVssFeatures(lastBackupInfo));
  }

  @Override
  public VssBackupSet createSnapshotSet(SnapshotCreationData<VssClient> snapshotCreationData)
  {
    // Reads explicitlyIncludedComponents, so getSelectionSpec must already have run; before that
    // the field is still null.
    final VssBackupSet vbs = snapshotCreationData.getSnapshotClient().startBackupSetWithRetries(explicitlyIncludedComponents,
                                                                             configuration.getVssComponentAddedMessageResolver(),
                                                                             cancellationToken, statusText);
    // Only a persistent set gets its snapshot id written into the index header.
    if (vbs.isPersistent())
    {
      addSnapshotIdToIndexHeader(vbs);
    }
    // Callers receive the set returned by the script decorator, not necessarily vbs itself.
    return backupSetScriptDecorator.addExecutionScripts(vbs);
  }

  private void addSnapshotIdToIndexHeader(VssBackupSet vssBackupSet)
  {
    // The current customizer goes first and the snapshot id customizer second; each call wraps the
    // previous value, so repeated calls nest.
    indexCustomizer = new CombinedIndexCustomizer(ImmutableList.<IndexCustomizer>builder()
                                                              .add(indexCustomizer)
                                                              .add(new SnapshotIdIndexCustomizer(vssBackupSet))
                                                              .build());
  }

  @Override
  public BackupAccumulator createMountPointAccumulator(Volume volume, TreePath mountPoint, final SelectionSpec selectionSpec)
  {
    // Maps are keyed first by feature type and then by component id.
    final Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels =
        configuration.getPerComponentFileSelectionModels(mountPoint);
    final List<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModelsList =
        Lists.newArrayList();
    // Flattening drops the feature type, so a component listed under two feature types yields two
    // pairs.
    perComponentFileSelectionModels.forEach((type, map) -> map.forEach((id, model) ->
        perComponentFileSelectionModelsList.add(Pair.of(id, model))));

    for (Pair<VssWriterComponentId, BasicSelectionModel> perComponentFileSelectionModel : perComponentFileSelectionModelsList)
    {
      // Records each component's model for the completion report in shutdownVolumeSnapshots.
      writerComponentSelectionModelMap.put(perComponentFileSelectionModel.getLeft(), perComponentFileSelectionModel.getRight());
    }

    // The failure tracker feeds the failures set at shutdown; the summary and feature trackers
    // feed the save calls.
    final BackupWriterComponentFailureTracker statusTracker =
        new BackupWriterComponentFailureTracker(perComponentFileSelectionModelsList);
    writerComponentFailureTrackers.add(statusTracker);
    final BackupWriterComponentSummaryTracker summaryTracker = new BackupWriterComponentSummaryTracker(perComponentFileSelectionModelsList);
    writerComponentSummaryTrackers.add(summaryTracker);
    final FeatureSelectionServiceSummaryTracker featureSelectionServiceSummaryTracker =
        new FeatureSelectionServiceSummaryTracker(configuration.getFeatureStatsAccumulatorService().getFeatureSelections(), perComponentFileSelectionModels);
    featureSelectionServiceSummaryTrackers.add(featureSelectionServiceSummaryTracker);
    // Items consumed by the accumulator go to both the summary tracker and the feature tracker
    // through this collection.
    final ItemConsumerTrackerCollection itemConsumerTrackers = new ItemConsumerTrackerCollection(new ArrayList<>(Arrays.<ItemConsumerTracker>asList(summaryTracker, featureSelectionServiceSummaryTracker)));

    final Consumer<ScanError> scanErrorLogger =
        new ScanErrorLogger(strRes, selectionSpec.getSelectionModel()).andThen(statusTracker::scanError);

    // The boolean is true only when a snapshot path was supplied; each accumulator gets its own
    // hard-link registry.
    return new BackupAccumulator(mountPoint, scanErrorLogger, statusTracker::processError,
                                 itemConsumerTrackers::addItem, snapshotPath != null, new HardLinkReferenceRegistry());
  }

  @Override
  public TreeEntrySystem getVolumeTreeEntrySystem(final Volume volume, final TreePath mount, final Function<TreePath, TreePath> redirectionFunction)
  {
    return SnapshotUtils.getVolumeTreeEntrySystem(storageSystem, volume, mount, redirectionFunction, strRes);
  }

  @Override
  public Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(SelectionSpec selectionSpec, Iterable<Volume> volumes)
  {
    return commonBackupCalculator.findVolumeMountPointRoots(selectionSpec, volumes);
  }

  @Override
  public boolean volumesHaveFatalIssues(SelectionSpec selectionSpec, Iterable<Volume> volumes)
  {
    // A volume set counts as fatal when the issue count is above zero, for example 1 is fatal and
    // 0 is not.
    return calculatorFunctions.volumesHaveFatalIssues(
        selectionSpec, volumes, count -> count > 0L, volumeChecksFunction);
  }

  @Override
  public Set<Device> getDeviceSet(Iterable<Volume> volumes)
  {
    // Passes a one-element collection holding the removed-mount-point device along with the
    // volumes.
    return calculatorFunctions.getDeviceSet(volumes, Collections.singleton(CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE));
  }

  @Override
  public AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> createStageManager(VssBackupSet snapshotSet)
  {
    // Open file handles and the exclusive write check are fetched before the service is created
    // and passed to it.
    OpenFileHandles openHandles = backupCalculatorFunctions.getOpenFileHandles();

    BackupStageManagerFactory stageManagerServiceFactory = configuration.getStageManagerServiceFactory();
    ExclusiveWriteAccessCheck exclusiveWriteAccessCheck = storageSystem.getExclusiveWriteAccessCheck();

    // This calculator is passed in itself; deduplication support and the snapshot supplier are
    // both bound to this snapshot set.
    return stageManagerServiceFactory.createService(this, telemetrySession, previousBackupMountFactory,
                                                    mountPointOutputFactory, lastBackupInfo, securityServiceProvider,
                                                    configuration,
                                                    cancellationToken, baseBackupInfo, backupContext.getBackupDateInSeconds(),
                                                    openHandles, exclusiveWriteAccessCheck, snapshotSet::isVolumeDeduplicationSupported,
                                                    createCurrentBackupVssSnapshotIdSupplier(snapshotSet));
  }

  // Supplies the persistent snapshot of a local mount point when the snapshot set supports its volume.
  private BackupStageManagerFactory.VssMountSnapshotSupplier createCurrentBackupVssSnapshotIdSupplier(VssBackupSet snapshotSet)
  {
    // Yields empty for a disabled or non-persistent set, a network path, a volume the set does not
    // support, or a failed volume lookup.
    return mountPointDescriptor -> {
      TreePath mountPath = mountPointDescriptor.getPath();
      if (snapshotSet.isEnabled() && snapshotSet.isPersistent() && !NetworkPath.isNetworkPath(mountPath))
      {
        // The path is rendered with the platform separator because the set looks volumes up by a
        // full file system path.
        String fullPath = mountPath.getFullPath(File.separator);
        try
        {
          String volumeName = snapshotSet.getVolumeNameForPath(fullPath);
          if (snapshotSet.isVolumeSupported(volumeName))
          {
            return snapshotSet.getForVolume(volumeName);
          }
        }
        catch (IOException ex)
        {
          // An IOException from the volume lookup is logged at info level and swallowed, and the
          // supplier then yields empty.
          LOGGER.info(strRes.format("cbt.warning.not.supported.for.backup.type.0", fullPath), ex);
        }
      }
      return Optional.empty();
    };
  }

  @Override
  public void shutdownVolumeSnapshots(VssClient snapshotClient, VssBackupSet snapshotSet, final CancellationToken cancellationToken)
      throws CalculationExecutionException, InterruptedException
  {
    // Summaries are saved first, before any component is judged.
    backupCalculatorFunctions.saveComponentSummaries(writerComponentSummaryTrackers);
    // A component fails if any mount point's failure tracker reported it or its component check
    // did not complete.
    final Set<VssWriterComponentId> failures = Sets.newHashSet();
    for (BackupWriterComponentFailureTracker statusTracker : writerComponentFailureTrackers)
    {
      failures.addAll(statusTracker.getFailures());
    }

    // completeCheck is called on every check in the map, whether or not the component is in the
    // set's included list.
    failures.addAll(componentCheckMap.entrySet().stream()
                                     .filter(entry -> !entry.getValue().completeCheck())
                                     .map(Map.Entry::getKey)
                                     .collect(Collectors.toList()));
    // ImmutableMap.Builder.build rejects duplicate keys, so each reported component must resolve
    // to a distinct path.
    final ImmutableMap.Builder<TreePath, VssComponentCompleted> completedMap = ImmutableMap.builder();
    final TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
    final ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);
    // Only the set's explicitly included components get a result; failures for any other id are
    // collected but not reported.
    for (VssWriterComponentId componentId : snapshotSet.getExplicitlyIncludedComponents())
    {
      boolean succeeded = !failures.contains(componentId);
      // Only a component with a selection model from some mount point enters the completed map;
      // the rest are still logged and flagged on the set.
      if (writerComponentSelectionModelMap.containsKey(componentId))
      {
        final BasicSelectionModel selectionModel = writerComponentSelectionModelMap.get(componentId);
        final VssComponentCompleted completed = new VssComponentCompleted(succeeded, selectionModel);
        completedMap.put(componentPathSupport.getComponentPath(componentId), completed);
      }
      if (succeeded)
      {
        LOGGER.info(configuration.getComponentSuccessMessageResolver().resolve(componentId).get());
      }
      else
      {
        // A failed component is sent to the issue handler and logged as an error through logIssue.
        logIssue(configuration.getComponentFailedIssueResolver().resolve(componentId).get());
      }
      // The flag is set before the components document is saved below, so the saved document
      // carries these results.
      snapshotSet.setBackupSucceeded(componentId, succeeded);
    }

    configuration.getComponentsCompletedHandler().backupComponentsCompleted(backupContext.getBackupDateInSeconds(), completedMap.build());
    backupCalculatorFunctions.saveBackupComponentsDocument(snapshotSet);

    // done is called last, after the completion handler and the document save.
    snapshotSet.done(cancellationToken);
  }

  @Override
  public void saveFeatureSelectionStats()
  {
    backupCalculatorFunctions.saveFeatureSelectionStats(featureSelectionServiceSummaryTrackers);
  }

  @Override
  public void createPostScanCalculations(final Iterable<Volume> volumes, final int numberOfMountPointCalculations,
                                         final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> pendingCalculations,
                                         final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> pendingEstimations)
      throws CalculationExecutionException, InterruptedException
  {
    commonBackupCalculator.createPostScanCalculations(volumes, numberOfMountPointCalculations, pendingCalculations, pendingEstimations, this);
  }

  @Override
  public Iterable<Device> getDevicesToAcquireForVolume(final Volume volume)
  {
      // A volume in both sets gets the missing device because that check comes first; a volume in
      // neither uses its own devices.
      if (missingVolumes.contains(volume))
      {
          return Collections.singleton(CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE);
      }
      if (removedVolumes.contains(volume))
      {
          return Collections.singleton(CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE);
      }
      return volume.getDevices();
  }

  @Override
  public void releaseVolumeSnapshots(VssClient snapshotClient, VssBackupSet snapshotSet)
  {
    try
    {
      // If one release throws, the remaining checks are not released, but the finally block still
      // closes the client.
      componentCheckMap.values().forEach(VssComponentCheck::release);
    }
    finally
    {
      snapshotClient.close();
    }
  }

  @Override
  public IndexCustomizer getMountPointIndexCustomizer()
  {
    // Returns the combined customizer only after a persistent createSnapshotSet; before that, the
    // one given to the constructor.
    return indexCustomizer;
  }

  @Override
  public BackupContext getBackupContext()
  {
    return backupContext;
  }

  /**
   * Sends the issue to the handler and also logs its text, formatted with the string resources, at
   * error level.
   */
  private void logIssue(Issue issue)
  {
    issueHandler.handle(issue);
    LOGGER.error(issue.format(strRes));
  }

  /**
   * Persistence hooks: storeWriterMetaData runs once per live writer during initialization, and
   * the two save methods run during shutdown.
   */
  interface Functions extends CommonBackupCalculator.Functions
  {
    void storeWriterMetaData(VssTreeWriterModel writerModel) throws CalculationExecutionException, InterruptedException;
    void saveComponentSummaries(Collection<BackupWriterComponentSummaryTracker> summaryTrackers) throws InterruptedException, CalculationExecutionException;
    void saveBackupComponentsDocument(VssBackupSet snapshotSet) throws InterruptedException, CalculationExecutionException;
  }

  /**
   * Supplies the VSS-specific parts of the backup: selection, components, client factory, checks,
   * message resolvers and the completion handler.
   */
  public interface ScanConfiguration extends BackupCalculatorScanConfiguration
  {

    VssComponentCheckFactory getVssComponentCheckFactory();

    SelectionSpec getSelectionSpec(VssClient snapshotClient, Iterable<Volume> volumes, IssueHandler issueHandler, CancellationToken cancellationToken);

    /**
     * Read once, in getSelectionSpec; the result is kept for createSnapshotSet.
     */
    List<VssWriterComponentId> getExplicitlyIncludedComponents(VssClient snapshotClient);

    /**
     * Gets the last backup info and the explicit components, and returns inclusion models used as
     * the offline selection model.
     */
    Iterable<InclusionModel> checksOnBackup(Optional<BackupInfo> lastBackupInfo, Iterable<VssWriterComponentId> explicitlyIncludedComponents, IssueHandler issueHandler);

    VssClientFactory getVssClientFactory();

    VssBackupSpec getVssBackupSpecification();

    VssTreeModel getLiveWriterModel(VssClient snapshotClient);

    void configureVssFeatures(Optional<BackupInfo> lastBackupInfo) throws IOException;

    VssComponentMessageResolver getVssComponentAddedMessageResolver();

    /**
     * Called once per mount point; the returned models decide which components that mount point's
     * trackers follow.
     */
    Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint);

    /**
     * The success message and failure issue resolvers return Optionals that
     * shutdownVolumeSnapshots unwraps with get for each included component.
     */
    VssComponentMessageResolver getComponentSuccessMessageResolver();

    VssComponentIssueResolver getComponentFailedIssueResolver();

    /**
     * Gets the backup date in seconds and the map of component paths to their completion results.
     */
    VssComponentsCompletedHandler getComponentsCompletedHandler();
  }
}
