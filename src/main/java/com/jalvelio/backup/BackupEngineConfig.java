/*
 * Spring configuration that component-scans this class's package and its subpackages.
 */
package com.jalvelio.backup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupEngineConfig {}
