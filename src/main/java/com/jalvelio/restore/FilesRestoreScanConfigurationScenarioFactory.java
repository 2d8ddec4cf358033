/*
 * Produces, for a restore that involves only files, a RestoreScanConfigurationFactory whose
 * configurations pair the caller's file selection editor, backup info and location policy with VSS
 * collaborators that are all disabled, constant or empty. The five injected services are held in
 * fields and passed into every configuration, so all configurations built from one instance share
 * them. Nothing is built until the returned factory is invoked, and each invocation builds a fresh
 * support and configuration.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.DefaultVssSubcomponentMessageResolver;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.stage.manager.factories.RestoreManagerServiceFactory;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the scan configuration of a restore of files only: the selection is the given file
 * selection, no VSS writer component is selected, and the items go where the given location policy
 * sends them.
 */
@Component
public class FilesRestoreScanConfigurationScenarioFactory {
    /**
     * These collaborators are injected once and reused by every configuration that any returned
     * factory builds.
     */
    private final StringResource strRes;
    private final VssPathResolver vssPathResolver;
    /**
     * Not handed to configurations directly: each configuration gets the result of its snap()
     * call, taken when that configuration is built.
     */
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    private final FileTesterService fileTesterService;

    @Autowired
    public FilesRestoreScanConfigurationScenarioFactory(
            StringResource strRes,
            VssPathResolver vssPathResolver,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
            FileTesterService fileTesterService) {
        this.strRes = strRes;
        this.vssPathResolver = vssPathResolver;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
        this.fileTesterService = fileTesterService;
    }

    /**
     * Each configuration the returned factory creates gets its own support and writer selection;
     * the file selection editor is shared by them.
     */
    public RestoreScanConfigurationFactory createConfigurationFactory(
            TreePathFactory treePathFactory,
            BasicLayeredSelectionModelEditor filesSelectionModelEditor,
            BackupInfo backupInfo,
            RestoreLocationPolicy restoreLocationPolicy) {
        // The lambda captures the four arguments, so every configuration it creates uses the same
        // tree path factory, selection editor, backup info and location policy; its own argument,
        // the reboot item tracker factory, is not used in the body.
        return restoreAtRebootItemTrackerFactory -> {
            // No writer component is selected, so the restore never involves VSS.
            RestoreScanConfigurationSupport support =
                    new RestoreScanConfigurationSupport(
                            strRes,
                            vssPathResolver,
                            Collections.emptySet(),
                            SelectionSpecFactory.constant(new BasicSelectionSpec()),
                            VolumeShadowCopyService.DISABLED,
                            VssExplicitInclusionServiceFactory.empty(),
                            VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
                            VssOfflineEntityDetector.EMPTY);

            // Every component message and issue resolver and the restore set calculation get an
            // empty component list, and the (b, issues) function returns an empty list whatever it
            // is given. Only the file selection editor, backup info, network pieces, location
            // policy and file tester carry real input. The argument order must follow the
            // RestoreScanConfiguration constructor.
            return new RestoreScanConfiguration(
                    support,
                    filesSelectionModelEditor,
                    backupInfo,
                    DefaultVssComponentMessageResolver.restoreComponentAdded(strRes, Collections.emptyList()),
                    DefaultVssSubcomponentMessageResolver.restoreSubcomponentAdded(strRes, Collections.emptyList()),
                    DefaultVssComponentMessageResolver.restoreComponentSucceeded(strRes, Collections.emptyList()),
                    DefaultVssComponentIssueResolver.restoreFailed(Collections.emptyList()),
                    DefaultVssComponentIssueResolver.restoreNone(Collections.emptyList()),
                    (b, issues) -> Collections.emptyList(),
                    new VssComponentRestoreSetCalculation(new ComponentPathSupport(treePathFactory), Collections.emptyList()),
                    networkConnectionManagerFactoryProvider.snap(),
                    restoreNetworkConnectionFactory,
                    new RestoreManagerServiceFactory(strRes),
                    restoreLocationPolicy,
                    fileTesterService,
                    PostRestoreHook.Factory.EMPTY);
        };
    }
}
