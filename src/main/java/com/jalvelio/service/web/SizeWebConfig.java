/*
 * Spring configuration for size calculation. treeWalkerFactory ties the scan entry cache to three
 * settings through an adapter, and sizeCalculationContext returns a function that SizeController
 * applies once per request with its issue handler. Each call gathers the storage system, the file
 * selections of the FileSelectionService beans and the VSS services of that moment, and packs them
 * with the shared beans into a SizeCalculationTasklet.Context.
 */
package com.jalvelio.service.web;

import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.disk.cache.ScanEntryCacheSettings;
import com.jalvelio.disk.cache.ScanEntryDiskCachePath;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.service.backupset.LocalFilesSelection;
import com.jalvelio.service.size.SizeCalculationTasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ScanEntryCacheEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheRangeSizeSetting;
import com.jalvelio.shared.settings.ScanEntryCacheThresholdSetting;
import com.jalvelio.vss.VolumeShadowCopyService;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What a size calculation of the backup selection needs: the tree walker with its scan entry cache
 * (as the cache settings say), and what a backup scans: the local files selection, the VSS features
 * and the files other features add.
 */
@Configuration
public class SizeWebConfig {

    @Bean
    TreeWalkerFactory treeWalkerFactory(SettingStore settingStore, ScanEntryCacheEnabledSetting enabled,
                                        ScanEntryCacheRangeSizeSetting rangeSize, ScanEntryCacheThresholdSetting threshold,
                                        TreePathFactory treePathFactory, FileService fileService, StringResource strRes) {
        // The adapter reads each setting from the store on every call, not once here, so a cache
        // setting changed after start-up applies at the next read without rebuilding the factory.
        ScanEntryCacheSettings cacheSettings = new ScanEntryCacheSettings() {
            @Override
            public boolean getCacheEnabled() {
                return enabled.getValue(settingStore);
            }

            @Override
            public int getCacheRangeSize() {
                return rangeSize.getValue(settingStore);
            }

            @Override
            public int getCacheThreshold() {
                return threshold.getValue(settingStore);
            }
        };
        return new TreeWalkerFactory(new ScanEntryCacheFactory(new ScanEntryDiskCachePath(), cacheSettings,
                treePathFactory, fileService, strRes));
    }

    /**
     * Built per calculation, so each one sees the storage system and backup set of the moment and
     * reports the issues of its selection and VSS features to the calculation's handler.
     */
    @Bean
    Function<IssueHandler, SizeCalculationTasklet.Context> sizeCalculationContext(
            StringResource strRes, SettingStore settingStore, StorageSystemService storageSystemService,
            VolumeShadowCopyService volumeShadowCopyService, LocalFilesSelection localFilesSelection,
            TreePathFactory treePathFactory, TreeWalkerFactory treeWalkerFactory,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            BackupEntryScanSettings backupEntryScanSettings, VssServiceRegistry vssServiceRegistry,
            VssPathResolver vssPathResolver, ObjectProvider<FileSelectionService> fileSelectionServices) {
        return issueHandler -> {
            StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
            // orderedStream gives the FileSelectionService beans in their configured order;
            // snapForSize may return an empty Optional, which flatMap drops, so only features with
            // something to add are listed, and with no such beans the list is empty.
            List<FileSelectionEditorService> fileSelections = fileSelectionServices.orderedStream()
                    .map(service -> service.snapForSize(storageSystem)).flatMap(Optional::stream)
                    .collect(Collectors.toList());
            // Network volumes are registered on the same storage system object that goes into the
            // context, before the context is built.
            fileSelections.forEach(service -> service.registerNetworkVolumes(storageSystem));
            // The network and VSS snapshots and the calculator factory are made anew per call, and
            // the local files function is bound to this calculation's issue handler; strRes,
            // settingStore, the tree walker factory and the scan settings are the same beans for
            // every calculation.
            return new SizeCalculationTasklet.Context(strRes, settingStore, storageSystem, volumeShadowCopyService,
                    localFilesSelection.function(treePathFactory, issueHandler),
                    treeWalkerFactory, networkConnectionManagerFactoryProvider.snap(), backupEntryScanSettings,
                    new CalculatorFunctionsFactoryImpl(strRes),
                    vssServiceRegistry.snapSizeServices(vssPathResolver, settingStore), fileSelections, vssPathResolver);
        };
    }
}
