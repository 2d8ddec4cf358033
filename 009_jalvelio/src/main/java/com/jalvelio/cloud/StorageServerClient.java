package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client used to access primary storage servers.
 */
public class StorageServerClient extends StoragePlatformClient {

    public StorageServerClient(
            ClientUserAgent userAgent,
            StoragePlatformEndPoint storagePlatformEndPoint,
            ConnectionService connectionService,
            ObjectMapper jsonMapper) {
        super(userAgent, storagePlatformEndPoint, connectionService, jsonMapper);
    }

}
