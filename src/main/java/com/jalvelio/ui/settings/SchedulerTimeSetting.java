/*
 * Reads the scheduler time as an HourMinute, but only when the profile sets it.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.schedule.HourMinute;

import java.util.Optional;

public interface SchedulerTimeSetting
{
    Optional<HourMinute> getProfiledValue(UiSettings settings);
}
