package com.jalvelio.common.feature;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up the feature services of this package (licence check and registry) for Spring.
 */
@Configuration
@ComponentScan
public class FeatureConfig {
}
