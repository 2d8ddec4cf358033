/*
 * Builds, for a VSS restore scenario, a factory that assembles a RestoreScanConfiguration. Shared
 * services are injected once into this Spring component, and createConfigurationFactory captures
 * the per-restore inputs and returns a lambda. Each run of that lambda, given a restore-at-reboot
 * tracker factory, asks the scenario to fill two fresh selection editors and builds the selection
 * model from them. It wraps that model in a RestoreScanConfigurationSupport and joins the support
 * with the scenario's message resolvers, location policy and post-restore hook. Restorable
 * components are computed later from the backup's VSS tree, filtered by backup success and by the
 * support's writer selection.
 */
package com.jalvelio.service.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.DefaultVssSubcomponentMessageResolver;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreDate;
import com.jalvelio.restore.RestoreLocationPolicy;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.VssComponentRestoreSetCalculation;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.stage.manager.factories.RestoreManagerServiceFactory;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.RestoreVssComponentServiceRegistry;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.EnabledVssExplicitInclusionService;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds only final references set in the constructor; per-restore state lives in the arguments and
 * lambdas of createConfigurationFactory.
 */
@Component
public class VssRestoreScanConfigurationScenarioFactory
{
    private final StringResource strRes;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final VssPathResolver vssPathResolver;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    private final FileTesterService fileTesterService;
    /**
     * Read from the registry once in the constructor and shared by every
     * VssComponentRestoreSetCalculation built later.
     */
    private final List<RestoreVssComponentService> restoreVssComponentServices;

    @Autowired
    VssRestoreScanConfigurationScenarioFactory(
            StringResource strRes,
            VolumeShadowCopyService volumeShadowCopyService,
            VssPathResolver vssPathResolver,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
            FileTesterService fileTesterService,
            RestoreVssComponentServiceRegistry restoreVssComponentServices)
    {
        this.strRes = strRes;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.vssPathResolver = vssPathResolver;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
        this.fileTesterService = fileTesterService;
        this.restoreVssComponentServices = restoreVssComponentServices.getRestoreVssComponentServiceList();
    }

    /**
     * Nothing is built here: the arguments are captured and used only when the returned factory
     * runs. Each run yields a new configuration with its own editors and support, while
     * treePathFactory, issueHandler and the scenario object are shared between runs.
     */
    public RestoreScanConfigurationFactory createConfigurationFactory(
            TreePathFactory treePathFactory,
            BackupInfo backupInfo,
            IssueHandler issueHandler,
            VssRestoreScenarioConfiguration scenarioConfiguration,
            StorageSystem storageSystem,
            UUID accountId,
            RestoreDate restoreDate)
    {
        return restoreAtRebootItemTrackerFactory -> {
            BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();
            // Not built here but inside the converter lambda below, each time a converter is
            // created.
            BasicLayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor = new BasicLayeredSelectionModelEditor();
            // configure must run first, since both the selection model built next and the
            // disabled-optimization set built in the converter read what it adds to these editors;
            // an IOException it throws propagates out of the returned factory.
            scenarioConfiguration.configure(issueHandler, vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);

            VssOfflineEntityDetector offlineEntityDetector = scenarioConfiguration.getOfflineEntityDetector();
            BasicSelectionModel vssSelectionModel = vssSelectionModelEditor.build();
            // The selection spec comes from SelectionSpecFactory.constant around one
            // BasicSelectionSpec over the built model. The converter lambda builds a new
            // EnabledVssSelectionToFileSelection on each call from the writer model and backup
            // type it is given, plus the disabled-optimization editor's current contents.
            RestoreScanConfigurationSupport support =
                    new RestoreScanConfigurationSupport(
                        strRes,
                        vssPathResolver,
                        scenarioConfiguration.getSelectedWriterClassIds(),
                        SelectionSpecFactory.constant(new BasicSelectionSpec(vssSelectionModel)),
                        volumeShadowCopyService,
                        EnabledVssExplicitInclusionService::new,
                        (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) ->
                            new EnabledVssSelectionToFileSelection(
                                    vssWriterSelectionModel,
                                    vssDisabledLastModifiedOptimizationEditor.build(),
                                    backupType,
                                    treePathFactory,
                                    vssPathResolver,
                                    issueHandler,
                                    strRes,
                                    false,
                                    false,
                                    true),
                        offlineEntityDetector);

            // Each scenario supplies one resolver per message kind; below, each is put in a
            // single-element list for the matching Default resolver.
            VssComponentMessageResolver componentAddedMessageResolver = scenarioConfiguration.getComponentAddedMessageResolver();
            VssSubcomponentMessageResolver subcomponentAddedMessageResolver = scenarioConfiguration.getSubcomponentAddedMessageResolver();
            VssComponentMessageResolver successMessageResolver = scenarioConfiguration.getComponentSuccessMessageResolver();
            VssComponentIssueResolver failedMessageResolver = scenarioConfiguration.getComponentFailedMessageResolver();
            VssComponentIssueResolver noneMessageResolver = scenarioConfiguration.getComponentNoneMessageResolver();

            // Sole use of the tracker factory: the scenario's policy factory receives it with
            // storage system, account and restore date; the interface default uses only the
            // storage system.
            RestoreLocationPolicy restoreLocationPolicy = scenarioConfiguration
                    .getRestoreLocationPolicyFactory()
                    .create(storageSystem, accountId, restoreDate, restoreAtRebootItemTrackerFactory);

            PostRestoreHook.Factory postRestoreHookFactory = scenarioConfiguration.getPostRestoreHookFactory();
            // The restorable-component function reads the BackupInfo b it is called with, not the
            // captured backupInfo, and runs its IOException-throwing work inside
            // ScanCalculationSupport.call. The network connection manager factory is the value
            // snap() returns when this configuration is built.
            return new RestoreScanConfiguration(
                support,
                new BasicLayeredSelectionModelEditor(),
                backupInfo,
                DefaultVssComponentMessageResolver.restoreComponentAdded(strRes, Collections.singletonList(componentAddedMessageResolver)),
                DefaultVssSubcomponentMessageResolver.restoreSubcomponentAdded(strRes, Collections.singletonList(subcomponentAddedMessageResolver)),
                DefaultVssComponentMessageResolver.restoreComponentSucceeded(strRes, Collections.singletonList(successMessageResolver)),
                DefaultVssComponentIssueResolver.restoreFailed(Collections.singletonList(failedMessageResolver)),
                DefaultVssComponentIssueResolver.restoreNone(Collections.singletonList(noneMessageResolver)),
                (b, issues) -> ScanCalculationSupport.call(() -> support.getWriterRestorableComponents(getVssTreeModel(support, b), issues)),
                new VssComponentRestoreSetCalculation(new ComponentPathSupport(treePathFactory), restoreVssComponentServices),
                networkConnectionManagerFactoryProvider.snap(),
                restoreNetworkConnectionFactory,
                new RestoreManagerServiceFactory(strRes),
                restoreLocationPolicy,
                fileTesterService,
                postRestoreHookFactory);
        };
    }

    /**
     * Narrows the backup's VSS tree in two steps: first to entries whose backup succeeded, then to
     * those in the support's writer selection model.
     */
    private VssTreeModel getVssTreeModel(RestoreScanConfigurationSupport support, BackupInfo b)
            throws IOException
    {
        return b.getVssTreeModel().filterOnBackupSucceeded()
                .filterOnRestoreSelection(support.getWriterSelectionModel());
    }
}
