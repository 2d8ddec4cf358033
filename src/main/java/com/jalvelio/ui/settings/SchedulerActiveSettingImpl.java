/*
 * Returns the "scheduler.active" boolean only when that key is profiled, and empty otherwise. Each
 * call queries settings twice: isProfiled, then getBoolean.
 */
package com.jalvelio.ui.settings;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
class SchedulerActiveSettingImpl implements SchedulerActiveSetting
{

    @Override
    public Optional<Boolean> getProfiledValue(UiSettings settings)
    {
        return settings.isProfiled("scheduler.active") ? Optional.of(settings.getBoolean("scheduler.active")) : Optional.empty();
    }

}
