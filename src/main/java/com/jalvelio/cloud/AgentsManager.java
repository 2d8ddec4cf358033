/*
 * Downloads agent installers from the storage server. Each public method turns its fixed path into
 * a full URL with the client's resolveUri and hands that URL to DownloadManager, returning its
 * stream source; failures surface as IOException or StoragePlatformException.
 */
package com.jalvelio.cloud;

import java.io.IOException;

public class AgentsManager {

    private final StoragePlatformClient storageServerClient;
    private final DownloadManager downloadManager;

    AgentsManager(StoragePlatformClient storageServerClient, DownloadManager downloadManager) {
        this.storageServerClient = storageServerClient;
        this.downloadManager = downloadManager;
    }

    public DownloadStreamSource downloadRehydrationServiceInstaller() throws IOException, StoragePlatformException {
        return downloadStreamSource("/agents/instantdataservice");
    }

    public DownloadStreamSource downloadInstantDataAgent() throws IOException, StoragePlatformException {
        return downloadStreamSource("/agents/weblaunch?agent=InstantData");
    }

    private DownloadStreamSource downloadStreamSource(String path) throws IOException, StoragePlatformException {
        String url = storageServerClient.resolveUri(path);
        return downloadManager.download(url);
    }
}
