/*
 * Declares a factory building a ScheduleModelProvider for the backup set at a given Path.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModelProvider;

import java.nio.file.Path;

public interface ScheduleConsolidatorFactory {

    ScheduleModelProvider createBackupSetReportConsolidator(Path backupSetPath);

}
