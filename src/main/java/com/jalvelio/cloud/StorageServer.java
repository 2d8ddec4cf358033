/*
 * Represents one primary storage server for an account and hands out managers bound to its client.
 * The archive and backup managers are built once in the constructor and shared, while the
 * download, analysis and agents managers are built anew on every call. getUpdates sends one
 * request without retries and returns the parsed update list on 200, otherwise the error manager's
 * resolved exception. getMirrorServers builds a separate client per mirror address, reusing this
 * server's user agent, connections and JSON mapper.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;

public class StorageServer implements BackupServer, ArchiveServer {

    private final Account account;
    private final AccountServerClient mainAccountServerClient;
    private final StorageServerClient storageServerClient;
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final StringResource strRes;
    private final ArchivesManagerFactory archivesManagerFactory;
    private final BackupsManagerFactory backupsManagerFactory;
    private final ArchivesManager archivesManager;
    private final BackupsManager backupsManager;
    private final ObjectMapper objectMapper;
    private final ConnectionService connectionService;
    private final ClientUserAgent clientUserAgent;

    /**
     * Package-private; the factories are called here with the storage server client, so both
     * stored managers work against this server's endpoint.
     */
    StorageServer(
            Account account,
            AccountServerClient mainAccountServerClient,
            StorageServerClient storageServerClient,
            RequestManager requestManager,
            ErrorManager errorManager,
            StringResource strRes,
            ArchivesManagerFactory archivesManagerFactory,
            BackupsManagerFactory backupsManagerFactory,
            ObjectMapper objectMapper,
            ConnectionService connectionService,
            ClientUserAgent clientUserAgent) {
        this.account = account;
        this.mainAccountServerClient = mainAccountServerClient;
        this.storageServerClient = storageServerClient;
        this.requestManager = requestManager;
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.archivesManagerFactory = archivesManagerFactory;
        this.backupsManagerFactory = backupsManagerFactory;
        this.objectMapper = objectMapper;
        this.connectionService = connectionService;
        this.clientUserAgent = clientUserAgent;
        this.archivesManager = archivesManagerFactory.create(storageServerClient);
        this.backupsManager = backupsManagerFactory.create(storageServerClient);
    }
    
    @Override
    public String getDisplayName() {
        // The display name is the resource text for key storageserver.0 filled with this server's
        // host.
        return strRes.format("storageserver.0", storageServerClient.getHost());
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Sends directly through the client instead of the request manager, so no retries apply.
     * Transport failures come back as the error manager's exceptions, and errorManager.resolve
     * turns any status other than 200, including 204, into an exception.
     */
    public UpdateList getUpdates(AccountCredentials credentials) throws IOException, StoragePlatformException {
        Request request = storageServerClient
                .GET("/client/account/updates", credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
        ContentResponse response = storageServerClient.send(errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return storageServerClient.parseJsonEntity(response, UpdateList.class);
        } else {
            throw errorManager.resolve(status, response);
        }
    }

    public DownloadManager getDownloadManager() {
        return new DownloadManager(storageServerClient, errorManager);
    }

    @Override
    public ArchivesManager getArchivesManager() {
        return archivesManager;
    }

    @Override
    public BackupsManager getBackupsManager() {
        return backupsManager;
    }

    public AnalysisManager getAnalysisManager() {
        // Passes both the main account server client and this storage server's client to the
        // analysis implementation.
        StoragePlatformAnalysisManager storagePlatformAnalysisManager = new StoragePlatformAnalysisManager.Impl(strRes, requestManager, mainAccountServerClient, storageServerClient);
        return new AnalysisManager(strRes, storagePlatformAnalysisManager);
    }

    public AgentsManager getAgentsManager() {
        return new AgentsManager(
                storageServerClient,
                getDownloadManager());
    }

    public StoragePlatformClient getStorageServerClient() {
        return storageServerClient;
    }

    public List<MirrorServer> getMirrorServers() {
        ImmutableList.Builder<MirrorServer> builder = ImmutableList.builder();
        for (String address : account.getMirrorServers()) {
            StoragePlatformClient mirrorServerClient = new StoragePlatformClient(
                    clientUserAgent,
                    new StoragePlatformEndPoint(address),
                    connectionService,
                    objectMapper);
            // Mirrors share this server's factories and string resource but not its error manager
            // or request manager.
            builder.add(new MirrorServer(
                    strRes,
                    mirrorServerClient,
                    archivesManagerFactory,
                    backupsManagerFactory));
        }
        return builder.build();
    }

}
