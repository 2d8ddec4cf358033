/*
 * Wraps each dummy setting in Optional so that a source can leave any of them unset, under
 * ProviderOptionalConfig.
 */
package com.talrotro.volsnaps.dummy.config;

import com.talrotro.volsnap.spi.ProviderOptionalConfig;

import java.util.Optional;
import java.util.Set;

public interface DummyProviderOptionalConfig extends ProviderOptionalConfig {

    Optional<Boolean> isAvailable();

    Optional<Set<String>> getSupportedVolumes();

    Optional<String> getRedirectRootPath();
}
