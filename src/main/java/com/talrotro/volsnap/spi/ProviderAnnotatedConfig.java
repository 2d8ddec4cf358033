/*
 * Provider settings whose enabled flag also records its value's source.
 */
package com.talrotro.volsnap.spi;

import com.talrotro.volsnap.config.ConfigAnnotation;

public interface ProviderAnnotatedConfig extends ProviderConfig {

    ConfigAnnotation<Boolean> getEnabledAnnotation();
}
