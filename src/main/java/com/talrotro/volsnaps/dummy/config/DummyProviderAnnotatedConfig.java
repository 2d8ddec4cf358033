/*
 * Joins the plain dummy settings with ProviderAnnotatedConfig, and pairs each of the three
 * settings with a ConfigAnnotation handle typed to match that setting's value.
 */
package com.talrotro.volsnaps.dummy.config;

import com.talrotro.volsnap.config.ConfigAnnotation;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;

import java.util.Set;

public interface DummyProviderAnnotatedConfig extends ProviderAnnotatedConfig, DummyProviderConfig {

    ConfigAnnotation<Boolean> getAvailableAnnotation();

    ConfigAnnotation<Set<String>> getSupportedVolumesAnnotation();

    ConfigAnnotation<String> getRedirectRootPathAnnotation();
}
