package com.jalvelio.service.web;

import com.jalvelio.TransportKeyException;
import com.jalvelio.TransportKeyProvider;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.XmlParserUtils;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.service.fsr.windows.VolumeGuidTransform;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.vss.DisabledVssClientFactory;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.RestoreVssComponentServiceRegistry;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.local.LocalVssMetaInputStorageService;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Beans the restore routes need that nothing else declares: reading layouts, indexes and backup
 * keys (payloads, backup info, VSS documents, transport key) and the restore
 * engine's scan configuration and calculator functions.
 */
@Configuration
@Import({FilesRestoreScanConfigurationScenarioFactory.class, RestoreNetworkConnectionFactory.class, CalculatorFunctionsFactoryImpl.class})
public class RestoreWebConfig {

    @Bean
    public Payloads payloads(FileService fileService) {
        return new Payloads(fileService);
    }

    /**
     * The backup's transport key from the storage platform, for a backup whose layout the account's
     * key does not open.
     */
    @Bean
    public TransportKeyProvider transportKeyProvider(BackupAccountResolverFactory backupAccountResolverFactory) {
        // The account is resolved again on every call, so the key is fetched with the account
        // current at that time.
        return (credentials, backupDateInSeconds) -> {
            try {
                // Retries are disabled, cancellation never fires and telemetry is off, so this is
                // one plain attempt.
                return Optional.of(new SecureKey(backupAccountResolverFactory.builder().build().resolve().getStorageServer()
                        .getBackupsManager().getTransportKey(credentials, backupDateInSeconds, RetryManager.disabled(),
                                CancellationCheck.throwInterruptedExceptionIfCancelled(CancellationToken.DISABLED), TelemetrySession.NO_OP)));
            } catch (Exception e) {
                // Any failure, checked or not, reaches callers as TransportKeyException carrying
                // only the message.
                throw new TransportKeyException(e.getMessage());
            }
        };
    }

    /**
     * The VSS documents of a backup; with no VSS here, the client factory is the disabled one.
     */
    @Bean
    public VssMetaInputStorageService vssMetaInputStorageService(TreePathFactory treePathFactory,
                                                                 ObjectProvider<RestoreVssComponentService> restoreVssComponentServices) {
        // The disabled client factory means documents are read from the backup, never from a live
        // VSS. Component services are passed in their declared order, as an empty list when there
        // are none.
        return new LocalVssMetaInputStorageService(treePathFactory, new DisabledVssClientFactory(),
                restoreVssComponentServices.orderedStream().toList(), new XmlParserUtils());
    }

    /**
     * The services that rewrite a restored VSS component for its writer (SQL Server's on Windows;
     * none elsewhere), for the application restores.
     */
    @Bean
    public RestoreVssComponentServiceRegistry restoreVssComponentServiceRegistry(
            ObjectProvider<RestoreVssComponentService> restoreVssComponentServices) {
        // Keeps the beans' declared order. The registry gets an empty list where no component
        // service exists.
        return new RestoreVssComponentServiceRegistry(restoreVssComponentServices.orderedStream().toList());
    }

    /**
     * VSS file paths of restored writers; away from Windows no volume GUID paths occur, so the
     * special path step keeps each path.
     */
    @Bean
    @Conditional(NotWindowsCondition.class)
    public VssPathResolver vssPathResolver(SystemService systemService, TreePathFactory treePathFactory) {
        // The identity transform keeps each path as the writer named it.
        return new VssFileDescriptorPathResolver(systemService, treePathFactory, path -> path);
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    public VssPathResolverProvider vssPathResolverProvider(VssPathResolver vssPathResolver) {
        // The volumes are ignored: every caller gets the same single resolver.
        return volumes -> vssPathResolver;
    }

    /**
     * On Windows a writer names its files under volume GUID paths, which resolve to a mount path of
     * that volume among the given volumes (a backup's or the archive's storage system's).
     */
    @Bean
    @Conditional(WindowsCondition.class)
    public VssPathResolverProvider windowsVssPathResolverProvider(SystemService systemService,
            TreePathFactory treePathFactory) {
        // Each call builds a new resolver over exactly the volumes given, so volume GUID paths
        // resolve only against that list.
        return volumes -> new VssFileDescriptorPathResolver(systemService, treePathFactory,
                new VolumeGuidTransform(treePathFactory, volumes));
    }

    /**
     * Over the storage system's volumes at start (sizes and restores of VSS writers).
     */
    @Bean
    @Conditional(WindowsCondition.class)
    public VssPathResolver windowsVssPathResolver(VssPathResolverProvider vssPathResolverProvider,
            StorageSystemService storageSystemService, SettingStore settingStore) {
        // The volumes are listed once, when the bean is created. Volumes mounted or removed later
        // are not seen by this resolver.
        return vssPathResolverProvider.create(storageSystemService.getStorageSystem(settingStore).listVolumes());
    }

    @Bean
    public BackupInfoFactory backupInfoFactory(StringResource strRes, TreePathFactory treePathFactory, FileService fileService,
                                               SecurityServiceProvider securityServiceProvider, Payloads payloads,
                                               VssMetaInputStorageService vssMetaInputStorageService,
                                               TransportKeyProvider transportKeyProvider,
                                               SnapshotPayloadInputFactory snapshotPayloadInputFactory,
                                               BackupMetadataService backupMetadataService) {
        return new BackupInfoFactory(strRes, treePathFactory, fileService, securityServiceProvider, payloads,
                vssMetaInputStorageService, transportKeyProvider, snapshotPayloadInputFactory, backupMetadataService);
    }
}
