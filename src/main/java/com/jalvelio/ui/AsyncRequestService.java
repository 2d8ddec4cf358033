/*
 * Runs work off the Swing event dispatch thread and reports the outcome back on it, using
 * SwingWorker. Each public entry point funnels into createSwingWorker. That worker calls the
 * supplier in the background, then in done() hands the result to a success handler or the
 * exception's cause to a failure handler. The doCommand overloads turn a Runnable into a supplier
 * that returns true. commandChain builds a CommandChain that runs several Runnables in order on
 * one worker. Its step interfaces make callers supply a success handler, then a failure handler,
 * before start can be called.
 */
package com.jalvelio.ui;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRequestService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncRequestService.class);

	/**
	 * Creates a {@link SwingWorker} that runs the query in the background and reports the outcome
	 * on the UI thread.
	 * @param query the method to execute in the background
	 * @param successHandler the method to run on successful execution on the UI thread
	 * @param failureHandler the method to run on failed execution on the UI thread
	 * @param <T> identifies the domain object being retrieved
	 * @return {@link SwingWorker}
	 */
	@SuppressWarnings({"squid:S1181", "squid:S1141"})
	private static <T> SwingWorker<T, Object> createSwingWorker(final Supplier<T> query,
																final Consumer<T> successHandler,
																final Consumer<Throwable> failureHandler) {
		// done() runs on the event dispatch thread, so both handlers may touch Swing components.
		// An interrupted get() only logs and calls neither handler.
		return new SwingWorker<T, Object>() {
					  @Override
					  protected T doInBackground() {
						  return query.get();
					  }

					  @Override
					  protected void done() {
						  try {
							  // get() does not block here because done() is only invoked after
							  // doInBackground has finished.
							  successHandler.accept(get());
						  } catch (final InterruptedException e) {
							  LOGGER.info("Asynchronous request was interrupted");
						  } catch (final ExecutionException e) {
							  // Pass on the exception thrown by the background query.
							  failureHandler.accept(e.getCause());
						  }
					  }
				  };
	}

	@SuppressWarnings("squid:S1181")
	public <T> void doRequestForObject(final Supplier<T> query,
									   final Consumer<T> successHandler,
									   final Consumer<Throwable> failureHandler) {
		// execute() schedules the worker on SwingWorker's own thread pool and returns at once, so
		// handlers run later, never within this call.
		createSwingWorker(query, successHandler, failureHandler).execute();
	}

	public void doCommand(final Runnable command, final Consumer<Boolean> successHandler) {
		// The success handler receives true from the supplier on success; on failure the error is
		// logged and the same handler receives false, so one callback covers both outcomes.
		doRequestForObject(
				() -> {
					command.run();
					return true;
				},
				successHandler,
				e -> {
					LOGGER.error("Asynchronous request failed", e);
					successHandler.accept(false);
				});
	}

	public void doCommand(final Runnable command,
						  final Runnable successHandler,
						  final Consumer<Throwable> failureHandler) {
		doRequestForObject(
				() -> {
					command.run();
					return true;
				},
				success -> successHandler.run(),
				failureHandler);
	}

	private static class CommandChain {
		private final Queue<Runnable> sequence;
		private final Runnable successHandler;
		private final Consumer<Throwable> failureHandler;
		private final SwingWorker<Boolean, Object> swingWorker;

		private CommandChain(final Builder builder) {
			// Copies the builder's array-backed list into a LinkedList so that remove() can
			// consume the steps without touching the caller's array.
			this.sequence = new LinkedList<>(builder.runnables);
			this.successHandler = builder.successHandler;
			this.failureHandler = builder.failureHandler;
			// The worker is created last, after the handlers are assigned; the method references
			// capture this chain and are only called once start() executes the worker.
			this.swingWorker = createSwingWorker(this::run, this::handleSuccess, this::handleFailure);
		}

		private boolean run() {
			// Cancellation is checked before each step, so a step that is already running is never
			// skipped midway. For three steps with cancellation during the second, the third never
			// runs.
			while (!this.swingWorker.isCancelled() && !this.sequence.isEmpty()) {
				final Runnable next = this.sequence.remove();
				next.run();
			}
			// Returns false only when cancelled, which handleSuccess treats as "do not report
			// success".
			return !this.swingWorker.isCancelled();
		}

		private void handleFailure(final Throwable throwable) {
			this.failureHandler.accept(throwable);
		}

		private void handleSuccess(final boolean successImplyingNoCancellation) {
			if (successImplyingNoCancellation) {
				this.successHandler.run();
			}
		}

		private void start() {
			this.swingWorker.execute();
		}

		public interface AddSuccessStep {
			AddFailureStep withSuccessHandler(final Runnable successHandler);
		}

		public interface AddFailureStep {
			Startable withFailureHandler(final Consumer<Throwable> failureHandler);
		}

		public interface Startable {
			void start();
		}

		/**
		 * One object implements all three step interfaces and returns itself, so the chained calls
		 * fill in its fields before start() builds the CommandChain.
		 */
		private static class Builder implements AddSuccessStep, AddFailureStep, Startable {
			private final List<Runnable> runnables;
			private Runnable successHandler;
			private Consumer<Throwable> failureHandler;

			private Builder(final Runnable[] runnables) {
				this.runnables = Arrays.asList(runnables);
			}

			@Override
			public final void start() {
				new CommandChain(this).start();
			}

			@Override
			public final Startable withFailureHandler(final Consumer<Throwable> failureHandler) {
				this.failureHandler = failureHandler;
				return this;
			}

			@Override
			public final AddFailureStep withSuccessHandler(final Runnable successHandler) {
				this.successHandler = successHandler;
				return this;
			}
		}
	}

	/**
	 * Returning only AddSuccessStep forces the call order
	 * commandChain(...).withSuccessHandler(...).withFailureHandler(...).start().
	 */
	public CommandChain.AddSuccessStep commandChain(final Runnable... runnables) {
		return new CommandChain.Builder(runnables);
	}
}
