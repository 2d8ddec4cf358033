/*
 * Stores and returns the current schedule model, and setting it may fail with IOException. Also
 * provides the backup-set model.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;

import java.io.IOException;

public interface ScheduleService extends ScheduleModelProvider {

    void setScheduleModel(ScheduleModel scheduleModel) throws IOException;

    ScheduleModel getScheduleModel();

}
