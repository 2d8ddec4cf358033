/*
 * Spring configuration that component-scans this package, registering PropertyStoreMapper.
 */
package com.jalvelio.service.properties;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class PropertiesConfig {
}
