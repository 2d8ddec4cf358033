/*
 * Supplies the platform-specific steps that the Unix snapshot and Windows backup calculators
 * delegate to. Those steps find open file handles, write VSS writer and component metadata into
 * the backup context, and sort volumes into removed, missing or online. At the end they queue one
 * extra mount point that backs up the backup's own meta tree. That meta step builds a pre-scan
 * estimation and a transfer calculation for the same volume, descriptor and accumulator, and
 * places them in the caller's pending maps. Metadata writes all go through one helper that stores
 * a path and byte payload in the shared BackupContext.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.BackupOfflineTreeEntrySystem;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupWriterComponentSummaryTracker;
import com.jalvelio.backup.ComponentAccumulator;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MetaDataIndexCustomizer;
import com.jalvelio.backup.MissingEntriesSupplier;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.MountPointInclusionRootBackupCalculation;
import com.jalvelio.backup.PayloadProducerFactory;
import com.jalvelio.backup.PayloadWriterFactory;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.PreviousIndexIdLookupReaderFactory;
import com.jalvelio.backup.SmokeSignalsAccumulatorFactory;
import com.jalvelio.backup.UploadIndexManagerService;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.estimation.PreviousIndexIdLookupWriterFactory;
import com.jalvelio.backup.meta.ComponentInfo;
import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.backup.payload.LocalRemapService;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.StreamAccumulatorChangeEventVisitor;
import com.jalvelio.backup.tracking.FeatureSelectionServiceSummaryTracker;
import com.jalvelio.backup.tracking.FeatureSelectionTrackingResults;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.GrantedAccess;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.VolumeBuilder;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.jalvelio.vss.SnapshotUtils;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves both the Unix snapshot and the Windows calculator, so every collaborator is
 * injected once and shared by whichever flow calls in.
 */
public class BackupCalculatorFunctions
	implements UnixSnapshotBackupCalculator.Functions, WindowsBackupCalculator.Functions
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupCalculatorFunctions.class);
	
	public static final String FINAL_INDEX_SUFFIX = "";
	/**
	 * Index suffix passed to the output of the transfer calculation, so the index it writes is
	 * kept apart from the one the pre-scan estimation opens.
	 */
	public static final String PRE_INDEX_SUFFIX = ".pre";
	
	private final TelemetrySession telemetrySession;
	private final StringResource strRes;
	private final StorageSystem storageSystem;
	private final PatchOpenFilesMode patchOpenFilesMode;
	private final ObjectMapper objectMapper;
	private final IssueHandler issueHandler;
	private final BackupContext backupContext;
	private final NetworkConnectionManager networkConnectionManagerService;
	private final CancellationToken cancellationToken;
	private final SecurityServiceProvider securityServiceProvider;
	private final PreviousBackupMountFactory previousBackupMountFactory;
	/**
	 * Source of the account id, the network connection manager factories, the extra metadata items
	 * and the feature stats service read during calculations.
	 */
	private final ScanConfiguration configuration;
	/**
	 * Passed straight to each PayloadProducerFactory built for a transfer calculation.
	 */
	private final boolean localCopyEnabled;
	private final BackupLocationFactory backupLocationFactory;
	private final FileService fileService;
	private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
	private final BackupExtraMode backupExtraMode;
	private final HardLinkSupport hardLinkSupport;
	private final BackupEntryScanSettings backupEntryScanSettings;
	/**
	 * May be null; importRedirect treats null as having no import redirection, and
	 * postCalculations passes it unchanged to the meta mount's calculation and tree entry system.
	 */
	private final Function<TreePath, TreePath> importRedirectionFunction;
	private final TreeWalkerFactory treeWalkerFactory;
	private final ExtraDataKeyFilter extraDataKeyFilter;
	
	/**
	 * Settings and services the caller supplies per scan; they are read lazily, each time a
	 * calculation is built or stats are saved.
	 */
	public interface ScanConfiguration
	{
		UUID getAccountId();
		MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointEstimation();
		com.jalvelio.backup.MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointBackup();
		Iterable<MetaDataItem> getMetaDataItems();
		FeatureStatsAccumulatorService getFeatureStatsAccumulatorService();
	}
	
	/**
	 * Only stores the collaborators and checks none of them, so a null one surfaces later, in the
	 * method that first uses it.
	 */
	public BackupCalculatorFunctions(
			final TelemetrySession telemetrySession,
			final StringResource strRes,
			final StorageSystem storageSystem,
			final PatchOpenFilesMode patchOpenFilesMode,
			final ObjectMapper objectMapper,
			final IssueHandler issueHandler,
			final BackupContext backupContext,
			final NetworkConnectionManager networkConnectionManagerService,
			final CancellationToken cancellationToken,
			final SecurityServiceProvider securityServiceProvider,
			final PreviousBackupMountFactory previousBackupMountFactory,
			final ScanConfiguration configuration,
			final boolean localCopyEnabled,
			final BackupLocationFactory backupLocationFactory,
			final FileService fileService,
			final MountPointBackupMountOutputControlFactory mountPointOutputFactory,
			final BackupExtraMode backupExtraMode,
			final HardLinkSupport hardLinkSupport,
			final BackupEntryScanSettings backupEntryScanSettings,
			final Function<TreePath, TreePath> importRedirectionFunction,
			final TreeWalkerFactory treeWalkerFactory,
			final ExtraDataKeyFilter extraDataKeyFilter)
	{
		this.telemetrySession = telemetrySession;
		this.strRes = strRes;
		this.storageSystem = storageSystem;
		this.patchOpenFilesMode = patchOpenFilesMode;
		this.objectMapper = objectMapper;
		this.issueHandler = issueHandler;
		this.backupContext = backupContext;
		this.networkConnectionManagerService = networkConnectionManagerService;
		this.cancellationToken = cancellationToken;
		this.securityServiceProvider = securityServiceProvider;
		this.previousBackupMountFactory = previousBackupMountFactory;
		this.configuration = configuration;
		this.localCopyEnabled = localCopyEnabled;
		this.backupLocationFactory = backupLocationFactory;
		this.fileService = fileService;
		this.mountPointOutputFactory = mountPointOutputFactory;
		this.backupExtraMode = backupExtraMode;
		this.hardLinkSupport = hardLinkSupport;
		this.backupEntryScanSettings = backupEntryScanSettings;
		this.importRedirectionFunction = importRedirectionFunction;
		this.treeWalkerFactory = treeWalkerFactory;
		this.extraDataKeyFilter = extraDataKeyFilter;
	}

	/**
	 * Chooses the volume whose mount point is the deepest ancestor of, or equal to, the given
	 * path. The depth is measured by element count. Example: for a meta path C:\data\meta with
	 * mount points C:\ (one element) and C:\data (two elements), the second wins. A strict
	 * greater-than is used, so on equal depth the first volume seen is kept. A mount point with
	 * zero elements can never be chosen because max starts at 0.
	 */
	public static Volume getClosestMatchingVolume(
			final StorageSystem storageSystem,
			final Iterable<Volume> volumes,
			final TreePath metaMountPoint)
	{
		int max = 0;
		Volume closest = null;
		for (final Volume volume : volumes) {
			for (final Volume.MountPoint mountPoint : volume.getMountPoints()) {
				if (!mountPoint.getTreePath().isAncestorOf(metaMountPoint) && !mountPoint.getTreePath().equals(metaMountPoint)) {
					continue;
				}
				final int m = mountPoint.getTreePath().getElementCount();
				if (m > max) {
					max = m;
					closest = volume;
				}
			}
		}
		// No local volume covers the path, so a network path gets a new network volume registered
		// under its root name; a non-network path returns null.
		if (closest == null && NetworkPath.isNetworkPath(metaMountPoint)) {
			return storageSystem.addNetworkVolume(metaMountPoint.getRoot().getName());
		}

		return closest;
	}
	
	/**
	 * Checks only the first device of the volume; a volume with no devices counts as the
	 * missing-mount-point device. Preconditions throws if that first device is itself null. The
	 * sentinels are compared by identity.
	 */
	public static Optional<MissingEntriesSupplier> createMissingEntrySupplier(final Volume volume) {
		final Device device = Preconditions.checkNotNull(
				Iterables.getFirst(volume.getDevices(), CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE));
		
		if (CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE == device ||
			CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE == device) {
			// For removed or missing volumes, entry lookups against the previous backup use the
			// disabled supplier; otherwise the empty result lets the previous-mount factory
			// decide.
			return Optional.of(MissingEntriesSupplier.DISABLED);
		}
		return Optional.empty();
	}

	@Override
	public OpenFileHandles getOpenFileHandles() {
		// When the storage system cannot search handles, the empty set is returned whatever mode
		// is configured.
		if (!storageSystem.isOpenFileHandleSearchSupported()) {
			return OpenFileHandles.EMPTY;
		}
		
		switch (patchOpenFilesMode) {
			case NEVER:
			// DEFAULT behaves like NEVER here: no handle search is made.
			case DEFAULT:
				return OpenFileHandles.EMPTY;
				
			case ALWAYS:
				LOGGER.info(strRes.getString("locating.open.files"));
				// ANY collects handles open with any access, while WRITE_ACCESS below narrows the
				// search to writers; both report problems through the shared issue handler.
				return storageSystem.getOpenFileHandles(GrantedAccess.ANY, issueHandler);
				
			case WRITE_ACCESS:
				LOGGER.info(strRes.getString("locating.open.files.with.write.access"));
				return storageSystem.getOpenFileHandles(GrantedAccess.WRITE, issueHandler);
				
			default:
				// Reached only by an enum constant added without a case here.
				throw new IllegalStateException("unknown mode: " + patchOpenFilesMode);
		}
	}
	
	@Override
	public void storeWriterMetaData(final VssTreeWriterModel writerModel)
		throws CalculationExecutionException, InterruptedException
	{
		// Writes one XML file per writer instance, named by instance id under the vss folder. Two
		// instances with the same id would therefore target the same path.
		for (final VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
			final VssWriterMetadata writerMetadata = instanceModel.getMetadata();
			final String metadata = writerMetadata.saveAsXML();
			
			final TreePath vssWriterMetaPath = storageSystem
				.getTreePathFactory()
				.create("vss", writerMetadata.getInstanceId().toString() + ".xml");
			
			storeMetaData(new MetaDataItem(vssWriterMetaPath, metadata.getBytes(StandardCharsets.UTF_8)));
			LOGGER.debug("Wrote XML for [{}] VSS writer",  writerMetadata.getName());
		}
	}
	
	/**
	 * Every metadata write in this class funnels through here, so the checked exceptions of
	 * ScanCalculationSupport.run are the ones callers must handle.
	 */
	private void storeMetaData(final MetaDataItem item)
			throws InterruptedException, CalculationExecutionException
	{
		ScanCalculationSupport.run(() -> backupContext.setMetaContent(item));
	}
	
	@Override
	public void saveComponentSummaries(final Collection<BackupWriterComponentSummaryTracker> writerComponentSummaryTrackers)
		throws InterruptedException, CalculationExecutionException
	{
		// Several trackers may report the same component id. compute keeps the first accumulator
		// and folds each later one into it with combine, leaving a single entry per component.
		final Map<VssWriterComponentId, ComponentAccumulator> components = Maps.newHashMap();
		
		for (final BackupWriterComponentSummaryTracker tracker : writerComponentSummaryTrackers) {
			for (final ComponentAccumulator component : tracker.getComponents()) {
				components.compute(
						component.getComponentId(),
						(k, v) -> v == null ? component : v.combine(component));
			}
		}
		
		final TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
		
		final ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);
		
		final List<ComponentInfo> componentSummaryList = Lists.newArrayList();
		// The list order follows HashMap iteration, so the JSON array order is not fixed between
		// runs.
		for (final ComponentAccumulator component : components.values()) {
			final TreePath componentPath = componentPathSupport.getComponentPath(component.getComponentId());
			
			componentSummaryList.add(new ComponentInfo(
					componentPath.toStringArray(),
					component.getItemCount(),
					component.getTotalItemSize()));
		}
		
		// With no components at all, no summaries file is written rather than an empty array.
		if (componentSummaryList.isEmpty()) {
			return;
		}
		
		// Serialization runs through ScanCalculationSupport.call so that Jackson failures surface
		// as this method's declared exceptions.
		final byte[] componentSummariesBytes = ScanCalculationSupport.call(() -> objectMapper.writeValueAsBytes(componentSummaryList));
		
		final TreePath path = treePathFactory.create("vss", "ComponentSummaries.json");
		final MetaDataItem item = new MetaDataItem(path, componentSummariesBytes);
		
		storeMetaData(item);
		LOGGER.debug("Wrote component summaries [{}]", path.getFullPath(Joiner.on(File.separatorChar)));
	}

	@Override
	public void saveBackupComponentsDocument(final VssBackupSet vssBackupSet)
			throws InterruptedException, CalculationExecutionException
	{
		final Optional<String> xml = vssBackupSet.saveAsXML();
		// An absent document means there is nothing to record, and no file is created.
		if (!xml.isPresent()) {
			return;
		}
		
		final byte[] backupComponentsDocumentBytes = xml.get().getBytes(StandardCharsets.UTF_8);
		final TreePath path = storageSystem.getTreePathFactory().create("vss", "BackupComponents.xml");
		final MetaDataItem item = new MetaDataItem(path, backupComponentsDocumentBytes);
		storeMetaData(item);
		LOGGER.debug("Wrote backup components document [{}]", path.getFullPath(Joiner.on(File.separatorChar)));
	}

	/**
	 * Fills the two caller-owned sets; volumes with no devices are skipped and land in neither
	 * set.
	 */
	@Override
	public void classifyVolumeStatus(
			final Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
			final Set<Volume> removedVolumes,
			final Set<Volume> missingVolumes)
	{
		for (final Map.Entry<Volume, List<MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet()) {
			final Volume volume = entry.getKey();
			
			final Device first = Iterables.getFirst(volume.getDevices(), null);
			if (first == null) {
				continue;
			}
			
			// The sentinel devices are compared by reference, as in createMissingEntrySupplier.
			if (first == CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE) {
				removedVolumes.add(volume);
				continue;
			}
			
			if (first == CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE) {
				missingVolumes.add(volume);
				continue;
			}
			
			// Each mount of a network volume is probed. One offline share is enough to put the
			// whole volume into missingVolumes, and the Set keeps it from being added twice.
			if (NetworkDevice.isNetworkDevice(first)) {
				for (final MountPointInclusionRoots mount : entry.getValue()) {
					// Identity redirection is used: the probe targets the share path as given,
					// without the import redirection.
					if (!isNetworkShareOnline(mount.getMountPoint(), Function.identity())) {
						LOGGER.error(strRes.format("network.share.is.offline.and.will.be.skipped",
								mount.getMountPoint().getFullPath(Joiner.on(File.separatorChar))));
						
						missingVolumes.add(volume);
					}
				}
			}
		}
	}

	/**
	 * Attempts to establish a network connection for the network share.
	 * @return {@code true} if connection was established, {@code false} otherwise
	 */
	private boolean isNetworkShareOnline(final TreePath mount, final Function<TreePath, TreePath> redirectionFunction) {
		try {
			networkConnectionManagerService.connect(mount);
			
			// A throwaway volume with security info marked inaccessible, used only to get an entry
			// system that can locate the share root.
			final Volume networkVolume = new VolumeBuilder().setSecurityInfoAccessible(false).build();
			storageSystem.getVolumeEntrySystem(networkVolume, mount, redirectionFunction).locate(mount);
			
			return true;
		} catch (final IOException ex) {
			LOGGER.debug(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * findAny returns some META mount; if a previous backup lists several, which one is returned
	 * is not fixed.
	 */
	private Optional<TreePath> getPreviousMetaPath(final BackupInfo backupInfo) {
		return backupInfo
				.getMounts()
				.stream()
				.filter(entry -> entry.getType() == MountType.META)
				.map(MountEntry::getPath)
				.findAny();
	}
	
	/**
	 * Creates the estimation used for the backup pre-scan of the mount point.
	 * @param previousMountPoint the mount point path from the previous backup
	 */
	private MountPointCalculation<BackupProgress, BackupResult> createPreScanCalculation(
			final Volume volume,
			final Optional<TreePath> previousMountPoint,
            final MountPointDescriptor mountPointDescriptor,
			final TreeEntrySystem entrySystem,
			final SelectionSpec selectionSpec,
            final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
			final BackupAccumulator accumulator,
			final IndexCustomizer indexCustomizer,
			final Optional<BackupInfo> lastBackupInfo)
	{
		// The mount point path must have at least one element, so a root path with zero elements
		// is rejected here.
		Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);

		final UUID mountId = accumulator.getMountId();
		final MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());
		
		final PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
				lastBackupInfo,
				previousMountPoint,
				createMissingEntrySupplier(volume),
				accumulator,
				telemetrySession);
		
		// The estimation opens its output without the pre suffix that the transfer calculation
		// uses.
		final MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
				mountPointDescriptor,
				mountId,
				previousBackupMount.getMountId(),
				/*indexSuffix=*/"",
				/*manifestSuffix=*/"",
				telemetrySession);
		
		// The scanner reads through an offline view only when the selection has offline inclusion
		// roots; see createScanner.
		final MountPointScanner scanner = createScanner(
				entrySystem,
				selectionSpec.getOfflineInclusionModel());

		// The writer factory is keyed by account id, backup date and the previous mount id. The
		// transfer calculation builds a reader factory from the same three values, so both address
		// the same lookup data.
		final PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory = new PreviousIndexIdLookupWriterFactory(
				fileService,
				backupLocationFactory,
				configuration.getAccountId(),
				backupContext.getBackupDateInSeconds(),
				previousBackupMount.getMountId());

		return new MountPointInclusionRootBackupEstimation(
				mountPointDescriptor.getPath(),
				securityServiceProvider,
				previousBackupMount,
				indexCustomizer,
				selectionSpec,
				disabledUnchangedOptimizationCheck,
				cancellationToken,
				strRes,
				scanner,
				accumulator,
				mountPointBackupOutput,
				backupExtraMode,
				mountInput,
				configuration.getNetworkConnectionManagerFactoryForMountPointEstimation(),
				previousBackupMount::getMissingEntryClassifier,
				listIndexIdWriterFactory,
				getNewMessageDigest(),
				new StreamAccumulatorChangeEventVisitor(accumulator.getItemConsumer(), accumulator.getSelection(), strRes),
				hardLinkSupport,
				backupEntryScanSettings);
	}
	
	private MountPointInclusionRootBackupCalculation createMountPointCalculation(
			final Volume volume,
			final Optional<TreePath> previousMountPoint,
			final MountPointDescriptor mountPointDescriptor,
			final VssComponentCheck componentCheck,
			final BackupAccumulator accumulator,
			final IndexCustomizer indexCustomizer,
			final Function<TreePath, TreePath> redirectionFunction,
			final Optional<BackupInfo> lastBackupInfo)
	{
		Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);
		
		final UUID mountId = accumulator.getMountId();
		// The mount type is set on the accumulator before the previous mount is created from it,
		// so that step sees the correct type.
		accumulator.setMountType(mountPointDescriptor.getType());

		final MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());
		
		final PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
				lastBackupInfo,
				previousMountPoint,
				createMissingEntrySupplier(volume),
				accumulator,
				telemetrySession);
		
		// Opened with PRE_INDEX_SUFFIX, unlike the estimation's output, while the manifest suffix
		// stays empty for both.
		final MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
				mountPointDescriptor,
				mountId,
				previousBackupMount.getMountId(),
				PRE_INDEX_SUFFIX,
				/*manifestSuffix=*/"",
				telemetrySession);

		final SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory = new SmokeSignalsAccumulatorFactory();
		final UUID accountId = configuration.getAccountId();
		final PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory = new PreviousIndexIdLookupReaderFactory(
				fileService,
				backupLocationFactory,
				configuration.getAccountId(),
				backupContext.getBackupDateInSeconds(),
				previousBackupMount.getMountId());

		// When the joined path is empty, the platform separator is shown instead, so the log
		// message never contains a blank path.
		final String mountPointFullPath = mountPointDescriptor
				.getPath()
				.getFullPath(Joiner.on(File.separatorChar)).isEmpty() ?
						File.separator :
						mountPointDescriptor.getPath().getFullPath(Joiner.on(File.separatorChar));
		final String startingLogDescriptionKey = strRes.format("ui.backup.started.transfer",
				mountPointFullPath);
		final String completedLogDescriptionKey = strRes.format("ui.backup.completed.transfer",
				mountPointFullPath);

		return new MountPointInclusionRootBackupCalculation(
				telemetrySession.startOperation(startingLogDescriptionKey),
				accountId,
				securityServiceProvider,
				componentCheck,
				accumulator,
				mountInput,
				mountPointBackupOutput,
				previousBackupMount,
				cancellationToken,
				strRes,
				indexCustomizer,
				configuration.getNetworkConnectionManagerFactoryForMountPointBackup(),
				smokeSignalsAccumulatorFactory,
				new PayloadProducerFactory(
						accountId,
						mountInput,
						accumulator,
						redirectionFunction,
						strRes,
						previousBackupMount,
						LocalRemapService.EMPTY,
						localCopyEnabled,
						UnselectedLinkIndexEntryEvaluator.UNUSED),
				new PayloadWriterFactory(accumulator, cancellationToken),
				new UploadIndexManagerService(accumulator, mountPointBackupOutput),
				BackupMountReader::getCacheReader,
				listIndexIdReaderFactory,
				startingLogDescriptionKey,
				completedLogDescriptionKey,
				getNewMessageDigest(),
				mountPointDescriptor,
				optionalSnapshot ->
				bufferSize -> ItemChunkChangedSet.DISABLED_SUPPLIER,
				mountPoint -> Optional.empty(),
				extraDataKeyFilter,
				true);
	}
	
	private MountPointScanner createScanner(
			final TreeEntrySystem treeEntrySystem,
			final InclusionModel offlineInclusionModel)
	{
		// Wraps the entry system only when the offline model has inclusion roots; otherwise the
		// scanner walks the given system directly.
		final TreeEntrySystem entrySystem = offlineInclusionModel.hasInclusionRoots() ?
				new BackupOfflineTreeEntrySystem(strRes, offlineInclusionModel, treeEntrySystem) :
				treeEntrySystem;
		
		return new MountPointScanner(
				treeWalkerFactory,
				entrySystem,
				cancellationToken);
	}
	
	private MessageDigest getNewMessageDigest()
	{
		try {
			// Every Java platform must support SHA-256, so the catch below turns a condition a
			// conforming runtime never produces into an unchecked error.
			return MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void postCalculations(
			final Iterable<Volume> volumes,
			final int numberOfMountPointCalculations,
			final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> pendingCalculations,
			final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> pendingEstimations,
			final Optional<BackupInfo> lastBackupInfo,
			final ProgressTracker<BackupProgress> progressTracker,
			final BackupCalculatorUtils backupCalculatorUtils)
			throws InterruptedException, CalculationExecutionException
	{
		// Configured metadata items are stored first, so they are already in the backup context
		// when the meta mount is calculated below.
		for (final MetaDataItem item : configuration.getMetaDataItems()) {
			storeMetaData(item);
			LOGGER.debug("Stored file [{}]: {} bytes", item.getPath(), item.getData().length);
		}
		
		final TreePath metaPath = backupContext.getMetaPath();
		// The selection includes only the meta path, under the PrimaryFeature layer, so the meta
		// mount backs up nothing but the metadata tree.
		final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
		editor.getLayerEditor(Authority.PrimaryFeature).includeNode(metaPath);
		final BasicSelectionModel selectionModel = editor.build();
		
		final List<MountPointCalculation<BackupProgress, BackupResult>> mountPointCalculations = new ArrayList<>(1);
		final List<MountPointCalculation<BackupProgress, BackupResult>> mountPointEstimations = new ArrayList<>(1);
		
		// Fails with NullPointerException when no volume covers the meta path and the path is not
		// a network path.
		final Volume metaVolume = Preconditions.checkNotNull(getClosestMatchingVolume(storageSystem, volumes, metaPath));
		// Empty when there was no previous backup or it had no META mount; both cases flow into
		// the previous-mount factory and the index customizer below.
		final Optional<TreePath> previousMetaPath = lastBackupInfo.flatMap(this::getPreviousMetaPath);
		final SelectionSpec selectionSpec = new BasicSelectionSpec(
				selectionModel,
				BasicSelectionModel.EMPTY,
				BasicSelectionModel.EMPTY);
		// This one accumulator is shared by the transfer calculation and the pre-scan estimation,
		// so both report against the same mount id.
		final BackupAccumulator accumulator = backupCalculatorUtils.createMountPointAccumulator(metaVolume, metaPath, selectionSpec);
		
		// Places the meta mount last: for a total of 4 calculations the index supplier returns 3.
		final MountPointDescriptor mountPointDescriptor = new MountPointDescriptor(
				MountType.META,
				metaPath,
				() -> numberOfMountPointCalculations - 1,
				numberOfMountPointCalculations);
		
		// VssComponentCheck.empty() because the meta tree belongs to no VSS component, and the
		// import redirection function is used as this mount's path redirection.
		final MountPointCalculation<BackupProgress, BackupResult> mountPointCalculation = createMountPointCalculation(
				metaVolume,
				previousMetaPath,
				mountPointDescriptor,
				VssComponentCheck.empty(),
				accumulator,
				MetaDataIndexCustomizer.create(previousMetaPath, metaPath),
				importRedirectionFunction,
				lastBackupInfo);
		
		mountPointCalculations.add(mountPointCalculation);
		
		if (!mountPointCalculations.isEmpty()) {
			final VolumeMountsCalculation<BackupProgress, BackupResult> calculation = new VolumeMountsCalculation<>(
					metaVolume, progressTracker, mountPointCalculations);
			
			// put replaces any calculation already queued for the meta volume in the caller's map.
			pendingCalculations.put(metaVolume, calculation);
		}
		
		// The estimation reads the meta path through a volume tree entry system built with the
		// same redirection as the calculation above.
		mountPointEstimations.add(createPreScanCalculation(
				metaVolume,
				previousMetaPath,
				mountPointDescriptor,
				SnapshotUtils.getVolumeTreeEntrySystem(
						storageSystem,
						metaVolume,
						metaPath,
						importRedirectionFunction,
						strRes),
				selectionSpec,
				DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getMandatoryPatchingModel())
					.or(DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getDisabledUnchangedOptimizationSet())),
				accumulator,
				MetaDataIndexCustomizer.create(previousMetaPath, metaPath),
				lastBackupInfo));
		
		final VolumeMountsCalculation<BackupProgress, BackupResult> estimation =
				new VolumeMountsCalculation<>(metaVolume, progressTracker, mountPointEstimations);
		
		// As with the calculation, any earlier estimation queued for this volume is replaced.
		pendingEstimations.put(metaVolume, estimation);
	}
	
	@Override
	public Optional<Function<TreePath, TreePath>> importRedirect(final Optional<Function<TreePath, TreePath>> f)
	{
		// With no import redirection configured, the caller's optional is returned as is, and it
		// may be empty.
		if (null == importRedirectionFunction) {
			return f;
		}
		
		if (f.isPresent()) {
			// Composition applies the caller's function first and the import redirection second.
			// Example: if f maps A to B and the import function maps B to C, the result maps A to
			// C.
			return Optional.of(p -> importRedirectionFunction.apply(f.get().apply(p)));
		}
		
		return Optional.of(importRedirectionFunction);
	}

	/**
	 * Combines the feature selection stats of all trackers per feature type and records them.
	 */
	@Override
	public void saveFeatureSelectionStats(
			final List<FeatureSelectionServiceSummaryTracker> featureSelectionServiceSummaryTrackers)
	{
		// Keyed by feature type. The first accumulator seen for a type seeds the results with its
		// feature id, item count and size. Later accumulators of that type from any tracker are
		// merged through combine.
		final Map<Integer, FeatureSelectionTrackingResults> accumulators = Maps.newHashMap();
		
		featureSelectionServiceSummaryTrackers.forEach(
				tracker -> tracker.getAccumulators().forEach(
						(type, accumulator) -> accumulators.compute(
								type,
								(k, v) -> v == null ?
										new FeatureSelectionTrackingResults(
												accumulator.getFeatureId(),
												accumulator.getItemCount(),
												accumulator.getTotalItemSize()) :
										v.combine(accumulator))));
		
		// One update per feature type; the stats service is fetched from the configuration for
		// each entry, not cached.
		accumulators.forEach(
				(k, v) -> configuration
					.getFeatureStatsAccumulatorService()
					.updateFeatureDetailStats(
							k,
							v.getTotalItemCount(),
							v.getTotalItemSize()));
	}
}
