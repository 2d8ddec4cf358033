/*
 * Fetches an entity's transport key for one collection by trying several servers in turn.
 * forCollection binds a collection id into an inner Collection, which shares the manager's request
 * manager, error manager and clients. A fetch asks the storage platform client first, then the
 * main account server, and in some failure cases each slave account server in list order. Every
 * attempt runs through one helper that sends a GET with retries and decodes a 200 body as bytes.
 * When no fallback succeeds, the storage platform client's error is rethrown and later failures
 * are only logged.
 */
package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TransportKeyManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TransportKeyManager.class);
    
    /**
     * Non-static inner class, so its methods read the enclosing manager's clients and managers
     * directly.
     */
    class Collection
    {
        private final String collectionId;
                
        private Collection(String collectionId)
        {
            this.collectionId = collectionId;
        }
        
        /**
         * Performs a single fetch against the given client. The request goes through the request
         * manager with the caller's retry manager, cancellation check and telemetry session. The
         * status is then checked here, and errorKey plus the client's host form the error context.
         */
        private byte[ ] getTransportKeyFromClient(final String collectionId, final String entityId, final StoragePlatformClient client, final AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, final String errorKey, TelemetrySession telemetrySession) throws IOException, StoragePlatformException
        {
            // For collection "c1" and entity "e7" this gives "/client/c1/e7/transportKey".
            final String path = "/client/" + collectionId + "/" + entityId + "/transportKey";
            
            // The GET is built inside create, carrying the credentials and a JSON Accept header,
            // rather than being built once up front.
            SingleServerRequestFactory sendRequestFn = new SingleServerRequestFactory()
            {
                @Override
                public Request create()
                {
                    return client.GET(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
                }

                @Override
                public String getContextErrorKey()
                {
                    return errorKey;
                }
                
                @Override
                public String[ ] getContextErrorArguments()
                {
                    return new String[ ]{ client.getHost() };
                }
            };
            
            ContentResponse response = requestManager.sendRequestWithRetries(
                    sendRequestFn,
                    RequestManager.ANY_STATUS_CODE,
                    retryManager,
                    cancellationCheck,
                    telemetrySession);
            int status = response.getStatus();
            // Only 200 is success; the JSON body is parsed into the key bytes.
            if (status == 200)
            {
                return client.parseJsonEntity(response, byte[ ].class);
            }
            else
            {
                // Any other status, including other 2xx codes, becomes the exception the error
                // manager resolves for it.
                throw errorManager.resolve(status, response);
            }
        }

        /**
         * Public entry point. An IOException or platform error from the storage platform client
         * moves on to the main account server. The slaves are consulted only if that server
         * answers 404 or fails with an IOException. Whatever the later outcome, a failure surfaces
         * as the first server's error ssEx.
         */
        byte[ ] getTransportKeyFromClient(String entityId, AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException
        {
            try
            {
                LOGGER.debug("Getting transport key from SS");
                return getTransportKeyFromClient(collectionId,
                        entityId,
                        storagePlatformClient,
                        credentials,
                        retryManager,
                        cancellationCheck,
                        "could.not.get.transport.key.from.storageserver.0",
                        telemetrySession);
            }
            catch (IOException | StoragePlatformException ssEx)
            {
                try
                {
                    LOGGER.debug("Getting transport key from AS");
                    return getTransportKeyFromClient(collectionId,
                            entityId,
                            mainAccountServerClient,
                            credentials,
                            retryManager,
                            cancellationCheck,
                            "could.not.get.transport.key.from.accountserver.0",
                            telemetrySession);
                }
                catch (StoragePlatformException asEx)
                {
                    // A 404 is the only platform error that moves on to the slaves; any other
                    // status skips them.
                    if (asEx.getStatus() == 404)
                    {
                        Optional<byte[ ]> transportKeyFromSlaveAS = getTransportKeyFromSlaveAS(entityId, credentials, retryManager, cancellationCheck, telemetrySession);
                        if (transportKeyFromSlaveAS.isPresent())
                            return transportKeyFromSlaveAS.get();
                    }
                    
                    LOGGER.debug("Could not get transport key from AS", asEx);
                    // Rethrows the storage platform client's failure, not the account server's.
                    throw ssEx;
                }
                catch (IOException asEx)
                {
                    // An I/O failure on the main account server also falls through to the slaves.
                    Optional<byte[ ]> transportKeyFromSlaveAS = getTransportKeyFromSlaveAS(entityId, credentials, retryManager, cancellationCheck, telemetrySession);
                    if (transportKeyFromSlaveAS.isPresent())
                        return transportKeyFromSlaveAS.get();
                    
                    LOGGER.debug("Could not get transport key from AS", asEx);
                    throw ssEx;
                }
            }
        }
        
        /**
         * Returns the first key any slave yields, trying them in list order. Each failure is
         * logged at debug level and swallowed so the loop continues. The result is empty when the
         * list is empty or every slave fails, and the caller then rethrows its original error.
         */
        private Optional<byte[ ]> getTransportKeyFromSlaveAS(String entityId, AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
        {
            for (AccountServerClient slaveAccountServerClient : slaveAccountServerClients)
            {
                try
                {
                    return Optional.of(getTransportKeyFromClient(collectionId,
                            entityId,
                            slaveAccountServerClient,
                            credentials,
                            retryManager,
                            cancellationCheck,
                            "could.not.get.transport.key.from.accountserver.0",
                            telemetrySession));
                }
                catch (StoragePlatformException | IOException ex)
                {
                    LOGGER.debug("Could not get transport key from slave AS", ex);
                }
            }
            return Optional.empty();
        }
    }
    
    private final RequestManager requestManager;
    private final AccountServerClient mainAccountServerClient;
    /**
     * Fallback servers, reached only after the main account server has failed as described above.
     */
    private final List<AccountServerClient> slaveAccountServerClients;
    private final StoragePlatformClient storagePlatformClient;
    private final ErrorManager errorManager;
    
    TransportKeyManager(RequestManager requestManager, AccountServerClient mainAccountServerClient, List<AccountServerClient> slaveAccountServerClients, StoragePlatformClient storagePlatformClient, ErrorManager errorManager)
    {
        this.requestManager = requestManager;
        this.mainAccountServerClient = mainAccountServerClient;
        this.slaveAccountServerClients = slaveAccountServerClients;
        this.storagePlatformClient = storagePlatformClient;
        this.errorManager = errorManager;
    }
    
    Collection forCollection(String collectionId)
    {
        return new Collection(collectionId);
    }
}
