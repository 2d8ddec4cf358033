/*
 * Spring configuration whose component scan picks up annotated components in this class's package
 * and below.
 */
package com.jalvelio.backup.snapshot;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings({"WeakerAccess", "SpringJavaAutowiredMembersInspection", "SpringJavaAutowiringInspection"})
@Configuration
@ComponentScan
public class SnapshotBackupEngineConfig {
}
