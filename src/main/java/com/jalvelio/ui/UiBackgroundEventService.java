package com.jalvelio.ui;

import java.util.List;

/**
 * Interface implemented by a service responsible for obtaining a periodic list of domain objects, which may
 * require user interaction.
 */
public interface UiBackgroundEventService<E> {
	/**
	 * Retrieve events to process.
	 * @return an array of events.
	 */
	E[] getEventsInBackground();
	/**
	 * Creates the event to publish when requesting events failed.
	 * @param ex the exception thrown requesting events.
	 * @return the event to publish or null.
	 */
	E[] createRequestFailedInBackgroundEvent(final Exception ex);
	/**
	 * Delay processing.
	 */
	void delayBackground();
	/**
	 * Broadcast events in the event dispatch thread.
	 * @param events the events to broadcast.
	 */
	void fireEventsInForeground(final List<E> events);
}
