/*
 * Contract for a restore mode view: title, icon and component, activate/deactivate hooks, a
 * restore trigger, and loading a backup with its extended details.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface RestoreModePanel {

    String getTitle();
    Icon    getIcon();
    JComponent getUI();

    void    activate();
    void    deactivate();
    void    restore();

    void    loadBackup(BackupInfo backup, BackupInfoExtended backupExt);
}
