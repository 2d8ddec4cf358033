/*
 * Fetches an account from a storage server, and when the first read fails, turns to the account
 * server to learn where the account now lives. Failed account reads are collected in
 * exceptionStack. On success retrieve returns the account with the client that served it; on
 * failure the latest failure is thrown, carrying the earlier ones as suppressed.
 */
package com.jalvelio.cloud;

import java.io.IOException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BiConsumer;

class AccountSettingsRetriever {

    private final BiConsumer<String, Optional<Exception>> messageConsumer;
    private final Stack<Exception> exceptionStack = new Stack<>();

    AccountSettingsRetriever(BiConsumer<String, Optional<Exception>> messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    Result retrieve(StorageServerServices services, RetryManager retryManager) throws IOException, StoragePlatformException {
        final StorageServerClient initialStorageServerClient = services.getInitialStorageServerClient();
        StorageServerClient storageServerClient = initialStorageServerClient;

        final Optional<Account> account;
        try {
            // The first try on the initial server runs with retries disabled, so a miss goes
            // straight to asking the account server.
            Optional<Account> accountAttempt = getAccount(storageServerClient, RetryManager.disabled(), services);
            if (!accountAttempt.isPresent()) {
                storageServerClient = services.getStorageServerClientFromAccountServer(retryManager);

                // If the account server names a different host, the account is retried there. On
                // the same host, a second try needs a permit from the retry tracker; without one,
                // the first failure stands.
                if (hasAccountMoved(initialStorageServerClient, storageServerClient)) {
                    accountAttempt = getAccount(storageServerClient, retryManager, services);
                } else {
                    RetryTracker tracker = retryManager.getTracker();
                    if (tracker.acquire()) {
                        accountAttempt = getAccount(storageServerClient, retryManager, services);
                    }
                }
            }
            account = accountAttempt;
        } catch (IOException | StoragePlatformException ex) {
            // Attaching the collected failures keeps earlier account-read errors visible on the
            // exception that ends the call.
            exceptionStack.forEach(ex::addSuppressed);
            throw throwType(ex);
        }

        if (!account.isPresent()) {
            // An empty result always follows a pushed exception, so the stack is non-empty here.
            // Popping the latest first keeps it from being added as suppressed to itself. Example:
            // IOException A on the initial host, then StoragePlatformException B on a new host,
            // throws B with A suppressed.
            final Exception ex = exceptionStack.pop();
            exceptionStack.forEach(ex::addSuppressed);
            throw throwType(ex);
        }

        return new Result(storageServerClient, account.get());
    }

    private boolean hasAccountMoved(StorageServerClient initialStorageServerClient, StorageServerClient storageServerClient) {
        return !initialStorageServerClient.getHost().equalsIgnoreCase(storageServerClient.getHost());
    }

    private Optional<Account> getAccount(final StorageServerClient client, final RetryManager retryManager, final StorageServerServices services) throws StoragePlatformRequestInterruptedException {
        Optional<Account> account = Optional.empty();
        try {
            account = Optional.of(services.getAccount(client, retryManager, messageConsumer));
        } catch (StoragePlatformRequestInterruptedException ex) {
            throw ex;
        } catch (IOException | StoragePlatformException ex) {
            exceptionStack.push(ex);
        }
        return account;
    }

    /**
     * Rethrows the two checked types as they are and wraps any other type. The
     * IllegalStateException return type lets callers write throw throwType(ex).
     */
    private IllegalStateException throwType(Exception ex) throws IOException, StoragePlatformException {
        if (ex instanceof IOException) {
            throw (IOException) ex;
        } else if (ex instanceof StoragePlatformException) {
            throw (StoragePlatformException) ex;
        } else {
            return new IllegalStateException(ex);
        }
    }

    interface StorageServerServices {
        StorageServerClient getInitialStorageServerClient() throws IOException, StoragePlatformException;

        Account getAccount(StorageServerClient storageServerClient, RetryManager retryManager, BiConsumer<String, Optional<Exception>> messageConsumer) throws IOException, StoragePlatformException;

        StorageServerClient getStorageServerClientFromAccountServer(RetryManager retryManager) throws IOException, StoragePlatformException;
    }

    static class Result {
        private final StorageServerClient storageServerClient;
        private final Account account;

        Result(StorageServerClient storageServerClient, Account account) {
            this.storageServerClient = storageServerClient;
            this.account = account;
        }

        StorageServerClient getStorageServerClient() {
            return storageServerClient;
        }

        Account getAccount() {
            return account;
        }
    }
}
