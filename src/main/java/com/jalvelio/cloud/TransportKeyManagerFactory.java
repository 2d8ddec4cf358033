/*
 * Holds the request manager, error manager and account server clients that every transport key
 * manager shares, and builds one manager per storage platform client. The first server tried is
 * the only part that differs between managers.
 */
package com.jalvelio.cloud;

import java.util.List;

class TransportKeyManagerFactory
{
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final AccountServerClient mainAccountServerClient;
    private final List<AccountServerClient> slaveAccountServerClients;
    
    TransportKeyManagerFactory (RequestManager requestManager, ErrorManager errorManager, AccountServerClient mainAccountServerClient, List<AccountServerClient> slaveAccountServerClients)
    {
        this.requestManager = requestManager;
        this.errorManager = errorManager;
        this.mainAccountServerClient = mainAccountServerClient;
        this.slaveAccountServerClients = slaveAccountServerClients;
    }
    
    TransportKeyManager create (StoragePlatformClient primaryServerClient)
    {
        // The slave list is passed on as the same reference.
        return new TransportKeyManager(requestManager, mainAccountServerClient, slaveAccountServerClients, primaryServerClient, errorManager);
    }
}
