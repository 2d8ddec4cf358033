/*
 * Runs the polling loop of a UiBackgroundEventService on a SwingWorker background thread. Each
 * pass fetches events or builds a failure event, publishes any non-empty result, then waits
 * through the service's delay. SwingWorker delivers published events in batches to process(),
 * which forwards them to the service on the event dispatch thread.
 */
package com.jalvelio.ui;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * Polls a {@link UiBackgroundEventService} in the background until cancelled.
 */
class SwingBackgroundEventMonitor<E> extends SwingWorker<Void, E> implements UiBackgroundEventMonitor<E> {
	private final UiBackgroundEventService<E> service;

	SwingBackgroundEventMonitor(final UiBackgroundEventService<E> service) {
		Preconditions.checkNotNull(service, "service");
		this.service = service;
	}

	@Override
	protected Void doInBackground() throws Exception {
		while (!isCancelled()) {
			try {
				final E[] events = service.getEventsInBackground();
				if (events.length > 0) {
					// publish may be called many times before process() runs; SwingWorker merges
					// these calls into one list.
					publish(events);
				}
			} catch (final Exception ex) {
				// Publish an event describing the failed request, if the service provides one.
				final E[] event = service.createRequestFailedInBackgroundEvent(ex);
				if (event != null) {
					publish(event);
				}
			}
			// Checking again here avoids waiting out a full delay after stop() has been called.
			if (isCancelled()) {
				break;
			}
			service.delayBackground();
		}
		return null;
	}

	@Override
	protected void process(final List<E> events) {
		if (events.isEmpty()) {
			return;
		}
		service.fireEventsInForeground(events);
	}

	@Override
	public void start() {
		execute();
	}

	@Override
	public void stop() {
		// cancel(true) also interrupts the background thread, which can cut short a blocking
		// delayBackground.
		cancel(true);
	}
}
