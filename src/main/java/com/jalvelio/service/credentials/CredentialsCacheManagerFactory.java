/*
 * Builds credential caches: each create call reads the current model from
 * CredentialsManagerService and wraps it in a new, empty CredentialsCacheManagerService.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.service.credentials.model.CredentialsManagerModel;

public class CredentialsCacheManagerFactory {

  private final CredentialsManagerService credentialsManagerService;

  CredentialsCacheManagerFactory(CredentialsManagerService modelService) {
    this.credentialsManagerService = modelService;
  }

  public CredentialsCacheManagerService create() {
    // The model is fetched on every create, so a later cache sees the model as it is at that call.
    final CredentialsManagerModel model = credentialsManagerService.getCredentialsManagerModel();
    return new CredentialsCacheManagerService(model);
  }
}
