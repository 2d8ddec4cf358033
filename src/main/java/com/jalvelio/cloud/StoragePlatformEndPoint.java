package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class StoragePlatformEndPoint {

    private final String host;
    private final String baseUri;

    /**
     * The host must not be null; the base URI is always HTTPS with the "/api" prefix.
     */
    public StoragePlatformEndPoint(String host) {
        Preconditions.checkNotNull(host, "host");
        this.host = host;
        this.baseUri = "https://" + host + "/api";
    }

    public String getHost() {
        return host;
    }

    public String getBaseUri() {
        return baseUri;
    }

}
