/*
 * Spring configuration that component-scans this package so its annotated services are registered.
 */
package com.jalvelio.service.local;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LocalFeatureConfig {
}
