/*
 * Carries the schedule model before and after a settings change in two final fields, set once by
 * the constructor; neither is checked for null.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;

public class ScheduleSettingsChangedEvent {

    private final ScheduleModel oldModel;
    private final ScheduleModel newModel;

    public ScheduleSettingsChangedEvent(ScheduleModel oldModel, ScheduleModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public ScheduleModel getOldModel() {
        return oldModel;
    }

    public ScheduleModel getNewModel() {
        return newModel;
    }

}
