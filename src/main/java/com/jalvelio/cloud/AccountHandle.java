package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Account handle object identifying an account and its storage server.
 */
class AccountHandle {
    /**
     * Account identifier.
     */
    @JsonProperty(value = "AccountGuid", required = true)
    private String id;

    /**
     * SP address.
     */
    @JsonProperty(value = "StorageServer", required = true)
    private String storageServer;

    /**
     * Constructor for AccountHandle
     */
    public AccountHandle() {
    }

    /**
     * Get the {@code accountId} value
     *
     * @return the {@code accountId} value.
     */
    public String getId() {
        // Maps the required AccountGuid field; Jackson fails when it is missing.
        return id;
    }

    /**
     * Set the {@code accountId} value.
     *
     * @param id the {@code accountId} value.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the {@code storageServer} value
     *
     * @return the {@code storageServer} value.
     */
    public String getStorageServer() {
        // Maps the required StorageServer field.
        return storageServer;
    }

    /**
     * Set the {@code storageServer} value.
     *
     * @param storageServer the {@code storageServer} value.
     */
    public void setStorageServer(String storageServer) {
        this.storageServer = storageServer;
    }
}
