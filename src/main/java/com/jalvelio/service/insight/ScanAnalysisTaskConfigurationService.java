/*
 * Builds, for one setting store and cancellation token, a provider whose every call assembles a
 * fresh scan analysis configuration: it reads the storage system, parses the volume records' mount
 * points into scan roots, snaps the file selection services for backup and wraps all of it with a
 * stage manager factory. The stage manager's visitor factory uses volumeOf to map each walked
 * mount point back to its volume record, so that record's id and network flag go with every
 * visited entry. Nothing is resolved when createProvider itself runs, and the service keeps no
 * state between provider calls.
 */
package com.jalvelio.service.insight;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.backupset.LocalFilesSelection;
import com.jalvelio.service.insight.calculations.AnalysisStageManagerFactory;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.services.ScanAnalysisAdditionalInfoService;
import com.jalvelio.service.insight.services.ScanAnalysisAdditionalInfoServiceFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.talrotro.archiving.ArchivingFeature;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the configuration provider of one insight scan: the scan walks the volumes and network
 * shares of its volume records, each from its mount point; each item is indexed with the id of its
 * volume record, and told selected or not against the selection a backup takes: the local files
 * selection (the backup set, the global exclusions and the full system) and the files of the file
 * selection features (network shares, Capita), with no VSS writer files.
 */
@Component
public class ScanAnalysisTaskConfigurationService {

    private final StringResource strRes;
    private final StorageSystemService storageSystemService;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final LocalFilesSelection localFilesSelection;
    /**
     * Read through the provider at each provider call, so the file selection services are
     * collected then, in their bean order, and not at startup.
     */
    private final ObjectProvider<FileSelectionService> fileSelectionServices;
    private final TreeWalkerFactory treeWalkerFactory;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final ScanAnalysisAdditionalInfoServiceFactory additionalInfoServiceFactory;
    private final ArchivingFeature archivingFeature;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public ScanAnalysisTaskConfigurationService(StringResource strRes, StorageSystemService storageSystemService,
            VolumeShadowCopyService volumeShadowCopyService, LocalFilesSelection localFilesSelection,
            ObjectProvider<FileSelectionService> fileSelectionServices,
            TreeWalkerFactory treeWalkerFactory, NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            ScanAnalysisAdditionalInfoServiceFactory additionalInfoServiceFactory, ArchivingFeature archivingFeature,
            AccountSettingsManager accountSettingsManager) {
        this.strRes = strRes;
        this.storageSystemService = storageSystemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.localFilesSelection = localFilesSelection;
        this.fileSelectionServices = fileSelectionServices;
        this.treeWalkerFactory = treeWalkerFactory;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.additionalInfoServiceFactory = additionalInfoServiceFactory;
        this.archivingFeature = archivingFeature;
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * The token passed here goes unchanged into every ScanAnalysisConfiguration this provider
     * returns; the setting store is read again on each provider call, so a provider made once
     * follows later changes of the storage system.
     */
    public ScanAnalysisTaskConfigurationProvider createProvider(SettingStore settingStore, CancellationToken cancellationToken) {
        return (issueHandler, volumes, agentFileIndexService, mounts) -> {
            StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
            TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
            // One scan root per volume record, in record order; two records with the same mount
            // point give that root twice, and no records give no roots.
            List<TreePath> scanRoots = volumes.stream().map(volume -> treePathFactory.parse(volume.getMountPoint())).toList();
            // One additional info service per provider call, shared by every visitor the stage
            // manager factory creates during that scan.
            ScanAnalysisAdditionalInfoService additionalInfoService = additionalInfoServiceFactory.create();
            // Read once per provider call, so all visitors of one scan get the same archiving flag
            // even if support changes while it runs.
            boolean archivingSupported = archivingFeature.isSupported();
            // A service whose snapForBackup returns an empty Optional is dropped by the flatMap;
            // the remaining list is used twice, for network volume registration below and as the
            // feature file selections of the scan configuration.
            List<FileSelectionEditorService> fileSelections = fileSelectionServices.orderedStream()
                    .map(service -> service.snapForBackup(storageSystem)).flatMap(Optional::stream).toList();
            // Registration runs on every provider call against the storage system of that call,
            // before the stage manager factory and the scan configuration are built.
            fileSelections.forEach(service -> service.registerNetworkVolumes(storageSystem));
            AnalysisStageManagerFactory stageManagerFactory = new AnalysisStageManagerFactory(strRes, storageSystem,
                    treeWalkerFactory,
                    (accumulator, mountPoint) -> {
                        // Throws IllegalStateException when no record's mount point holds the
                        // walked mount point, so creating the visitor for that mount point fails.
                        DataStoreAgentVolumeIndexRecord volume = volumeOf(volumes, mountPoint, treePathFactory);
                        // The network flag compares the enum constant's name with the record's
                        // volume type string; any other type, and a null type, gives false,
                        // because equals is called on the constant's name.
                        return new ScanAnalysisScanEntryVisitor(accumulator, agentFileIndexService, volume.getVolumeId(),
                                DataStoreAgentVolumeIndexRecord.VolumeType.NETWORK.name().equals(volume.getVolumeType()),
                                archivingSupported, additionalInfoService, strRes);
                    },
                    networkConnectionManagerFactoryProvider.snap());
            // The account id is empty when the account info holds no credentials; the empty
            // BasicSelectionSpec given as writer spec and the disabled VSS translation are what
            // keep writer files out of the computed backup selection.
            ScanAnalysisScanConfiguration scanConfiguration = new ScanAnalysisScanConfiguration(
                    accountSettingsManager.getAccountInfo().getAccountCredentials().map(AccountCredentials::getAccountId),
                    volumeShadowCopyService,
                    localFilesSelection.function(treePathFactory, issueHandler),
                    fileSelections,
                    SelectionSpecFactory.constant(new BasicSelectionSpec()),
                    VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
                    scanRoots,
                    stageManagerFactory);
            // A new calculator functions factory per configuration, so no scan shares one with
            // another.
            return new ScanAnalysisConfiguration(storageSystem, scanConfiguration, cancellationToken,
                    new CalculatorFunctionsFactoryImpl(strRes));
        };
    }

    /**
     * The volume record of a scanned mount point: the one whose mount point holds it most closely.
     */
    private static DataStoreAgentVolumeIndexRecord volumeOf(Collection<DataStoreAgentVolumeIndexRecord> volumes,
            TreePath mountPoint, TreePathFactory treePathFactory) {
        // Example: with records mounted at "/" and "/home", a walked mount point "/home/data"
        // starts with both, and "/home" has more path elements, so its record is returned; between
        // records of equal depth, Stream.max keeps the earlier one in the collection's order.
        return volumes.stream()
                .filter(volume -> mountPoint.startsWith(treePathFactory.parse(volume.getMountPoint())))
                .max(Comparator.comparingInt(volume -> treePathFactory.parse(volume.getMountPoint()).getElementCount()))
                .orElseThrow(() -> new IllegalStateException("No volume record holds " + mountPoint));
    }
}
