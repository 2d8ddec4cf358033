/*
 * Restore service for system-state backups typed on `SystemStateBackupModel`, with a nested
 * factory interface producing instances.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.service.restore.VssRestoreService;

public interface SystemStateRestoreService
        extends VssRestoreService<SystemStateBackupModel> {

    interface Factory {
        SystemStateRestoreService create();
    }

}
