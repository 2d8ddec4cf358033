/*
 * Final provider configuration passed to configure, exposing only the enabled flag.
 */
package com.talrotro.volsnap.spi;

public interface ProviderIntegratedConfig {
    boolean isEnabled();
}
