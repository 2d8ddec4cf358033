/*
 * Gathers what one restore scan needs: the files selection editor, the backup's VSS documents,
 * message and issue resolvers, and factories for network connections, manager services, location
 * policy, file testing and post-restore hooks. Several results are computed once and cached in
 * mutable fields: the writer metadata documents, the loaded and live writer models, the
 * VSS-to-file selection converter and the component restore set. getWriterMetadataDocuments must
 * run before getComponentRestoreSet, and before getSelectionSpec when the writer selection has
 * inclusion roots. getPerComponentFileSelectionModels needs the converter that only
 * getSelectionSpec creates.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.stage.manager.factories.RestoreManagerServiceFactory;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.VssWriterComponentInfo;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class RestoreScanConfiguration implements ScanConfiguration {

	private final RestoreScanConfigurationSupport support;
	private final BasicLayeredSelectionModelEditor filesSelectionModelEditor;
	private final BackupInfo backupInfo;
	private final VssComponentMessageResolver vssComponentAddedMessageResolver;
	private final VssSubcomponentMessageResolver vssSubcomponentAddedMessageResolver;
	private final VssComponentMessageResolver vssComponentSuccessMessageResolver;
	private final VssComponentIssueResolver vssComponentFailedIssueResolver;
	private final VssComponentIssueResolver vssComponentNoneIssueResolver;
	private final VssRestorableComponentsFunction vssRestorableComponentsFunction;
	private final VssComponentRestoreSetCalculation vssComponentRestoreSetCalculation;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
	private final RestoreManagerServiceFactory managerServiceFactory;
	private final RestoreLocationPolicy restoreLocationPolicy;
	private final FileTesterService fileTesterService;
	private final PostRestoreHook.Factory postRestoreHookFactory;

	/**
	 * Set only by getSelectionSpec and only when the writer selection has inclusion roots;
	 * otherwise it stays null, and a later getSelectionSpec call then passes its once-only check.
	 */
	private VssSelectionToFileSelection vssSelectionToFileSelection = null;
	/**
	 * Filled by getWriterMetadataDocuments; other methods check it is non-null as evidence that
	 * the call has already happened.
	 */
	private List<String> writerMetadataDocuments = null;
	private VssComponentRestoreSet componentRestoreSet = null;
	/**
	 * The live model comes from the client's current writers and the loaded model from the
	 * backup's documents; checks compares the two.
	 */
	private VssTreeModel liveModel = null;
	private VssTreeModel loadedModel = null;

	public RestoreScanConfiguration(RestoreScanConfigurationSupport support,
			BasicLayeredSelectionModelEditor filesSelectionModelEditor, BackupInfo backupInfo,
			VssComponentMessageResolver vssComponentAddedMessageResolver,
			VssSubcomponentMessageResolver vssSubcomponentAddedMessageResolver,
			VssComponentMessageResolver vssComponentSuccessMessageResolver,
			VssComponentIssueResolver vssComponentFailedIssueResolver,
			VssComponentIssueResolver vssComponentNoneIssueResolver,
			VssRestorableComponentsFunction vssRestorableComponentsFunction,
			VssComponentRestoreSetCalculation vssComponentRestoreSetCalculation,
			NetworkConnectionManagerFactory networkConnectionManagerFactory,
			RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
			RestoreManagerServiceFactory managerServiceFactory,
			RestoreLocationPolicy restoreLocationPolicy,
			FileTesterService fileTesterService,
			PostRestoreHook.Factory postRestoreHhookFactory) {
		this.support = support;
		this.filesSelectionModelEditor = filesSelectionModelEditor;
		this.backupInfo = backupInfo;
		this.vssComponentAddedMessageResolver = vssComponentAddedMessageResolver;
		this.vssSubcomponentAddedMessageResolver = vssSubcomponentAddedMessageResolver;
		this.vssComponentSuccessMessageResolver = vssComponentSuccessMessageResolver;
		this.vssComponentFailedIssueResolver = vssComponentFailedIssueResolver;
		this.vssComponentNoneIssueResolver = vssComponentNoneIssueResolver;
		this.vssRestorableComponentsFunction = vssRestorableComponentsFunction;
		this.vssComponentRestoreSetCalculation =
				vssComponentRestoreSetCalculation;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
		this.managerServiceFactory = managerServiceFactory;
		this.restoreLocationPolicy = restoreLocationPolicy;
		this.fileTesterService = fileTesterService;
		this.postRestoreHookFactory = postRestoreHhookFactory;
	}

	public VssClientFactory getVssClientFactory() {
		return support.getVssClientFactory();
	}

	/**
	 * Fetches the writer model on first use; later calls return the cached model even if a
	 * different client is passed.
	 */
	private VssTreeModel getLiveModel(VssClient vssClient) {
		if (liveModel == null)
			liveModel = vssClient.getWriterModel();
		return liveModel;
	}

	/**
	 * Builds the model from the backup's writer metadata documents once, fetching those documents
	 * first if they are not yet cached.
	 */
	private VssTreeModel getLoadedModel(VssClient vssClient) throws CalculationExecutionException, InterruptedException {
		if (loadedModel == null) {
			List<String> documents = getWriterMetadataDocuments();
			loadedModel = vssClient.loadWriterModel(documents);
		}
		return loadedModel;
	}

	@Override
	public SelectionSpec getSelectionSpec(VssClient vssClient, Iterable<Volume> volumes,
			IssueHandler issueHandler, CancellationToken cancellationToken)
			throws CalculationExecutionException, InterruptedException {
		Preconditions.checkState(vssSelectionToFileSelection == null, "selection spec may only be created once");
		// The shared files editor is configured in place, so the edits stay on it after this call
		// returns.
		BasicLayeredSelectionModelEditor editor = filesSelectionModelEditor;
		BasicLayeredSelectionModelEditor disabledUnchangedOptimizationEditor = new BasicLayeredSelectionModelEditor();
		// Nothing edits this editor here, so the third model in the spec is built from an empty
		// editor.
		BasicLayeredSelectionModelEditor emptyMandatoryPatchingEditor = new BasicLayeredSelectionModelEditor();
		// With writer inclusion roots, the selected VSS components are turned into file
		// selections; without them the spec comes from the files editor alone.
		if (support.getWriterSelectionModel().hasInclusionRoots()) {
			Preconditions.checkState(writerMetadataDocuments != null, "writer metadata documents must be loaded");
			vssSelectionToFileSelection = support.createVssSelectionToFileSelectionConfigurator(
					VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
			// configure adds entries to both the files editor and the
			// disabled-unchanged-optimization editor, working from the model loaded from the
			// backup documents.
			vssSelectionToFileSelection.configure(editor, disabledUnchangedOptimizationEditor,
					getLoadedModel(vssClient));
		}
		return new BasicSelectionSpec(editor.build(), disabledUnchangedOptimizationEditor.build(), emptyMandatoryPatchingEditor.build());
	}

	/**
	 * Not cached: each call asks backupInfo again through ScanCalculationSupport.
	 */
	public Optional<String> getBackupComponentsDocument() throws CalculationExecutionException, InterruptedException {
		return ScanCalculationSupport.call(backupInfo::getBackupComponentsDocument);
	}

	/**
	 * Fetched once and cached; later calls return the same list without calling backupInfo again.
	 */
	public List<String> getWriterMetadataDocuments() throws CalculationExecutionException, InterruptedException {
		if (writerMetadataDocuments == null)
			writerMetadataDocuments = ScanCalculationSupport.call(backupInfo::getWriterMetadataDocuments);
		return writerMetadataDocuments;
	}

	public Set<UUID> getSelectedWriterClassIds() {
		return support.getSelectedWriterClassIds();
	}

	public SelectionModel getWriterSelectionModel() {
		return support.getWriterSelectionModel();
	}

	/**
	 * Computed on the first call and cached; the client and issue handler passed on later calls
	 * are ignored. It combines the components explicitly included in the loaded model with those
	 * the backup reports as restorable.
	 */
	public VssComponentRestoreSet getComponentRestoreSet(VssClient vssClient,
			IssueHandler issueHandler) throws CalculationExecutionException, InterruptedException {
		if (componentRestoreSet == null) {
			Preconditions.checkState(writerMetadataDocuments != null, "writer metadata documents must be loaded");
			VssTreeModel loadedModel = getLoadedModel(vssClient);
			List<VssWriterComponentId> allExplicitlyIncludedComponents =
					support.getExplicitlyIncludedComponents(loadedModel);
			List<VssWriterComponentInfo> restorableComponents =
					vssRestorableComponentsFunction.getRestorableComponents(backupInfo, issueHandler);

			componentRestoreSet = vssComponentRestoreSetCalculation.compute(loadedModel,
					allExplicitlyIncludedComponents, restorableComponents);
		}
		return componentRestoreSet;
	}

	/**
	 * Flattens the maps keyed by feature type into one list of component id and model pairs,
	 * following the maps' iteration order. A component listed under two feature types appears
	 * twice.
	 */
	public Iterable<Pair<VssWriterComponentId, BasicSelectionModel>>
			getPerComponentFileSelectionModels(TreePath mountPoint) {
		Preconditions.checkState(vssSelectionToFileSelection != null, "vss selection converter must be created");

		Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> mappedPerComponentFileSelectionModels =
				vssSelectionToFileSelection.getPerComponentFileSelectionModels(mountPoint);

		List<Pair<VssWriterComponentId, BasicSelectionModel>> list = Lists.newArrayList();
		mappedPerComponentFileSelectionModels.forEach((type, componentIdMap) -> componentIdMap
				.forEach((id, model) -> list.add(Pair.of(id, model))));

		return list;
	}

	/**
	 * Compares the backup's loaded writer model with the live one and reports findings to the
	 * issue handler, loading and caching either model first if needed.
	 */
	public void checks(VssClient vssClient, IssueHandler issueHandler)
			throws CalculationExecutionException, InterruptedException {
		support.checksOnRestore(getLoadedModel(vssClient), getLiveModel(vssClient), issueHandler);
	}

	public VssComponentMessageResolver getComponentAddedMessageResolver() {
		return vssComponentAddedMessageResolver;
	}

	public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
		return vssSubcomponentAddedMessageResolver;
	}

	public VssComponentMessageResolver getComponentSuccessMessageResolver() {
		return vssComponentSuccessMessageResolver;
	}

	public VssComponentIssueResolver getComponentFailedIssueResolver() {
		return vssComponentFailedIssueResolver;
	}

	public VssComponentIssueResolver getComponentNoneIssueResolver() {
		return vssComponentNoneIssueResolver;
	}

	public NetworkConnectionManagerFactory getNetworkConnectionManagerFactory() {
		return networkConnectionManagerFactory;
	}

	public RestoreNetworkConnectionFactory getRestoreNetworkConnectionFactory() {
		return restoreNetworkConnectionFactory;
	}

	public RestoreManagerServiceFactory getManagerServiceFactory() {
		return managerServiceFactory;
	}

	public RestoreLocationPolicy getRestoreLocationPolicy() {
		return restoreLocationPolicy;
	}

	public FileTesterService getFileTesterService() {
		return fileTesterService;
	}

	public PostRestoreHook.Factory getPostRestoreHookFactory() {
		return postRestoreHookFactory;
	}

}
