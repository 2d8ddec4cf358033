/*
 * Contract for reading the current sync token, if any, and committing a new one.
 */
package com.jalvelio.cloud.sync;

import java.util.Optional;

public interface SyncTokenService {
  Optional<String> getToken();

  void commit(String token);
}
