/*
 * Notifications a backup chooser sends while listing backups: loading, account problems,
 * cancellation, no results, warnings and the selection.
 */
package com.jalvelio.ui.restore;

interface BackupChooserCallback extends BackupSelectedCallback {
    void loadingBackupList();
    void accountNotSetup();
    void accountDisabled();
    void accountError();
    void listBackupsCancelled();
    void noBackupsFound();
    void setWarningOnPanel();
}
