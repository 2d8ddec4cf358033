/*
 * Lets backup mode refresh the local computer in the files UI. Once setComputerEntry has supplied
 * the entry, refreshLocalComputer reloads it and then navigates to it through the local backup
 * controller. Until an entry is set, a refresh only writes a debug log line and changes nothing.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.backup.BackupModeUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FilesUiBackupLocalComputerController implements BackupModeUI.LocalComputerBackupController {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilesUiBackupLocalComputerController.class);

    private final FilesUiLocalBackupController uiLocalBackupController;
    /**
     * Null until setComputerEntry runs; it is set after construction, so the field cannot be
     * final.
     */
    private FilesUiComputer computerEntry;

    FilesUiBackupLocalComputerController(FilesUiLocalBackupController uiLocalBackupController) {
        this.uiLocalBackupController = uiLocalBackupController;
    }

    @Override
    public void refreshLocalComputer() {
        if (null != computerEntry) {
            // Refresh comes before navigation, so the view moves to the entry after its reload has
            // been requested.
            uiLocalBackupController.refresh(computerEntry);
            uiLocalBackupController.navigateTo(computerEntry);
        } else {
            LOGGER.debug("RefreshLocalComputer called but no computerEntry exists. Feature disabled?");
        }
    }

    void setComputerEntry(FilesUiComputer computerEntry) {
        this.computerEntry = computerEntry;
    }
}
