/*
 * Finds the backup in a local layout directory whose backup date matches a requested instant,
 * unlocks its key and loads its backup info. `create` binds a server, credentials, cancellation
 * token and telemetry session into a `Finder`, and each `find` call builds a `Flow` that holds the
 * path and date for that one lookup. `Flow` lists the layouts, opens the first match, gets the
 * backup key and then reads the mounts to build a `BackupInfo`. It tries the key derived from the
 * account encryption key first and falls back to a transport key fetched from the server. Each I/O
 * or storage platform failure is rethrown as an unchecked `BackupFindException` with a localized
 * message.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupEntityFinderService {
  private final StringResource strRes;
  private final LayoutService layoutService;
  private final SecurityServiceProvider securityServiceProvider;
  private final BackupInfoFactory backupInfoFactory;

  @Autowired
  BackupEntityFinderService(
      StringResource strRes,
      LayoutService layoutService,
      SecurityServiceProvider securityServiceProvider,
      BackupInfoFactory backupInfoFactory) {
    this.strRes = strRes;
    this.layoutService = layoutService;
    this.securityServiceProvider = securityServiceProvider;
    this.backupInfoFactory = backupInfoFactory;
  }

  EntityStoreFactory.EntityFinder<BackupInfo> create(
      final BackupServer server,
      final AccountCredentials credentials,
      final CancellationToken cancellationToken,
      TelemetrySession telemetrySession) {
    return new Finder(server, credentials, cancellationToken, telemetrySession);
  }

  /**
   * Unchecked wrapper that lets lookup failures leave `find`, which declares no checked
   * exceptions. The message-only constructor is used when neither unlock route yields a key.
   */
  private static class BackupFindException extends RuntimeException {
    BackupFindException(final String message) {
      super(message);
    }

    BackupFindException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Holds the per-server context. Every lookup reuses it, while the per-call path and date live in
   * `Flow`.
   */
  private class Finder implements EntityStoreFactory.EntityFinder<BackupInfo> {
    private final BackupServer server;

    private final AccountCredentials credentials;
    private final CancellationToken cancellationToken;
    private final TelemetrySession telemetrySession;

    Finder(
        final BackupServer server,
        final AccountCredentials credentials,
        final CancellationToken cancellationToken,
        TelemetrySession telemetrySession) {
      this.server = server;
      this.credentials = credentials;
      this.cancellationToken = cancellationToken;
      this.telemetrySession = telemetrySession;
    }

    @Override
    public Optional<BackupInfo> find(final Path path, final Instant date) {
      return new Flow(path, date).find();
    }

    private class Flow {
      private final Path path;
      private final Instant date;

      Flow(final Path path, final Instant date) {
        this.path = path;
        this.date = date;
      }

      /**
       * Returns the first layout match in listing order, so any later layout with the same second
       * is ignored.
       */
      private Optional<BackupInfo> find() {
        try {
          for (LayoutInfo info : layoutService.listLayouts(path, strRes)) {
            // Matching is done at whole-second precision, because `getEpochSecond` drops the
            // fraction. For example, a requested instant of 1000.7 s matches a layout whose backup
            // date is 1000.
            if (info.getLayout().getBackupDateInSeconds() == date.getEpochSecond()) {
              return open(info);
            }
          }
        } catch (IOException e) {
          // An error while listing layouts is fatal rather than being treated as "not found".
          throw new BackupFindException(
              strRes.format("could.not.list.backups.in.0", path), e);
        }
        // Reached when the listing is empty or no layout date matches.
        return Optional.empty();
      }

      private Optional<BackupInfo> open(final LayoutInfo layoutInfo) {
        // The transport key is only requested when the encryption key yields an empty result. An
        // `IOException` from the first attempt is thrown at once, and the fallback is not tried.
        SecureKey entityKey =
            unlockEntityKeyUsingEncryptionKey(layoutInfo)
                .orElseGet(
                    () ->
                        unlockEntityKeyUsingTransportKey(layoutInfo)
                            .orElseThrow(
                                () ->
                                    new BackupFindException(
                                        strRes.format("could.not.unlock.backup.using.transport.key")
                                    )
                            )
                );
        return loadEntityInfo(layoutInfo, entityKey);
      }

      private Optional<SecureKey> unlockEntityKeyUsingEncryptionKey(
          final LayoutInfo layoutInfo) {
        // Each step opens and closes its own `SecurityService`, so no security session spans the
        // unlock and load steps.
        try (SecurityService securityService = securityServiceProvider.create()) {
          try {
            return layoutInfo.getBackupKey(
                securityService, SecureKey.fromString(credentials.getEncryptionKey()));
          } catch (IOException e) {
            throw new BackupFindException(
                strRes.format("could.not.unlock.backup.using.encryption.key"), e);
          }
        }
      }

      private Optional<SecureKey> unlockEntityKeyUsingTransportKey(
          final LayoutInfo layoutInfo) {
        try (SecurityService securityService = securityServiceProvider.create()) {
          // The transport key is requested for the layout's own date in epoch seconds, with
          // retries disabled and cancellation routed to the finder's token.
          SecureKey transportKey =
              new SecureKey(
                  server.getBackupsManager().getTransportKey(
                      credentials,
                      layoutInfo.getDate().getEpochSecond(),
                      RetryManager.disabled(),
                      CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                      telemetrySession
                  ));
          return layoutInfo.getBackupKey(securityService, transportKey);
        } catch (IOException | StoragePlatformException e) {
          throw new BackupFindException(
              strRes.format("could.not.unlock.backup.using.transport.key"), e);
        }
      }

      private Optional<BackupInfo> loadEntityInfo(final LayoutInfo layoutInfo,
                                                  final SecureKey backupKey) {
        try (SecurityService securityService = securityServiceProvider.create()) {
          // Reading the mounts needs the unlocked key, so this step runs only after one of the
          // unlock paths has succeeded.
          ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);
          // The descriptor records the backup as `ONLINE` and stores the absolute form of the path
          // passed to `find`. It uses the requested date rather than the layout's date.
          return Optional.of(
              backupInfoFactory.loadBackupInfo(
                  backupKey,
                  layoutInfo,
                  new BackupDescriptor(
                      StoragePlatformBackupType.ONLINE,
                      path.toFile().getAbsolutePath(),
                      date),
                  mounts));
        } catch (IOException e) {
          throw new BackupFindException(strRes.format("could.not.load.backup.info"), e);
        }
      }
    }
  }
}
