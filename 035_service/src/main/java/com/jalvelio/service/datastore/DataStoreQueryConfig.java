package com.jalvelio.service.datastore;

import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProvider;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProviderImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up the data store services in this package by component scan.
 */
@Configuration
@ComponentScan
public class DataStoreQueryConfig {

    /**
     * The platform side of the queries: the connected account's scan analysis manager.
     */
    @Bean
    StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider(StringResource strRes,
            AccountSettingsManager accountSettingsManager, ConfigSettingStore settingStore, RequestManager requestManager,
            ClientUserAgent clientUserAgent, ConnectionService connectionService, ObjectMapper objectMapper) {
        return new StoragePlatformScanAnalysisManagerProviderImpl(strRes, accountSettingsManager, settingStore,
                requestManager, clientUserAgent, connectionService, objectMapper);
    }
}
