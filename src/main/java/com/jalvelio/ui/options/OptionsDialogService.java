/*
 * Declares entry points for opening the options dialog at a chosen page under a parent component.
 */
package com.jalvelio.ui.options;

import java.awt.Component;

public interface OptionsDialogService {
    void openAtBackupAccountPage(Component dialogParent);

    void openAtBackupSchedulePage(Component dialogParent);

    void openAtArchivingPage(Component dialogParent);
}
