package com.jalvelio.ui.main;

import com.jalvelio.ui.backup.size.SizeAction;

import javax.swing.Action;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Follows the selected tab of the main window (0 backup selection, 1 restore, 2 logs): tells the
 * window which panel is now shown, and allows the actions that work on the backup selection only
 * while that tab is shown.
 */
class TabChangeListener implements ChangeListener {

    static final int BACKUP_TAB = 0;
    static final int RESTORE_TAB = 1;
    static final int LOG_TAB = 2;

    private final MainWindow mainWindow;
    private final JTabbedPane tabbedPane;
    private final Action backupAction;
    private final SizeAction sizeAction;

    TabChangeListener(MainWindow mainWindow, JTabbedPane tabbedPane, BackupAction backupAction, SizeAction sizeAction) {
        this.mainWindow = mainWindow;
        this.tabbedPane = tabbedPane;
        this.backupAction = backupAction;
        this.sizeAction = sizeAction;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // getSelectedIndex returns -1 when no tab is selected. Both actions are then disabled and
        // the switch takes the default branch.
        int selected = tabbedPane.getSelectedIndex();
        boolean backupTab = selected == BACKUP_TAB;
        // The actions are updated before the panel switch, so they already match the new tab when
        // its panel is shown.
        backupAction.setEnabled(backupTab);
        sizeAction.setEnabled(backupTab);
        switch (selected) {
            case BACKUP_TAB:
                mainWindow.switchToBackupPanel();
                break;
            case RESTORE_TAB:
                mainWindow.switchToRestorePanel();
                break;
            case LOG_TAB:
                mainWindow.switchToLogPanel();
                break;
            default:
                // No tab selected (all removed): nothing to switch to.
                break;
        }
    }
}
