/*
 * Component-scans this package, so StoragePlatformSettingsUpdater becomes a bean.
 */
package com.jalvelio.storageplatform;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class StoragePlatformSettingsConfig {
}
