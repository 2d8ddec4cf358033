/*
 * Holds the services shared across backup servers and, on each create call, builds a
 * BackupsManagerImpl for a given StoragePlatformClient.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.settings.SettingStore;

class BackupsManagerFactory {

    private final StringResource strRes;
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final SettingStore settings;
    private final FileService fileService;
    private final TransportKeyManagerFactory transportKeyManagerFactory;
    private final SyncTokenService syncTokenService;
    private final ProxySupplier proxySupplier;

    BackupsManagerFactory(StringResource strRes, RequestManager requestManager, ErrorManager errorManager, SettingStore settings, FileService fileService, TransportKeyManagerFactory transportKeyManagerFactory, SyncTokenService syncTokenService, ProxySupplier proxySupplier) {
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.requestManager = requestManager;
        this.settings = settings;
        this.fileService = fileService;
        this.transportKeyManagerFactory = transportKeyManagerFactory;
        this.syncTokenService = syncTokenService;
        this.proxySupplier = proxySupplier;
    }

    /**
     * Every call builds a fresh MissingFilesManager and TransportKeyManager around the passed
     * client, while the string resources, request and error managers, settings, file service, sync
     * token service and proxy supplier are shared. Nothing is cached, so two calls with the same
     * client yield two separate managers.
     */
    BackupsManager create(StoragePlatformClient backupServerClient) {
        MissingFilesManager missingFilesManager = new MissingFilesManager(backupServerClient, errorManager, strRes);
        TransportKeyManager transportKeyManager = transportKeyManagerFactory.create(backupServerClient);
        return new BackupsManagerImpl(backupServerClient, strRes, requestManager, errorManager, settings, missingFilesManager, transportKeyManager, fileService, syncTokenService, proxySupplier);
    }

}
