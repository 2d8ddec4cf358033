package com.jalvelio.service.web;

import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ClientUserAgentBuilder;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.JavaPackageVersionProvider;
import com.jalvelio.cloud.OperatingSystemInfo;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.SlaveAccountUrlProvider;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.StorageServerClient;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.cloud.VmInfo;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.file.FileService;
import com.jalvelio.host.HostInfo;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.cloud.StoragePlatformProviderImpl;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProvider;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProviderImpl;
import com.jalvelio.service.proxy.ProxyModelIO;
import com.jalvelio.shared.app.ApplicationInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.lang.management.ManagementFactory;
import java.util.Optional;
import java.util.OptionalLong;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The storage platform pieces the account routes need: the client's User-Agent, the platform's
 * error translation and the platform of the machine's account.
 */
@Configuration
public class AccountWebConfig {

    /**
     * "name-edition/version (…)" from the jar's Version section, the brand and this host; the only
     * licence the client claims is its edition's. The host part is the processor count and memory
     * size: the CPUID details of HostInfoService need the x86 native library, which is not here.
     */
    @Bean
    ClientUserAgent clientUserAgent(ApplicationInfo app, BrandInformation brand) {
        // The jar name loses only a trailing ".jar": "client.jar" gives "client", while
        // "a.jar.bak" is kept whole. A missing brand id becomes an empty string, and the licence
        // list holds exactly one entry.
        com.jalvelio.cloud.ApplicationInfo info = new com.jalvelio.cloud.ApplicationInfo(
                app.getJarName().replaceFirst("\\.jar$", ""),
                app.getClientEdition().name(),
                app.getLongClientVersion(),
                Strings.nullToEmpty(brand.getBrandId()),
                "",
                Integer.toString(app.getBrandCompatibilityVersion()),
                app.getJreCompatibilityVersion(),
                app.getStoragePlatformProtocolVersion(),
                null,
                ImmutableList.of(new com.jalvelio.cloud.ApplicationInfo.Licence(app.getClientEdition().getLicenceId())));
        // Total memory comes from the com.sun.management variant of the MXBean, in bytes; the cast
        // fails on a runtime whose bean is not that type. The three empty values are the CPUID
        // details.
        return new ClientUserAgentBuilder()
                .setApplicationInfo(info)
                .setVmInfo(VmInfo.INFO)
                .setOperatingSystemInfo(OperatingSystemInfo.INFO)
                .setHostInfo(new HostInfo(Runtime.getRuntime().availableProcessors(), OptionalLong.of(
                        ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize()),
                        Optional.empty(), Optional.empty(), Optional.empty()))
                .setJavaPackageVersion(new JavaPackageVersionProvider().getJavaPackageVersion())
                .build();
    }

    @Bean
    ErrorManager errorManager(StringResource strRes, ObjectMapper objectMapper) {
        return new ErrorManager(strRes, objectMapper);
    }

    /**
     * Declared as the concrete type so that proxySupplier can use its getProxy.
     */
    @Bean
    StoragePlatformProviderImpl storagePlatformProvider(ConfigSettingStore settingStore, StringResource strRes,
            ErrorManager errorManager, KeyringWriter keyringWriter, FileService fileService,
            SyncTokenService syncTokenService, ConnectionService connectionService, ObjectMapper objectMapper,
            ClientUserAgent clientUserAgent, RequestManager requestManager, EventBus eventBus,
            SlaveAccountUrlProvider slaveAccountUrlProvider, ProxyModelIO proxyModelIO) {
        return new StoragePlatformProviderImpl(settingStore, strRes, errorManager, keyringWriter, fileService,
                syncTokenService, connectionService, objectMapper, clientUserAgent, requestManager, eventBus,
                slaveAccountUrlProvider, proxyModelIO);
    }

    /**
     * The proxy of the platform's connections, for those made outside a StoragePlatform (the
     * remote tunnel).
     */
    @Bean
    ProxySupplier proxySupplier(StoragePlatformProviderImpl storagePlatformProvider) {
        // The proxy is read on every call, so a changed proxy applies to the next connection.
        return storagePlatformProvider::getProxy;
    }

    /**
     * A client of the account's storage server, at the address the last account lookup stored.
     */
    @Bean
    StorageServerClientProvider storageServerClientProvider(ConfigSettingStore settingStore,
            ClientUserAgent clientUserAgent, ConnectionService connectionService, ObjectMapper objectMapper) {
        // Each call builds a new client and reads the address setting afresh, so a newly stored
        // address takes effect on the next call.
        return () -> new StorageServerClient(clientUserAgent,
                new StoragePlatformEndPoint(StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(settingStore)),
                connectionService, objectMapper);
    }

    /**
     * The platform side of the insight queries: the connected account's scan analysis manager.
     */
    @Bean
    StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider(StringResource strRes,
            AccountSettingsManager accountSettingsManager, RequestManager requestManager,
            StorageServerClientProvider storageServerClientProvider) {
        return new StoragePlatformScanAnalysisManagerProviderImpl(strRes, accountSettingsManager, requestManager,
                storageServerClientProvider);
    }
}
