/*
 * Finds the backup archive under a path whose backup time matches a given instant, unlocks its key
 * and reads its mounts into an ArchiveInfo. create returns a Finder bound to one server, one set
 * of credentials and one cancellation token. Each find call builds a short-lived Flow that lists
 * the layouts, opens the first match, recovers the archive key and then loads the mounts with that
 * key. The account encryption key is tried first, with a transport key from the archives manager
 * as the fallback. Most failures become an unchecked ArchiveFindException; a failed encryption-key
 * unlock is only logged.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveEntityFinderService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveEntityFinderService.class);

    private final StringResource strRes;
    private final LayoutService layoutService;
    private final SecurityServiceProvider securityServiceProvider;

    @Autowired
    ArchiveEntityFinderService(
            StringResource strRes,
            LayoutService layoutService,
            SecurityServiceProvider securityServiceProvider)
    {
        this.strRes = strRes;
        this.layoutService = layoutService;
        this.securityServiceProvider = securityServiceProvider;
    }

    /**
     * The Finder keeps these three values for all of its find calls; no server call is made until
     * find runs.
     */
    EntityStoreFactory.EntityFinder<ArchiveInfo> create(ArchiveServer server, AccountCredentials credentials, CancellationToken cancellationToken)
    {
        return new Finder(server, credentials, cancellationToken);
    }

    /**
     * Unchecked so the key-recovery steps can fail from inside the Optional lambdas (orElseGet,
     * orElseThrow), whose suppliers cannot throw checked exceptions.
     */
    private static class ArchiveFindException
        extends RuntimeException
    {
        ArchiveFindException(String message)
        {
            super(message);
        }

        ArchiveFindException(String message, Throwable cause)
        {
            super(message, cause);
        }

    }

    private class Finder
        implements EntityStoreFactory.EntityFinder<ArchiveInfo>
    {
        private final ArchiveServer server;
        private final AccountCredentials credentials;
        private final CancellationToken cancellationToken;

        Finder(ArchiveServer server, AccountCredentials credentials, CancellationToken cancellationToken)
        {
            this.server = server;
            this.credentials = credentials;
            this.cancellationToken = cancellationToken;
        }

        @Override
        public Optional<ArchiveInfo> find(Path path, Instant date)
        {
            return new Flow(path, date).find();
        }

        /**
         * Holds the path and date of one lookup, so the helper steps below share them without
         * passing them around.
         */
        private class Flow
        {
            private final Path path;
            private final Instant date;

            Flow(Path path, Instant date)
            {
                this.path = path;
                this.date = date;
            }

            private Optional<ArchiveInfo> find()
            {
                try
                {
                    for (LayoutInfo layoutInfo : layoutService.listLayouts(path, strRes))
                    {
                        // Matching uses whole seconds, because getEpochSecond drops the fraction:
                        // a date of 12:00:00.900 matches a layout stamped at 12:00:00. Only the
                        // first match in listing order is opened.
                        if (layoutInfo.getLayout().getBackupDateInSeconds() == date.getEpochSecond())
                            return open(layoutInfo);
                    }
                }
                catch (IOException ex)
                {
                    throw new ArchiveFindException(strRes.format("could.not.list.archives.in.0", path), ex);
                }

                // Reached only when no layout matched, including when the listing is empty; a
                // layout that matches but cannot be unlocked throws instead.
                return Optional.empty();
            }

            private Optional<ArchiveInfo> open(LayoutInfo layoutInfo)
            {
                // If the encryption key yields nothing, whether getBackupKey returned empty or an
                // IOException was logged, the transport key is tried. If that also returns empty,
                // this throws. If fetching the transport key fails, the exception comes from
                // inside that step, with its own cause.
                SecureKey entityKey
                        = unlockEntityKeyUsingEncryptionKey(layoutInfo)
                        .orElseGet(() -> unlockEntityKeyUsingTransportKey(layoutInfo)
                                .orElseThrow(() -> new ArchiveFindException(strRes.format("could.not.unlock.archive.using.transport.key"))));

                return loadEntityInfo(layoutInfo, entityKey);
            }

            private Optional<SecureKey> unlockEntityKeyUsingEncryptionKey(LayoutInfo layoutInfo)
            {
                // Each step opens its own SecurityService and closes it through
                // try-with-resources, so no service is shared between steps.
                try (SecurityService securityService = securityServiceProvider.create())
                {
                    SecureKey encryptionKey = SecureKey.fromString(credentials.getEncryptionKey());
                    return layoutInfo.getBackupKey(securityService, encryptionKey);
                }
                catch (IOException ex)
                {
                    // Logged and swallowed rather than thrown, so that the transport-key fallback
                    // still runs.
                    LOGGER.info(strRes.format("could.not.unlock.archive.using.encryption.key"), ex);
                    return Optional.empty();
                }
            }

            private Optional<SecureKey> unlockEntityKeyUsingTransportKey(LayoutInfo layoutInfo)
            {
                try (SecurityService securityService = securityServiceProvider.create())
                {
                    // The transport key is requested for the layout's own date in epoch seconds.
                    // Retries are disabled, the finder's token is checked for cancellation, and no
                    // telemetry is recorded.
                    SecureKey transportKey
                            = new SecureKey(server.getArchivesManager().getTransportKey(
                                    credentials,
                                    layoutInfo.getDate().getEpochSecond(),
                                    RetryManager.disabled(),
                                    CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                                    TelemetrySession.NO_OP));
                    return layoutInfo.getBackupKey(securityService, transportKey);
                }
                catch (IOException | StoragePlatformException ex)
                {
                    throw new ArchiveFindException(strRes.format("could.not.unlock.archive.using.transport.key"), ex);
                }
            }

            /**
             * The same key that unlocked the backup is used to read the mounts, and it is stored
             * in the ArchiveInfo for later reads.
             */
            private Optional<ArchiveInfo> loadEntityInfo(LayoutInfo layoutInfo, SecureKey archiveKey)
            {
                try (SecurityService securityService = securityServiceProvider.create())
                {
                    ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, archiveKey);
                    ArchiveInfo archiveInfo = ArchiveInfo.create(archiveKey, layoutInfo, mounts);

                    return Optional.of(archiveInfo);
                }
                catch (IOException ex)
                {
                    throw new ArchiveFindException(strRes.format("could.not.load.archive.info"), ex);
                }
            }
        }
    }
}
