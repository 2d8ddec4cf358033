/*
 * Merges the archive layouts cached at a local location with the archive entities a server reports
 * into one list with one entry per date. getEntityList opens the layouts readable with the
 * account's encryption key and indexes them by date. It then walks the union of local and server
 * dates, recording for each whether the server has it and, when a local copy exists, its backup
 * path. The list comes back newest first, and any I/O failure is rethrown as an unchecked
 * ArchiveLoadException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.security.SecureKey;
import com.jalvelio.service.stubs.EntityStoreFactory.LocalEntityInfo;
import com.jalvelio.service.stubs.EntityStoreFactory.LocalEntityManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LocalArchiveManager implements LocalEntityManager<ArchiveServerEntityInfo> {
  private final LayoutService layoutService;

  @Autowired
  LocalArchiveManager(LayoutService layoutService) {
    this.layoutService = layoutService;
  }

  @Override
  @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public List<LocalEntityInfo> getEntityList(AccountCredentials credentials,
                                             Path locationPath,
                                             List<ArchiveServerEntityInfo> serverEntities) {
    try {
      // Guava's uniqueIndex throws if two local layouts share a date, so each cached layout must
      // carry a distinct date.
      var localMap = Maps.<Instant, LayoutInfo>uniqueIndex(layoutService.listAccessibleLayouts(locationPath, "CACHED", SecureKey.fromString(credentials.getEncryptionKey())), LayoutInfo::getDate);
      var onlineSet = serverEntities.stream().map(ArchiveServerEntityInfo::getDate).collect(Collectors.toSet());
      // A hash set of both key sets means a date that is both cached and online gives one entry,
      // not two, but leaves the order arbitrary until the final sort.
      var instants = Sets.<Instant>newHashSet();
      instants.addAll(localMap.keySet());
      instants.addAll(onlineSet);

      var builder = ImmutableList.<LocalEntityInfo>builder();

      for (var instant : instants) {
        // Online dates get a path only when a local copy exists; otherwise the path is empty and
        // the entry still counts as online.
        if (onlineSet.contains(instant)) {
          if (localMap.containsKey(instant)) {
            var layoutInfo = localMap.get(instant);
            builder.add(new LocalEntityInfo(Optional.of(layoutInfo.getBackupPath()), instant, true));
          } else {
            builder.add(new LocalEntityInfo(Optional.empty(), instant, true));
          }
        } else {
          // A date not online must have come from the local map because the loop walks the union,
          // so this lookup finds a layout.
          var layoutInfo = localMap.get(instant);
          builder.add(new LocalEntityInfo(Optional.of(layoutInfo.getBackupPath()), instant, false));
        }
      }

      // Sorts a copy by date in descending order, so instants t1 < t2 < t3 come out as t3, t2, t1.
      return Ordering.natural().onResultOf(LocalEntityInfo::getDate).reverse().sortedCopy(builder.build());
    } catch (IOException ex) {
      // Wraps the checked IOException so the interface method can keep its signature without a
      // throws clause.
      throw new ArchiveLoadException(ex);
    }
  }

  private static class ArchiveLoadException extends RuntimeException {
    ArchiveLoadException(Throwable cause) {
      super(cause);
    }
  }
}
