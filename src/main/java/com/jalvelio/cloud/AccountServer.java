/*
 * Looks up an account's handle on a main account server and a list of further servers. get reads
 * the handle with the account's credentials, handing one request factory per server, main first,
 * to RequestManager. find instead searches by group, name, password and key on requests that carry
 * no credentials. It asks the main server first and the others in list order until one returns a
 * handle. Both paths turn unexpected statuses into exceptions through ErrorManager and log each
 * attempt with a proxy-dependent message.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.text.MessageFormat;
import java.util.Optional;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.UrlEncoded;
import org.slf4j.Logger;

class AccountServer {
    private static final Logger LOGGER = org.slf4j.LoggerFactory.getLogger(com.jalvelio.cloud.AccountServer.class);

    private final AccountServerClient mainAccountServerClient;
    private final java.util.List<AccountServerClient> clients;
    private final ErrorManager errorManager;
    private final StringResource strRes;
    private final RequestManager requestManager;

    AccountServer(final AccountServerClient mainAccountServerClient, final java.util.List<AccountServerClient> clients, final ErrorManager errorManager, StringResource strRes, RequestManager requestManager) {
        this.mainAccountServerClient = mainAccountServerClient;
        this.clients = clients;
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.requestManager = requestManager;
    }

    /**
     * Builds a fresh list on each call, so the main client always comes first and the shared
     * clients list is left unchanged.
     */
    com.jalvelio.cloud.AccountHandle get(com.jalvelio.cloud.AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws StoragePlatformException, java.io.IOException {
        java.util.List<com.jalvelio.cloud.AccountServerClient> list = Lists.newArrayList();
        list.add(mainAccountServerClient);
        list.addAll(clients);
        return getFromClient(credentials, retryManager, cancellationCheck, list, telemetrySession);
    }

    private com.jalvelio.cloud.AccountHandle getFromClient(final com.jalvelio.cloud.AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, java.util.List<com.jalvelio.cloud.AccountServerClient> clients, TelemetrySession telemetrySession) throws StoragePlatformException, java.io.IOException {
        // Each call of this factory streams a new SingleServerRequestFactory per client in list
        // order. The stream is rebuilt on every call, because a Java stream can be consumed only
        // once.
        MultiServerRequestFactory multiServerRequestFactory = () -> clients.stream().map(client -> new SingleServerRequestFactory() {
            @Override
            public Request create() {
                LOGGER.info(strRes.format(
                        client.selectProxyMessage(
                                "retrieving.storageserver.address.from.accountserver.0.bypassing.proxy",
                                "retrieving.storageserver.address.from.accountserver.0.1",
                                "retrieving.storageserver.address.from.accountserver.0"),
                        client.getHost(), client.getProxy()));

                return client.
                        GET("/client/account", credentials).
                        headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
            }

            @Override
            public String getContextErrorKey() {
                return strRes.getString(client.selectProxyMessage(
                        "could.not.determine.storageserver.from.accountserver.0.bypassing.proxy",
                        "could.not.determine.storageserver.from.accountserver.0.1",
                        "could.not.determine.storageserver.from.accountserver.0"));
            }

            @Override
            public String[] getContextErrorArguments() {
                return new String[]{client.getHost(), client.getProxy()};
            }
        });

        // The predicate r -> true returns true for every response; retries, cancellation and the
        // choice among servers are left to RequestManager and the given RetryManager.
        ContentResponse response = requestManager.sendRequestWithRetries(multiServerRequestFactory, r -> true, retryManager, cancellationCheck, telemetrySession);
        int status = response.getStatus();
        if (status == HttpStatus.Code.OK.getCode()) {
            // The body is parsed through the main client, whichever server answered.
            return mainAccountServerClient.parseJsonEntity(response, com.jalvelio.cloud.AccountHandle.class);
        } else if (status == HttpStatus.Code.NOT_FOUND.getCode()) {
            throw new AccountNotFoundException(strRes, credentials.getAccountId());
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * An IOException from the main server, or an empty result, falls through to the other servers.
     * A StoragePlatformException from the main server is not caught and ends the search.
     */
    java.util.Optional<com.jalvelio.cloud.AccountHandle> find(String groupName, String accountName, String password, String encryptionKey, TelemetrySession telemetrySession) throws StoragePlatformException {
        try {
            Optional<com.jalvelio.cloud.AccountHandle> accountHandleOptional = findFromClient(groupName, accountName, password, encryptionKey, mainAccountServerClient, telemetrySession);
            if (accountHandleOptional.isPresent()) {
                return accountHandleOptional;
            }
            return findFromSlaves(groupName, accountName, password, encryptionKey, telemetrySession);
        } catch (java.io.IOException ex) {
            return findFromSlaves(groupName, accountName, password, encryptionKey, telemetrySession);
        }
    }

    /**
     * Tries each client in order and returns the first handle found. A client that finds nothing,
     * or fails with IOException, is skipped, and the IOException is only logged at debug level. A
     * StoragePlatformException stops the loop. Example: with clients B and C, B throwing
     * IOException and C returning 200, the result is C's handle; if both find nothing, the result
     * is Optional.empty().
     */
    private java.util.Optional<com.jalvelio.cloud.AccountHandle> findFromSlaves(String groupName, String accountName, String password, String encryptionKey, TelemetrySession telemetrySession) throws StoragePlatformException {
        for (com.jalvelio.cloud.AccountServerClient client : clients) {
            try {
                Optional<com.jalvelio.cloud.AccountHandle> accountHandleOptional = findFromClient(groupName, accountName, password, encryptionKey, client, telemetrySession);
                if (!accountHandleOptional.isPresent()) {
                    continue;
                }
                return accountHandleOptional;
            } catch (java.io.IOException ex) {
                LOGGER.debug("Could not find Account from slave AS: " + client.getHost(), ex);
            }
        }

        return Optional.empty();
    }

    /**
     * Searches by name with all four values URL-encoded in the query and no credentials on the
     * request; 200 gives the handle and 404 gives empty.
     */
    private Optional<com.jalvelio.cloud.AccountHandle> findFromClient(String groupName, String accountName, String password, String encryptionKey, StoragePlatformClient client, TelemetrySession telemetrySession) throws StoragePlatformException, java.io.IOException {
        String key = strRes.getString(client.selectProxyMessage(
                "searching.for.account.on.accountserver.at.0.bypassing.proxy",
                "searching.for.account.on.accountserver.at.0.1",
                "searching.for.account.on.accountserver.at.0"));
        LOGGER.info(MessageFormat.format(key, client.getHost(), client.getProxy()));

        String path =
                "/account?group=" + UrlEncoded.encodeString(groupName) +
                        "&account=" + UrlEncoded.encodeString(accountName) +
                        "&password=" + UrlEncoded.encodeString(password) +
                        "&key=" + UrlEncoded.encodeString(encryptionKey);
        Request request = client.GET(path);

        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));

        ContentResponse response = client.send(errorManager, request, telemetrySession);
        int status = response.getStatus();
        if (status == HttpStatus.Code.OK.getCode()) {
            return Optional.of(client.parseJsonEntity(response, com.jalvelio.cloud.AccountHandle.class));
        } else if (status == HttpStatus.Code.NOT_FOUND.getCode()) {
            return Optional.empty();
        } else if (status == HttpStatus.Code.FORBIDDEN.getCode()) {
            final ErrorList errorList = client.parseJsonEntity(response, ErrorList.class);
            for (final ErrorList.Error error : errorList.getErrors()) {
                if (error.getCode() == StoragePlatformError.GroupNotFound.getCode() ||
                        error.getCode() == StoragePlatformError.AccountNotFound.getCode()) {
                    return Optional.empty();
                }
            }

            throw errorManager.resolve(status, errorList);
        }

        throw errorManager.resolve(status, response);
    }
}
