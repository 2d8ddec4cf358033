/*
 * Spring configuration that component-scans this package, which registers ProfileMetaLookup, and
 * imports PropertiesConfig, which provides the PropertyStoreMapper it needs.
 */
package com.jalvelio.service.profile;

import com.jalvelio.service.properties.PropertiesConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import(PropertiesConfig.class)
public class ProfileConfig {
}
