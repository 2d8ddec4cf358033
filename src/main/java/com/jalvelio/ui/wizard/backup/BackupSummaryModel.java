/*
 * Read-only source for the summary page, drawing on the schedule model and the working-folders
 * model. It formats the current schedules as text items and exposes the data and logs folder
 * paths. The folders model itself is also handed out, so the page can pass it to the folder editor
 * and read the paths again afterwards.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.folders.WorkingFoldersModel;

import java.util.List;

/**
 * Model for backup summary page.
 */
public class BackupSummaryModel {

    private final BackupScheduleModel scheduleModel;
    private final WorkingFoldersModel workingFoldersModel;

    private boolean visible = true;

    BackupSummaryModel(BackupScheduleModel scheduleModel, WorkingFoldersModel workingFoldersModel) {
        this.scheduleModel = scheduleModel;
        this.workingFoldersModel = workingFoldersModel;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    List<UiText> getSchedules() {
        return scheduleModel.getSchedule().getFormattedSchedules();
    }

    String getDatabaseFolder() {
        return workingFoldersModel.getDataFolder().getPath();
    }

    String getLogsFolder() {
        return workingFoldersModel.getLogsFolder().getPath();
    }

    WorkingFoldersModel getWorkingFoldersModel() {
        return workingFoldersModel;
    }
}
