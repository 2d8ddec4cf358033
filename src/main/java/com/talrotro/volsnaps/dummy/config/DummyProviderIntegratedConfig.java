/*
 * Exposes the same three dummy settings as plain values, but under the ProviderIntegratedConfig
 * contract instead.
 */
package com.talrotro.volsnaps.dummy.config;

import com.talrotro.volsnap.spi.ProviderIntegratedConfig;

import java.util.Set;

public interface DummyProviderIntegratedConfig extends ProviderIntegratedConfig {

    boolean isAvailable();

    Set<String> getSupportedVolumes();

    String getRedirectRootPath();
}
