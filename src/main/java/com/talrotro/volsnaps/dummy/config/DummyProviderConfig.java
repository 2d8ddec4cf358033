/*
 * Declares the three dummy-provider settings as plain values, on top of the ProviderConfig
 * contract.
 */
package com.talrotro.volsnaps.dummy.config;

import com.talrotro.volsnap.spi.ProviderConfig;

import java.util.Set;

public interface DummyProviderConfig extends ProviderConfig {

    boolean isAvailable();

    Set<String> getSupportedVolumes();

    String getRedirectRootPath();
}
