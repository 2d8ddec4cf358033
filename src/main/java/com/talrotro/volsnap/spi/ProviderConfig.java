/*
 * Minimal runtime provider configuration, exposing only the enabled flag.
 */
package com.talrotro.volsnap.spi;

public interface ProviderConfig {
    boolean isEnabled();
}
