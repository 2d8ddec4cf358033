/*
 * Builds ArchiveInput factories that load the most recent online archive from a server chosen for
 * each storage server. createFactory binds a cancellation token, settings, a server resolver and a
 * telemetry session. Each create call resolves the server, then builds an entity manager, finder
 * and downloader for it and joins them into an entity store. The store is asked for its most
 * recent online archive. A found archive is loaded through ArchiveInputService, and when none is
 * found ArchiveInput.EMPTY is returned after a log line.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.stubs.EntityStoreFactory.EntityStore;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MostRecentArchiveService {
  private static final Logger LOGGER = LoggerFactory.getLogger(MostRecentArchiveService.class);

  private final StringResource strRes;
  private final ArchiveStoreFactory archiveStoreFactory;
  private final ArchiveServerEntityManagerService archiveServerEntityManagerService;
  private final ArchiveEntityFinderService archiveEntityFinderService;
  private final ArchiveEntityDownloaderService archiveEntityDownloaderService;
  private final ArchiveInputService archiveInputService;

  @Autowired
  MostRecentArchiveService(StringResource strRes,
                           ArchiveStoreFactory archiveStoreFactory,
                           ArchiveServerEntityManagerService archiveServerEntityManagerService,
                           ArchiveEntityFinderService archiveEntityFinderService,
                           ArchiveEntityDownloaderService archiveEntityDownloaderService,
                           ArchiveInputService archiveInputService) {
    this.strRes = strRes;
    this.archiveStoreFactory = archiveStoreFactory;
    this.archiveServerEntityManagerService = archiveServerEntityManagerService;
    this.archiveEntityFinderService = archiveEntityFinderService;
    this.archiveEntityDownloaderService = archiveEntityDownloaderService;
    this.archiveInputService = archiveInputService;
  }

  ArchiveInput.Factory createFactory(CancellationToken cancellationToken,
                                     SettingStore settingStore,
                                     ArchiveInput.ArchiveServerResolver archiveServerResolver,
                                     TelemetrySession telemetrySession) {
    return new Factory(cancellationToken, settingStore, archiveServerResolver, telemetrySession);
  }

  /**
   * A non-static inner class, so it can use the outer service's injected factories, strRes and
   * archiveInputService without passing them along.
   */
  private class Factory implements ArchiveInput.Factory {
    private final CancellationToken cancellationToken;
    private final SettingStore settingStore;
    private final ArchiveInput.ArchiveServerResolver archiveServerResolver;
    private final TelemetrySession telemetrySession;

    private Factory(CancellationToken cancellationToken,
                    SettingStore settingStore,
                    ArchiveInput.ArchiveServerResolver archiveServerResolver,
                    TelemetrySession telemetrySession) {
      this.cancellationToken = cancellationToken;
      this.settingStore = settingStore;
      this.archiveServerResolver = archiveServerResolver;
      this.telemetrySession = telemetrySession;
    }

    @Override
    public ArchiveInput create(AccountCredentials credentials, StorageServer storageServer, Progress progress) {
      // The resolver may throw, for example when the mirror resolver finds no mirror, before
      // anything is logged or built.
      var server = archiveServerResolver.resolveArchiveServer(storageServer);

      LOGGER.info(strRes.format("stublet.getting.most.recent.archive.from.0", server.getDisplayName()));

      var entityManager = archiveServerEntityManagerService.create(server, credentials, cancellationToken);
      var entityFinder = archiveEntityFinderService.create(server, credentials, cancellationToken);
      // Only the downloader receives the settings, progress and telemetry session, since it does
      // the transfer work that reports on them.
      var entityDownloader = archiveEntityDownloaderService.create(settingStore, server, credentials, progress, cancellationToken, telemetrySession);
      // The manager, finder and downloader must exist before the store, which is built from all
      // three.
      var entityStore = archiveStoreFactory.create(settingStore, credentials, entityManager, entityFinder, entityDownloader);
      var archiveInputStore = new ArchiveInputStore(server, entityStore);

      // orElseGet defers noArchiveFound, so its log line is written only when no online archive
      // exists.
      return archiveInputStore
          .getMostRecentOnlineArchive()
          .orElseGet(() -> noArchiveFound(server.getDisplayName()));
    }

    private ArchiveInput noArchiveFound(String serverName) {
      LOGGER.info(strRes.format("stublet.no.archive.found.0", serverName));
      // Returns the shared EMPTY input rather than null, so callers always get an ArchiveInput to
      // work with.
      return ArchiveInput.EMPTY;
    }

    /**
     * Pairs the resolved server with its entity store so the conversion step can name the server
     * in its log message.
     */
    private class ArchiveInputStore {
      private final ArchiveServer server;
      private final EntityStore<ArchiveInfo> entityStore;

      private ArchiveInputStore(ArchiveServer server, EntityStore<ArchiveInfo> entityStore) {
        this.server = server;
        this.entityStore = entityStore;
      }

      private Optional<ArchiveInput> getMostRecentOnlineArchive() {
        return entityStore.getMostRecentOnlineEntity().map(this::toArchiveInput);
      }

      private ArchiveInput toArchiveInput(ArchiveInfo archive) {
        LOGGER.info(strRes.format("stublet.using.archive.0.on.1", archive.getDisplayDate(), server.getDisplayName()));
        // Passes MissingResolver.EMPTY, so loading uses only the archive's key and mounts with no
        // extra lookup for missing items.
        return archiveInputService.load(archive.getKey(), archive.getMounts(), ArchiveInput.MissingResolver.EMPTY);
      }
    }
  }
}
