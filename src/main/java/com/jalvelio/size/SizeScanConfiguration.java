/*
 * Supplies a size scan with its VSS client, its writer class ids and its file selection spec.
 * getSelectionSpec builds the selection once. It fetches and caches the live writer model, starts
 * from the editor made for the account and volumes, and merges in each enabled service's feature
 * selections. It then applies the VSS writer selections, builds the model and caches it.
 * configureVssWriterFeatures uses the same cached writer model. One FileRedirectTracker is shared
 * with every service and exposed through a getter.
 */
package com.jalvelio.size;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.stage.manager.factories.SizeCalculationStageManagerFactory;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeScanConfiguration implements ScanConfiguration
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SizeScanConfiguration.class);
	private final Optional<UUID> accountIdOptional;
	private final VssClientFactory vssClientFactory;
	private final FileSelectionModelEditorFunction fileSelectionModelEditorFunction;
	private final Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices;
	private final Iterable<UUID> selectedWriterClassIds;
	private final SizeVssServiceConfigurator vssServiceConfigurator;
	private final SelectionSpecFactory vssWriterSelectionSpecFactory;
	private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
	private final boolean enableBackupBootableSystemState;
	private final SizeCalculationStageManagerFactory stageManagerFactory;
	/**
	 * Filled on first use from whichever VssClient arrives first, and reused after that.
	 */
	private VssTreeModel liveModel;
	/**
	 * Empty until getSelectionSpec first runs; after that it holds the built model for good.
	 */
	private Optional<BasicSelectionModel> fileSelectionModel;
	private FileRedirectTracker fileRedirectTracker;

	public SizeScanConfiguration(Optional<UUID> accountIdOptional, VssClientFactory vssClientFactory, FileSelectionModelEditorFunction fileSelectionModelEditorFunction, Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices, Iterable<UUID> selectedWriterClassIds, SizeVssServiceConfigurator vssServiceConfigurator, SelectionSpecFactory vssWriterSelectionSpecFactory, VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory, boolean enableBackupBootableSystemState, SizeCalculationStageManagerFactory stageManagerFactory)
	{
		this.fileSelectionModel = Optional.empty();
		this.accountIdOptional = accountIdOptional;
		this.vssClientFactory = vssClientFactory;
		this.fileSelectionModelEditorFunction = fileSelectionModelEditorFunction;
		this.enabledFileSelectionSizeServices = enabledFileSelectionSizeServices;
		this.selectedWriterClassIds = selectedWriterClassIds;
		this.vssServiceConfigurator = vssServiceConfigurator;
		this.vssWriterSelectionSpecFactory = vssWriterSelectionSpecFactory;
		this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
		this.enableBackupBootableSystemState = enableBackupBootableSystemState;
		this.stageManagerFactory = stageManagerFactory;

		// A single tracker per configuration, handed to each service while the selection is built.
		this.fileRedirectTracker = new FileRedirectTracker();
	}

	public VssClient createVssClient(IssueHandler issueHandler)
	{
		return vssClientFactory.createClient(issueHandler);
	}

	public UUID[] getSelectedWriterClassIds()
	{
		// Copying into a set drops duplicate ids. The array follows HashSet order, not input
		// order.
		HashSet<UUID> writerClassIds = Sets.newHashSet(selectedWriterClassIds);

		return writerClassIds.toArray(new UUID[writerClassIds.size()]);
	}

	public boolean enableBackupBootableSystemState()
	{
		// Logs the flag at debug level on every call.
		LOGGER.debug("enableBackupBootableSystemState: " + enableBackupBootableSystemState);
		return enableBackupBootableSystemState;
	}

	private VssTreeModel getLiveWriterModel(VssClient vssClient)
	{
		// Later calls ignore their vssClient argument and return the cached model.
		if(this.liveModel == null)
		{
			liveModel = vssClient.getWriterModel();
		}

		return liveModel;
	}

	public void configureVssWriterFeatures(VssClient vssClient)
	{
		final VssTreeModel liveModel = getLiveWriterModel(vssClient);
		// Hands the live model to each VssSizeService held by the configurator.
		vssServiceConfigurator.configure(liveModel);
	}

	@Override
	public SelectionSpec getSelectionSpec(VssClient vssClient, Iterable<Volume> volumes, IssueHandler issueHandler, CancellationToken cancellationToken)
	{
		// Built only on the first call. Later calls with other volumes or clients still wrap the
		// same cached model.
		if(!fileSelectionModel.isPresent())
		{
			final VssTreeModel liveModel = getLiveWriterModel(vssClient);
			final BasicLayeredSelectionModelEditor editor = fileSelectionModelEditorFunction.apply(accountIdOptional, volumes);
			final List<BasicLayeredSelectionModelEditor> fileSelectionServicesSelectionModelEditors = Lists.newArrayList();

			// Each enabled service adds one editor, in iteration order.
			enabledFileSelectionSizeServices.forEach(service ->
			{
				FeatureFileSelections featureFileSelections = service.getFeatureFileSelections(volumes, liveModel, fileRedirectTracker);
				fileSelectionServicesSelectionModelEditors.add(featureFileSelections.getSelectionModelEditor());
			});

			// Folds left to right, starting from the account editor: (editor merge first) merge
			// second, and so on. With no services, the result is the account editor itself.
			final BasicLayeredSelectionModelEditor mergedFeatureSelectionModels = fileSelectionServicesSelectionModelEditors.stream().reduce(editor, BasicLayeredSelectionModelEditor::merge);

			// A fresh editor passed as the VSS configurator's second target. Only
			// mergedFeatureSelectionModels is built afterwards.
			final LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor = new BasicLayeredSelectionModelEditor();
			configureFileSelectionModelWithVssSelections(liveModel, mergedFeatureSelectionModels, alwaysPatchUnchangedFilesEditor);
			fileSelectionModel = Optional.of(mergedFeatureSelectionModels.build());
		}

		return new BasicSelectionSpec(fileSelectionModel.get());
	}

	private SelectionSpec getWriterSelectionSpec()
	{
		// Asks the factory for a spec on every call; nothing is cached here.
		return vssWriterSelectionSpecFactory.createSpec();
	}

	public VssSelectionToFileSelection createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType backupType)
	{
		final SelectionSpec selectionSpec = getWriterSelectionSpec();
		// The configurator receives the writer spec's selection model, its
		// disabled-unchanged-optimization set and the backup type.
		return vssSelectionModelConfiguratorFactory.create(selectionSpec.getSelectionModel(), selectionSpec.getDisabledUnchangedOptimizationSet(), backupType);
	}

	private void configureFileSelectionModelWithVssSelections(VssTreeModel liveModel, LayeredSelectionModelEditor editor, LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor)
	{
		// Size calculation always applies writer selections as a full backup that is required.
		VssSelectionToFileSelection vssSelectionToFileSelection = createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
		vssSelectionToFileSelection.configure(editor, alwaysPatchUnchangedFilesEditor, liveModel);
	}

	public Optional<BasicSelectionModel> getGeneratedSelectionModel()
	{
		// Returns empty until getSelectionSpec has run at least once.
		return fileSelectionModel;
	}

	public SizeCalculationStageManagerFactory getStageManagerFactory()
	{
		return stageManagerFactory;
	}

	public FileRedirectTracker getFileRedirectTracker()
	{
		return fileRedirectTracker;
	}
}
