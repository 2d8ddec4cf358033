/*
 * Creates a closeable scope for a named context. IGNORED_CONTEXT_FACTORY returns one shared
 * context whose close does nothing, for callers that need no such scope.
 */
package com.jalvelio.service.tasks;

import com.talrotro.shared.util.NoThrowCloseable;

public interface SleepPreventingContextFactory {

    NoThrowCloseable IGNORED_CONTEXT = () -> {};

    SleepPreventingContextFactory IGNORED_CONTEXT_FACTORY = context -> IGNORED_CONTEXT;

    NoThrowCloseable createSleepPreventingContext(String context);
}
