/*
 * Declares two ways to patch named account properties, one without and one with explicit
 * AccountCredentials.
 */
package com.jalvelio.storageplatform;

import com.jalvelio.cloud.AccountCredentials;

import java.util.Map;
import java.util.Optional;

public interface AccountPropertiesService {

    void patchProperties(Map<String, Optional<Object>> properties);

    void patchProperties(Map<String, Optional<Object>> properties, AccountCredentials accountCredentials);

}
