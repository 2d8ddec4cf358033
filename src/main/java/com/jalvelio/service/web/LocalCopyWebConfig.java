/*
 * Builds the beans of the local copy feature by hand: a metadata service, the IO service that
 * reads and writes the copy's model, and the feature service that ties them to the credentials,
 * validation and file access beans.
 */
package com.jalvelio.service.web;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.local.copy.LocalCopyBaseFinder;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.local.copy.LocalCopyIOService;
import com.jalvelio.service.local.copy.LocalCopyMetaInfo;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;
import com.talrotro.meta.MetaDataUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The local copy feature: its model lives in LocalCopyModel.json under the config folder, and a
 * copy goes by default to the "localcopy" folder of the program data.
 */
@Configuration
public class LocalCopyWebConfig {

    @Bean
    public BackupMetadataService backupMetadataService(FileService fileService, ObjectMapper objectMapper) {
        // One instance serves both LocalCopyBaseFinder and LocalCopyFeatureService below, where
        // Spring passes in this same bean.
        return new BackupMetadataService(fileService, objectMapper);
    }

    @Bean
    public LocalCopyIOService localCopyIOService(ObjectMapper objectMapper, FileService fileService, StringResource strRes,
            ConfigPath configPath) {
        // The model name is passed as is and also resolved against the config path, which gives
        // the file the service uses.
        return new LocalCopyIOService(objectMapper, fileService, strRes, LocalCopyMetaInfo.MODEL_NAME,
                configPath.resolve(LocalCopyMetaInfo.MODEL_NAME));
    }

    /**
     * The qualifier picks the AccessAspect bean named LocalCopyFileAccessAspect from among the
     * beans of that type.
     */
    @Bean
    public LocalCopyFeatureService localCopyFeatureService(LocalCopyIOService localCopyIOService, StringResource strRes,
            TreePathFactory treePathFactory, ProfileSettingsFactory profileSettingsFactory, FileService fileService,
            SharedProgramDataDirectoryLocation programData, CredentialsManagerService credentialsManagerService,
            LocationModelValidationService modelValidationService, BackupMetadataService backupMetadataService,
            @Qualifier("LocalCopyFileAccessAspect") FileTesterService.AccessAspect fileAccessAspect,
            MetaDataUtils metaDataUtils) {
        // LocalCopyBaseFinder is created here rather than as a bean, so only this service holds
        // it; getAbsoluteFile resolves a relative program data path against the working directory
        // before the default folder is appended.
        return new LocalCopyFeatureService(localCopyIOService, strRes, treePathFactory, profileSettingsFactory,
                new LocalCopyBaseFinder(fileService, backupMetadataService),
                programData.getSharedProgramDataDir().getAbsoluteFile().toPath().resolve("localcopy"), credentialsManagerService,
                modelValidationService, fileService, backupMetadataService, fileAccessAspect, metaDataUtils);
    }
}
