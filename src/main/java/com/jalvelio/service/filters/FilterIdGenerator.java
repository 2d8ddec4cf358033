/*
 * Hands out filter ids from a counter that starts at the current time in milliseconds when the
 * generator is built and rises by one with each call.
 */
package com.jalvelio.service.filters;

import com.jalvelio.common.time.TimeService;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class FilterIdGenerator {
    private final AtomicLong id = new AtomicLong();

    public FilterIdGenerator(TimeService timeService) {
        id.set(timeService.getCurrentTimeInMillis());
    }

    public synchronized long createId() {
        return id.getAndIncrement();
    }
}
