package com.jalvelio.cloud;

/**
 * Provides a StorageServerClient instance in the current storage server
 * context.
 */
public interface StorageServerClientProvider {

    /**
     * May return a different client whenever the current storage server context changes.
     */
    StorageServerClient get();

}
