package com.jalvelio.service.schedule.model;

public interface ScheduleModelProvider {

    /**
     * @return the schedule model taken from the backup set
     */
    ScheduleModel getScheduleModelFromBackupSet();

}
