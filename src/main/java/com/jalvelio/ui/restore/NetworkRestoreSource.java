/*
 * What a network restore panel delegates to: loading a backup, reporting the user's selection and
 * providing its component.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;

import javax.swing.JComponent;

public interface NetworkRestoreSource {
    void load(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended);
    BasicSelectionModel getSelectionModel();
    JComponent getUI();
}
