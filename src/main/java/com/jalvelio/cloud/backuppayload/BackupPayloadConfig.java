/*
 * Spring configuration that component-scans this package, so its annotated components become
 * beans.
 */
package com.jalvelio.cloud.backuppayload;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupPayloadConfig {
}
