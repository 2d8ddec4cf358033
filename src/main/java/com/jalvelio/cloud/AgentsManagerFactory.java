/*
 * Spring component that builds a new AgentsManager on each create call. It takes a storage server
 * client from the provider and gives that same client both to the manager and to a new
 * DownloadManager, which also gets the shared ErrorManager.
 */
package com.jalvelio.cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentsManagerFactory {

    private final StorageServerClientProvider storageServerClientProvider;
    private final ErrorManager errorManager;

    @Autowired
    AgentsManagerFactory(StorageServerClientProvider storageServerClientProvider, ErrorManager errorManager) {
        this.storageServerClientProvider = storageServerClientProvider;
        this.errorManager = errorManager;
    }

    public AgentsManager create() {
        StorageServerClient storageServerClient = storageServerClientProvider.get();
        DownloadManager downloadManager = new DownloadManager(storageServerClient, errorManager);
        return new AgentsManager(storageServerClient, downloadManager);
    }
}
