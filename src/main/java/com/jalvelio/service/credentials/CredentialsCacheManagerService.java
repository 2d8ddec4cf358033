/*
 * Resolves the credentials for a location UUID against one model that is fixed at construction.
 * Each result is memoised per UUID, including misses.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class CredentialsCacheManagerService {

  private final CredentialsManagerModel model;
  /**
   * Stores an empty Optional for a location with no credentials, so the next lookup for it skips
   * the search too.
   */
  private final Map<UUID, Optional<CredentialsModel>> locations = Maps.newHashMap();

  CredentialsCacheManagerService(CredentialsManagerModel model) {
    this.model = model;
  }

  public Optional<CredentialsModel> getCredentials(UUID locationUuid) {
    // Uses containsKey because a cached miss is present as an empty Optional, not as an absent
    // key.
    if (!locations.containsKey(locationUuid)) {
      // The entry whose id equals the UUID gives a credentials id, which is then matched against
      // the credential list. If either step finds nothing, the result is empty, and with duplicate
      // matches findAny may return any of them.
      Optional<CredentialsModel> credential = model.getEntries()
          .stream()
          .filter(entryModel -> entryModel.getId().equals(locationUuid))
          .findAny()
          .flatMap(entryModel -> model.getCredentials()
              .stream()
              .filter(cred -> cred.getCredentialsId().equals(entryModel.getCredentialsId()))
              .map(CredentialEntryModel::getCredentials)
              .findAny());
      locations.put(locationUuid, credential);
    }
    return locations.get(locationUuid);
  }
}
