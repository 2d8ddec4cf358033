/*
 * Holds the backup wizard's schedule state as a thin wrapper: reads and writes go straight to the
 * wrapped UiSchedule's model, and a visible flag, true by default, is kept alongside it.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.schedule.UiSchedule;
import com.jalvelio.ui.schedule.UiScheduleModel;

/**
 * Model for backup schedule page.
 */
public class BackupScheduleModel {

    private final UiSchedule schedule;
    private boolean visible = true;

    BackupScheduleModel(UiSchedule schedule) {
        this.schedule = schedule;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public UiScheduleModel getSchedule() {
        return schedule.getModel();
    }

    public void setSchedule(UiScheduleModel model) {
        schedule.setModel(model);
    }
}
