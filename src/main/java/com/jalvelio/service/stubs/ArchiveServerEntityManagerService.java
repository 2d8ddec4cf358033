/*
 * Produces ServerEntityManager instances that list the archives held on an archive server for one
 * account. create binds the server, credentials and cancellation token into a Manager. Each
 * getEntityList call then queries the server again and wraps every returned archive record in
 * ArchiveServerEntityInfo. Checked storage and I/O failures leave the manager as an unchecked
 * ArchiveListQueryException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ArchiveServerEntityManagerService {

    EntityStoreFactory.ServerEntityManager<ArchiveServerEntityInfo> create(
            final ArchiveServer server,
            final AccountCredentials credentials,
            final CancellationToken cancellationToken
    ) {
        return new Manager(server, credentials, cancellationToken);
    }


    /**
     * A private unchecked wrapper, so callers outside this class can only catch it as a
     * RuntimeException; the original exception stays reachable as the cause.
     */
    private static class ArchiveListQueryException extends RuntimeException {
        ArchiveListQueryException(final Throwable cause) {
            super(cause);
        }
    }

    private static class Manager implements EntityStoreFactory.ServerEntityManager<ArchiveServerEntityInfo> {

        private final ArchiveServer server;
        private final AccountCredentials credentials;
        private final CancellationToken cancellationToken;

        Manager(
                final ArchiveServer server,
                final AccountCredentials credentials,
                final CancellationToken cancellationToken
        ) {
            this.server = server;
            this.credentials = credentials;
            this.cancellationToken = cancellationToken;
        }

        @Override
        public List<ArchiveServerEntityInfo> getEntityList() {
            // Retries are disabled, so a single failed request ends the query. Cancellation is
            // delegated to the check of the token given to create, and telemetry goes to a no-op
            // session.
            try {
                return this.server
                        .getArchivesManager()
                        .getList(
                                this.credentials,
                                RetryManager.disabled(),
                                CancellationCheck.delegateToCancellationTokenCheck(this.cancellationToken),
                                true,
                                TelemetrySession.NO_OP)
                        .stream()
                        .map(ArchiveServerEntityInfo::new)
                        .collect(Collectors.toList());
            } catch (final StoragePlatformException | IOException ex) {
                throw new ArchiveListQueryException(ex);
            }
        }

    }

}
