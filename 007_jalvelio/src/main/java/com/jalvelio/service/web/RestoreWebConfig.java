package com.jalvelio.service.web;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.local.copy.LocalCopyBaseFinder;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.local.copy.LocalCopyIOService;
import com.jalvelio.service.local.copy.LocalCopyMetaInfo;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.jalvelio.shared.startup.AppLocations;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the restore routes need that nothing else declares: the local copy feature (its model in
 * the config folder, its default target under the shared program data folder), through which the
 * locations and the backup listing read the local copies.
 */
@Configuration
public class RestoreWebConfig {

    @Bean
    public BackupMetadataService backupMetadataService(FileService fileService, ObjectMapper objectMapper) {
        return new BackupMetadataService(fileService, objectMapper);
    }

    @Bean
    public LocalCopyFeatureService localCopyFeatureService(ObjectMapper objectMapper, FileService fileService, StringResource strRes,
                                                           AppLocations appLocations, TreePathFactory treePathFactory,
                                                           ProfileSettingsFactory profileSettingsFactory,
                                                           LocalCopyBaseFinder localCopyBaseFinder,
                                                           CredentialsManagerService credentialsManagerService,
                                                           LocationModelValidationService modelValidationService,
                                                           BackupMetadataService backupMetadataService,
                                                           @Qualifier("LocalCopyFileAccessAspect") FileTesterService.AccessAspect accessAspect,
                                                           MetaDataUtils metaDataUtils) {
        LocalCopyIOService io = new LocalCopyIOService(objectMapper, fileService, strRes, LocalCopyMetaInfo.MODEL_NAME,
                appLocations.getConfigDir().toPath().resolve(LocalCopyMetaInfo.MODEL_NAME));
        return new LocalCopyFeatureService(io, strRes, treePathFactory, profileSettingsFactory, localCopyBaseFinder,
                appLocations.getSharedProgramDataDir().toPath().resolve("LocalCopy"), credentialsManagerService,
                modelValidationService, fileService, backupMetadataService, accessAspect, metaDataUtils);
    }
}
