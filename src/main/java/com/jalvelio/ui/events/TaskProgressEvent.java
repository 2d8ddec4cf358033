/*
 * Progress event that calls the processor method matching its own type.
 */
package com.jalvelio.ui.events;

public interface TaskProgressEvent<S, R> {

    void process(TaskProgressEventProcessor<S, R> processor);
}
