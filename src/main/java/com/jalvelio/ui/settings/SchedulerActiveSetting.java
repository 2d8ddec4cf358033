/*
 * Reads the scheduler-active flag, but only when the profile sets it.
 */
package com.jalvelio.ui.settings;

import java.util.Optional;

public interface SchedulerActiveSetting
{
    Optional<Boolean> getProfiledValue(UiSettings settings);
}
