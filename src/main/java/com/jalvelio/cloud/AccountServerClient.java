/*
 * StoragePlatformClient subtype that adds no behaviour of its own and passes all four constructor
 * arguments straight to its parent.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

public class AccountServerClient extends StoragePlatformClient {

    public AccountServerClient(ClientUserAgent userAgent, StoragePlatformEndPoint storagePlatformEndPoint, ConnectionService connectionService, ObjectMapper jsonMapper) {
        super(userAgent, storagePlatformEndPoint, connectionService, jsonMapper);
    }
}
