/*
 * Maps the MostRecentArchiveServer setting to the resolver that decides which server is asked for
 * archives. Both choices are injected singletons, so repeated calls with the same value return the
 * same instance.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.dto.stubs.MostRecentArchiveServer;
import com.jalvelio.service.stubs.ArchiveInput.ArchiveServerResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MostRecentArchiveServerResolver {
  private final MirrorServerResolver mirrorServerResolver;
  private final StorageServerResolver storageServerResolver;

  @Autowired
  MostRecentArchiveServerResolver(MirrorServerResolver mirrorServerResolver, StorageServerResolver storageServerResolver) {
    this.mirrorServerResolver = mirrorServerResolver;
    this.storageServerResolver = storageServerResolver;
  }

  public ArchiveServerResolver resolve(MostRecentArchiveServer mostRecentArchiveServer) {
    switch (mostRecentArchiveServer) {
      case MIRROR_SERVER:
        return mirrorServerResolver;
      case STORAGE_SERVER:
        return storageServerResolver;
      default:
        // Any constant without a case fails fast, with the value in the message; a null argument
        // throws NullPointerException at the switch before this is reached.
        throw new IllegalStateException("unknown archive server: " + mostRecentArchiveServer);
    }
  }
}
