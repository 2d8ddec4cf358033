/*
 * Drops an event if an equal event was seen within the given duration. Equality includes
 * permission, both flags and stack trace.
 */
package com.jalvelio.ui.guipolicy;

import java.security.Permission;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

class FrequentPermissionEventSuppressionPredicate implements Predicate<PermissionEvent<? extends Permission>> {
    private final Map<PermissionEvent<? extends Permission>, Instant> lastEvents
            = Collections.synchronizedMap(new HashMap<>());
    private final TemporalAmount duplicateSuppressionDuration;

    FrequentPermissionEventSuppressionPredicate(TemporalAmount duplicateSuppressionDuration) {
        this.duplicateSuppressionDuration = duplicateSuppressionDuration;
    }

    @Override
    public boolean test(PermissionEvent<? extends Permission> event) {
        Instant now = Instant.now();
        Instant lastLogged = lastEvents.put(event, now);
        // put records the current time even when the event is suppressed. With a 10s window,
        // events at t=0, 5 and 12 give pass, drop, drop, because 5+10 is not before 12.
        return null == lastLogged || lastLogged.plus(duplicateSuppressionDuration).isBefore(now);
    }
}
