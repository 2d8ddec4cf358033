package com.jalvelio.ui.schedule;

/**
 * A holder of the backup schedule that the UI reads and replaces as a whole.
 */
public interface UiSchedule {

    UiScheduleModel getModel();

    /**
     * Replaces the held schedule as a whole; there is no partial update.
     */
    void setModel(UiScheduleModel model);
}
