/*
 * Immutable holder of two backup network settings, a profiled flag and an optional throttle
 * schedule, both fixed at construction and read back unchanged through the getters.
 */
package com.jalvelio.service.backup;

import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.util.Optional;

public class BackupNetworkUtilisation
{
    private final boolean profiled;
    private final Optional<ThrottleSchedule> schedule;

    public BackupNetworkUtilisation(final boolean profiled, final Optional<ThrottleSchedule> schedule)
    {
        this.profiled = profiled;
        this.schedule = schedule;
    }

    public boolean isProfiled()
    {
        return this.profiled;
    }

    public Optional<ThrottleSchedule> getSchedule()
    {
        return this.schedule;
    }
}
