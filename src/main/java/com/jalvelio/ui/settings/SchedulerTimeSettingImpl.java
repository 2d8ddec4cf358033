/*
 * Returns "scheduler.time" parsed by HourMinute.valueOf only when that key is profiled, and empty
 * otherwise, so an unprofiled value is never parsed.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.schedule.HourMinute;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
class SchedulerTimeSettingImpl implements SchedulerTimeSetting
{

    @Override
    public Optional<HourMinute> getProfiledValue(UiSettings settings)
    {
        return settings.isProfiled("scheduler.time") ? Optional.of(HourMinute.valueOf(settings.getString("scheduler.time"))) : Optional.empty();
    }

}
