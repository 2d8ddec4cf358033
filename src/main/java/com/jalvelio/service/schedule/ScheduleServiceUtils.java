/*
 * Tells whether a schedule still triggers between a given instant and the next local midnight in
 * the system time zone. A null schedule yields false.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class ScheduleServiceUtils {

    public static boolean hasMoreScheduledForToday(Instant since, ScheduleModel schedule) {
        LocalDateTime start = since.atZone(ZoneId.systemDefault()).toLocalDateTime();
        // For example, since Tuesday 21:30 gives the window from Tuesday 21:30 up to Wednesday
        // 00:00.
        LocalDateTime startOfTomorrow = start.toLocalDate().plusDays(1).atStartOfDay();
        return schedule != null && schedule.hasTriggersBetween(start, startOfTomorrow);
    }

}
