/*
 * Names a backup server for display and gives access to its BackupsManager.
 */
package com.jalvelio.cloud;

public interface BackupServer {

    String getDisplayName();
    BackupsManager getBackupsManager();

}
