package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan settings of an insight scan analysis. Unlike a backup or size scan, the analysis walks the
 * whole of every volume and network share it is given (their roots, as the scan's volume records
 * name them); the backup selection (user files, feature files and VSS writer files) is computed
 * alongside, once, so that each scanned item can be told selected or not selected, and attributed
 * to the VSS feature component that includes it.
 */
public class ScanAnalysisScanConfiguration implements ScanConfiguration
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisScanConfiguration.class);

	private final Optional<UUID> accountIdOptional;
	private final VssClientFactory vssClientFactory;
	private final FileSelectionModelEditorFunction fileSelectionModelEditorFunction;
	private final Iterable<FileSelectionEditorService> enabledFileSelectionServices;
	private final SelectionSpecFactory vssWriterSelectionSpecFactory;
	private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
	private final Iterable<TreePath> scanRoots;
	private final AnalysisStageManagerFactory stageManagerFactory;
	private final FileRedirectTracker fileRedirectTracker;
	/**
	 * Null until getLiveWriterModel first runs; from then on it holds the first client's model for
	 * the life of this configuration.
	 */
	private VssTreeModel liveModel;
	/**
	 * Both stay empty until computeBackupSelection runs, and are then set together; the getters
	 * below throw IllegalStateException while they are empty.
	 */
	private Optional<BasicSelectionModel> computedSelectionModel;
	private Optional<VssSelections> vssSelections;

	/**
	 * @param scanRoots the mount points of the volumes and the network shares to scan, each whole
	 */
	public ScanAnalysisScanConfiguration(Optional<UUID> accountIdOptional,
										 VssClientFactory vssClientFactory,
										 FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
										 Iterable<FileSelectionEditorService> enabledFileSelectionServices,
										 SelectionSpecFactory vssWriterSelectionSpecFactory,
										 VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
										 Iterable<TreePath> scanRoots,
										 AnalysisStageManagerFactory stageManagerFactory)
	{
		this.accountIdOptional = Preconditions.checkNotNull(accountIdOptional, "accountIdOptional");
		this.vssClientFactory = Preconditions.checkNotNull(vssClientFactory, "vssClientFactory");
		this.fileSelectionModelEditorFunction = Preconditions.checkNotNull(fileSelectionModelEditorFunction, "fileSelectionModelEditorFunction");
		this.enabledFileSelectionServices = Preconditions.checkNotNull(enabledFileSelectionServices, "enabledFileSelectionServices");
		this.vssWriterSelectionSpecFactory = Preconditions.checkNotNull(vssWriterSelectionSpecFactory, "vssWriterSelectionSpecFactory");
		this.vssSelectionModelConfiguratorFactory = Preconditions.checkNotNull(vssSelectionModelConfiguratorFactory, "vssSelectionModelConfiguratorFactory");
		this.scanRoots = Preconditions.checkNotNull(scanRoots, "scanRoots");
		this.stageManagerFactory = Preconditions.checkNotNull(stageManagerFactory, "stageManagerFactory");
		// One tracker per configuration: the feature selection services record redirects into it
		// while the backup selection is computed, and the calculator passes this same instance
		// when it builds mount point redirection functions.
		this.fileRedirectTracker = new FileRedirectTracker();
		this.computedSelectionModel = Optional.empty();
		this.vssSelections = Optional.empty();
	}

	public VssClient createVssClient(IssueHandler issueHandler)
	{
		// Every call makes a new client; the calculator uses this both for its snapshot client and
		// for its separate file share client.
		return vssClientFactory.createClient(issueHandler);
	}

	/**
	 * The writer model is read from the first client passed in and cached, so the computed
	 * selection and the VSS selections come from one model.
	 */
	private VssTreeModel getLiveWriterModel(VssClient vssClient)
	{
		// Only the first client is read; a later call with another client still returns the cached
		// model.
		if (this.liveModel == null)
		{
			liveModel = vssClient.getWriterModel();
		}
		return liveModel;
	}

	/**
	 * Returns the scan selection: every scan root, included whole, without the mount points of
	 * other volumes below it (such as /proc below /), which are no scan's. On the first call the
	 * backup selection and the VSS selections are computed as well.
	 */
	@Override
	public SelectionSpec getSelectionSpec(VssClient vssClient, Iterable<Volume> volumes, IssueHandler issueHandler, CancellationToken cancellationToken)
	{
		// Computed once: a later call with other volumes keeps the selection built from the first
		// call's volumes.
		if (!computedSelectionModel.isPresent())
		{
			computeBackupSelection(vssClient, volumes);
		}

		final BasicLayeredSelectionModelEditor scanEditor = new BasicLayeredSelectionModelEditor();
		final StandardSelectionEditor userLayer = scanEditor.getLayerEditor(Authority.User);
		for (TreePath scanRoot : scanRoots)
		{
			userLayer.includeNode(scanRoot);
		}
		for (Volume volume : volumes)
		{
			for (Volume.MountPoint mountPoint : volume.getMountPoints())
			{
				// A mount point that is itself a scan root stays included; any other is excluded.
				// For example, roots / and /home with mount points /, /home and /proc include /
				// and /home and exclude /proc.
				if (!Iterables.contains(scanRoots, mountPoint.getTreePath()))
				{
					userLayer.excludeNode(mountPoint.getTreePath());
				}
			}
		}
		return new BasicSelectionSpec(scanEditor.build());
	}

	private void computeBackupSelection(VssClient vssClient, Iterable<Volume> volumes)
	{
		final VssTreeModel writerModel = getLiveWriterModel(vssClient);
		// The account's user file selection is the base; the feature selections and then the VSS
		// selection are merged onto it, in that order.
		BasicLayeredSelectionModelEditor editor = fileSelectionModelEditorFunction.apply(accountIdOptional, volumes);

		for (FileSelectionEditorService service : enabledFileSelectionServices)
		{
			FeatureFileSelections featureFileSelections = service.getFeatureFileSelections(volumes, writerModel, fileRedirectTracker);
			// Each merge result replaces editor, so every service's selection is carried into the
			// next pass.
			editor = editor.merge(featureFileSelections.getSelectionModelEditor());
		}

		// The VSS writer selections are translated into their own editor, so they are known both on
		// their own (VSS flag and feature attribution) and as part of the backup selection.
		final BasicLayeredSelectionModelEditor vssEditor = new BasicLayeredSelectionModelEditor();
		final BasicLayeredSelectionModelEditor disabledUnchangedOptimizationEditor = new BasicLayeredSelectionModelEditor();
		final SelectionSpec writerSelectionSpec = vssWriterSelectionSpecFactory.createSpec();
		// The writer spec is created fresh from the factory here; its model and its
		// unchanged-optimization set go to the configurator, with full backup required as the
		// backup type.
		final VssSelectionToFileSelection vssSelectionToFileSelection =
				vssSelectionModelConfiguratorFactory.create(writerSelectionSpec.getSelectionModel(),
						writerSelectionSpec.getDisabledUnchangedOptimizationSet(),
						VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
		vssSelectionToFileSelection.configure(vssEditor, disabledUnchangedOptimizationEditor, writerModel);

		computedSelectionModel = Optional.of(editor.merge(vssEditor).build());
		// The component map is read only after configure has run on the writer model.
		vssSelections = Optional.of(new VssSelections(vssEditor.build(),
				vssSelectionToFileSelection.getExplicitlyIncludedComponentSelectionModelMap()));
		LOGGER.debug("Scan analysis backup selection computed, VSS features: {}",
				vssSelectionToFileSelection.getExplicitlyIncludedComponentSelectionModelMap().keySet());
	}

	/**
	 * The backup selection the scanned items are compared with; available once getSelectionSpec
	 * has run.
	 */
	public SelectionSpec getComputedSelectionSpec()
	{
		// Callers must run getSelectionSpec first; every call wraps the same computed model in a
		// new spec.
		Preconditions.checkState(computedSelectionModel.isPresent(), "selection not computed yet");
		return new BasicSelectionSpec(computedSelectionModel.get());
	}

	/**
	 * The VSS selections of the backup; available once getSelectionSpec has run.
	 */
	public VssSelections getVssSelections()
	{
		Preconditions.checkState(vssSelections.isPresent(), "selection not computed yet");
		return vssSelections.get();
	}

	public AnalysisStageManagerFactory getStageManagerFactory()
	{
		return stageManagerFactory;
	}

	public FileRedirectTracker getFileRedirectTracker()
	{
		return fileRedirectTracker;
	}

	/**
	 * The files the selected VSS writer components back up: all of them as one model, and per
	 * feature and component relative to a mount point.
	 */
	public static class VssSelections
	{
		private final SelectionModel selectionModel;
		private final Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> componentSelectionEditors;

		public VssSelections(SelectionModel selectionModel,
							 Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> componentSelectionEditors)
		{
			this.selectionModel = Preconditions.checkNotNull(selectionModel, "selectionModel");
			this.componentSelectionEditors = Preconditions.checkNotNull(componentSelectionEditors, "componentSelectionEditors");
		}

		public SelectionModel getSelectionModel()
		{
			return selectionModel;
		}

		/**
		 * A new mutable map on every call, holding only the components with files below the mount
		 * point; the caller may change it.
		 */
		public Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getFeatureSelections(TreePath mountPoint)
		{
			return VssSelectionUtil.getPerComponentFileSelectionModels(componentSelectionEditors, mountPoint);
		}
	}
}
