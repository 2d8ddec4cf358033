/*
 * Spring configuration that gathers the backup engine, snapshot backup, snapshot restore and
 * VssConfig bean definitions into one importable module.
 */
package com.jalvelio;

import com.jalvelio.backup.BackupEngineConfig;
import com.jalvelio.backup.snapshot.SnapshotBackupEngineConfig;
import com.jalvelio.restore.snapshot.SnapshotRestoreEngineConfig;
import com.jalvelio.vss.VssConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({BackupEngineConfig.class, SnapshotBackupEngineConfig.class, SnapshotRestoreEngineConfig.class, VssConfig.class})
public class BackupModuleConfig {

}
