/*
 * Partial provider settings, where an empty enabled value means it was left unset.
 */
package com.talrotro.volsnap.spi;

import java.util.Optional;

public interface ProviderOptionalConfig {

    Optional<Boolean> isEnabled();
}
