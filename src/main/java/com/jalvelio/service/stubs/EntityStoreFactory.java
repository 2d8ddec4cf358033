/*
 * Looks up the most recent online entity by combining the server's entity list with local records.
 * A `Store` first fetches the server list and sorts it newest first, returning empty if it has
 * none. It then resolves the location path from the settings and asks the local manager for local
 * records, passing the server list along. It takes the first online record and loads it locally by
 * path and date, downloading it by date when the local lookup finds nothing. The local manager and
 * path resolver are shared by every store, while the credentials, settings, server manager, finder
 * and downloader belong to one store.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Ordering;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

abstract class EntityStoreFactory<E, S extends EntityStoreFactory.ServerEntityInfo> {
  private final LocalEntityManager<S> localEntityManager;
  private final LocationPathResolver locationPathResolver;

  EntityStoreFactory(
      LocalEntityManager<S> localEntityManager,
      LocationPathResolver locationPathResolver) {
    this.localEntityManager = localEntityManager;
    this.locationPathResolver = locationPathResolver;
  }

  EntityStore<E> create(SettingStore settingStore,
                        final AccountCredentials credentials,
                        final ServerEntityManager<S> entityManager,
                        final EntityFinder<E> entityFinder,
                        final EntityDownloader<E> entityDownloader) {
    return new Store(settingStore, credentials, entityManager, entityFinder, entityDownloader);
  }

  interface LocalEntityManager<S> {
    List<LocalEntityInfo> getEntityList(
        AccountCredentials credentials, Path locationPath, List<S> serverEntities);
  }

  interface ServerEntityManager<S> {
    List<S> getEntityList();
  }

  interface ServerEntityInfo {
    Instant getDate();
  }

  interface EntityStore<E> {
    Optional<E> getMostRecentOnlineEntity();
  }

  interface EntityFinder<E> {
    Optional<E> find(final Path layoutPath, final Instant date);
  }

  interface EntityDownloader<E> {
    E download(final Instant date);
  }

  /**
   * Immutable local record. The path is absent when there is no local copy to search, and such a
   * record can only be downloaded.
   */
  static class LocalEntityInfo {
    private final Optional<Path> path;
    private final Instant date;
    private final boolean online;

    LocalEntityInfo(final Optional<Path> path, final Instant date, final boolean online) {
      this.path = path;
      this.date = date;
      this.online = online;
    }

    Optional<Path> getPath() {
      return path;
    }

    Instant getDate() {
      return date;
    }

    boolean isOnline() {
      return online;
    }
  }

  private class Store implements EntityStore<E> {
    private final SettingStore settingStore;
    private final AccountCredentials credentials;
    private final ServerEntityManager<S> entityManager;
    private final EntityFinder<E> entityFinder;
    private final EntityDownloader<E> entityDownloader;

    private Store(SettingStore settingStore,
                  final AccountCredentials credentials,
                  final ServerEntityManager<S> entityManager,
                  final EntityFinder<E> entityFinder,
                  final EntityDownloader<E> entityDownloader) {
      this.settingStore = settingStore;
      this.credentials = credentials;
      this.entityManager = entityManager;
      this.entityFinder = entityFinder;
      this.entityDownloader = entityDownloader;
    }

    private List<S> getServerEntities() {
      // Natural order on the dates, reversed, so the newest comes first: dates 10, 30, 20 become
      // 30, 20, 10. `sortedCopy` leaves the list returned by the manager untouched.
      Ordering<S> entityInfoOrdering =
          Ordering.natural().onResultOf(ServerEntityInfo::getDate).reverse();
      return entityInfoOrdering.sortedCopy(entityManager.getEntityList());
    }

    private List<LocalEntityInfo> getEntities(List<S> serverEntities) {
      Path locationPath = locationPathResolver.resolvePath(settingStore);
      return localEntityManager.getEntityList(credentials, locationPath, serverEntities);
    }

    /**
     * An absent path skips the finder entirely, and the empty result makes `load` fall back to
     * downloading.
     */
    private Optional<E> find(LocalEntityInfo entity) {
      if (!entity.getPath().isPresent()) {
        return Optional.empty();
      } else {
        return entityFinder.find(entity.getPath().get(), entity.getDate());
      }
    }

    private E download(final LocalEntityInfo entity) {
      return entityDownloader.download(entity.getDate());
    }

    private E load(final LocalEntityInfo entity) {
      // Download runs only when the finder returns empty. An exception from the finder propagates
      // without a download attempt.
      return find(entity).orElseGet(() -> download(entity));
    }

    @Override
    public Optional<E> getMostRecentOnlineEntity() {
      final List<S> serverEntities = getServerEntities();
      // With no server entities, neither the location path nor the local manager is consulted.
      if (serverEntities.isEmpty()) {
        return Optional.empty();
      }
      // Which record counts as most recent depends on the order of the local manager's list, since
      // only the first online record is loaded.
      return getEntities(serverEntities)
          .stream()
          .filter(LocalEntityInfo::isOnline)
          .findFirst()
          .map(this::load);
    }
  }
}
