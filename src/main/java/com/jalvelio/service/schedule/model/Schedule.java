/*
 * Common contract of the daily, advanced and combined schedules: enabled flag, window check and
 * next trigger.
 */
package com.jalvelio.service.schedule.model;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;

public interface Schedule {

    boolean isEnabled();

    boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end);

    Optional<Instant> getNextTrigger(Instant time);

}
