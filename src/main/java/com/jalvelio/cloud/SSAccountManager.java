package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Basic SS account manager, currently used for patching properties.
 */
public class SSAccountManager {

  private final ErrorManager errorManager;
  private final StorageServerClient storageServerClient;

  public SSAccountManager(ErrorManager errorManager, StorageServerClient storageServerClient) {
    this.errorManager = errorManager;
    this.storageServerClient = storageServerClient;
  }

  /**
   * Patches an account with new properties on the storage server. Throws {@link
   * StoragePlatformException} if properties cannot be written. Throws {@link IOException} if error
   * occurs.
   */
  public void patchProperties(Map<String, Optional<Object>> properties, AccountCredentials credentials)
      throws IOException, StoragePlatformException {
    String path = "/client/account/properties";
    Request request = storageServerClient.PATCH(path, credentials)
            .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"))
            .body(storageServerClient.formatEntity(properties));
    // Sends with telemetry switched off and without going through the retry logic of
    // RequestManager.
    ContentResponse response = storageServerClient.send(errorManager, request, TelemetrySession.NO_OP);

    int status = response.getStatus();
    // 200 and 204 both mean the properties were written; any other status is resolved into an
    // exception.
    if (status != 200 && status != 204) {
      throw errorManager.resolve(status, response);
    }
  }
}
