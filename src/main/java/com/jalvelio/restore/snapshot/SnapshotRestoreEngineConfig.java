package com.jalvelio.restore.snapshot;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the components of this package with Spring.
 */
@Configuration
@ComponentScan
public class SnapshotRestoreEngineConfig {

}
