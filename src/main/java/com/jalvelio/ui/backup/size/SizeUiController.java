/*
 * Drives one size-calculation task at a time. start() launches a SwingWorker that asks the service
 * to create the task and polls its status every half second. Each status is published to the event
 * thread, where queued and active states update the view. Cancellation is a shared flag set from
 * the UI; the worker sends one cancel request when it sees the flag and keeps polling until the
 * task completes. When the worker ends, the controller reports a stop, the summed totals or an
 * error to the view, then clears the worker so start can run again.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.SizeCalcMountSuccess;
import com.jalvelio.dto.tasks.SizeCalcProgress;
import com.jalvelio.dto.tasks.SizeCalcSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiController {
	private final static Logger LOGGER = LoggerFactory.getLogger(SizeUiController.class);
	private final SizeUiView view;
	private final SizeUiService model;
	/**
	 * Shared across threads: cancelTask sets it on the event thread, the polling loop and done
	 * read it, and start resets it.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final FeatureStatusService featureStatusService;
	private final UiVssEnabledSetting uiVssEnabledSetting;
	private final UiSettings uiSettings;

	// The current worker: it will be not null when 1 task is active only:
	private SizeWorker worker = null;

	@Autowired
	SizeUiController(SizeUiView view, SizeUiService model, FeatureStatusService featureStatusService,
			UiVssEnabledSetting uiVssEnabledSetting, UiSettings uiSettings) {
		this.view = view;
		this.model = model;
		// Registers itself with the view, which calls start when opened and cancelTask from its
		// buttons.
		this.view.setController(this);
		this.featureStatusService = featureStatusService;
		this.uiVssEnabledSetting = uiVssEnabledSetting;
		this.uiSettings = uiSettings;
	}

	public void start() {
		// Only one task may run at a time; worker is cleared in done(), so calling start before
		// the previous worker finishes throws IllegalStateException.
		Preconditions.checkState(worker == null, "worker must be null");
		// Reset before the new worker exists, so a cancel left over from an earlier run does not
		// stop this one.
		cancelled.set(false);
		worker = new SizeWorker(this, model, cancelled);
		worker.execute();
	}

	void cancelTask() {
		// Only raises the flag; the worker sends the cancel request from its background thread on
		// its next poll, within about PROGRESS_SLEEP_MS.
		cancelled.set(true);
	}

	/**
	 * Async worker that controls the task lifecycle: create a new task, start polling the status
	 * until it is done, and then report the task result.
	 */
	private class SizeWorker extends SwingWorker<TaskResult, TaskInfo> {
		/**
		 * Delay between status polls, in milliseconds.
		 */
		private static final int PROGRESS_SLEEP_MS = 500;
		private final SizeUiController controller;
		private final SizeUiService model;
		private final AtomicBoolean cancelled;
		/**
		 * Written on the background thread and read by done on the event thread, which is why it
		 * is atomic.
		 */
		private final AtomicBoolean isVss = new AtomicBoolean();

		private SizeWorker(SizeUiController controller, SizeUiService model, AtomicBoolean cancelled) {
			this.controller = controller;
			this.model = model;
			this.cancelled = cancelled;
		}

		// Note: it is executed on the background thread
		@Override
		protected TaskResult doInBackground() throws Exception {
			// Creates the task on the server; an exception here ends the worker and reaches
			// completed() as an ExecutionException.
			String taskId = model.start();

			// Evaluated once per task, so the VSS wording stays fixed for the whole run.
			isVss.set(isVssSelection());

			// True once the cancel request has been sent:
			boolean cancelSubmitted = false;

			for (;;) {
				// At most one cancel request is sent, but polling continues until the server
				// reports COMPLETED.
				if (!cancelSubmitted && cancelled.get()) {
					model.cancel(taskId);
					cancelSubmitted = true;
				}

				TaskStatus status = model.getStatus(taskId);
				// Every status is published; process acts only on the last one in each batch.
				publish(new TaskInfo(status, isVss.get()));

				if (status.getType()== TaskStatusType.COMPLETED) {
					// No result is reported for a cancelled task:
					return (cancelSubmitted) ? null : model.getResult(taskId);
				}

				// The loop ends only on a COMPLETED status or on an exception from a service call
				// or from sleep.
				Thread.sleep(PROGRESS_SLEEP_MS);
			}
		}

		// Note: it is executed on the event dispatch thread
		@Override
		protected void process(List<TaskInfo> chunks) {
			// Once cancellation is requested, progress updates are dropped so the view stops
			// showing progress.
			if (chunks.isEmpty() || cancelled.get())
				return;

			// Several publish calls may be merged into one batch; only the newest status matters.
			TaskInfo info = Iterables.getLast(chunks);

			switch (info.status.getType()) {
			case QUEUED:
				controller.queued();
				break;
			case ACTIVE:
				controller.processing(info);
				break;
			// Other states are ignored here, and the final outcome arrives through done().
			default:
				break;
			}
		}

		// Note: it is executed on the event dispatch thread
		@Override
		protected void done() {
			controller.done(isVss.get());
		}

		private boolean isVssSelection() {
			FeatureStatusService.FeatureStatus status = featureStatusService.getFeatureStatus();

			// VSS is assumed only when it is supported and either the VSS setting is on or the
			// selection includes one of the listed kinds.
			return status.isVssSupported() && (this.controller.uiVssEnabledSetting.getValue(this.controller.uiSettings)
					|| status.isGenericVssSelection() || status.isExchangeSelection() || status.isFsrSelection()
					|| status.isSqlSelection());
		}
	}

	/**
	 * Class that combines together the task status and a flag that indicates if the task performs
	 * VSS scanning or not.
	 */
	static final class TaskInfo {
		private final TaskStatus status;
		private final boolean isVssSelection;

		TaskInfo(TaskStatus status, boolean isVssSelection) {
			this.status = status;
			this.isVssSelection = isVssSelection;
		}
	}

	private void queued() {
		this.view.queued();
	}

	private void done(boolean isVss) {
		try {
			// The cancel flag wins over any result, so a task that finished normally after a
			// cancel request is still shown as stopped.
			if (this.cancelled.get()) {
				this.cancelled(isVss);
			} else {
				this.completed(isVss);
			}
		} finally {
			// Cleared in finally, so an exception in the view still lets the next start proceed.
			this.worker = null;
		}
	}

	private void cancelled(boolean vss) {
		this.view.cancelled(vss);
	}

	private void completed(boolean isVssSelection) {
		try {
			// Does not block, because done runs after doInBackground has returned.
			TaskResult result = worker.get();
			//If cancellation was requested, result reported should be null
			//If it's not, null result should throw NPE
			Preconditions.checkNotNull(result,"result");
            Optional<TaskSuccessResult> taskSuccessResult = Optional.ofNullable(result.getSuccess());
            Optional<TaskErrorResult> taskErrorResult = Optional.ofNullable(result.getError());
            // A success of any other type falls to the error branch, where a missing error result
            // throws IllegalStateException.
            if(taskSuccessResult.isPresent() && taskSuccessResult.get() instanceof SizeCalcSuccess){
                SizeCalcSuccess success = (SizeCalcSuccess)taskSuccessResult.get();
                long totalSize = 0;
                long itemCount = 0;
                long nodeCount = 0;
                long linkCount = 0;
                for(SizeCalcMountSuccess mount: success.getMounts()) {
                    totalSize += mount.getTotalSize();
                    itemCount += mount.getItemCount();
                    nodeCount += mount.getNodeCount();
                    linkCount += mount.getLinkCount();
                }
                // Links are counted as files: mounts with (3 items, 1 link) and (2 items, 0 links)
                // report 6 files.
                view.done(success.getDuration(), totalSize, itemCount+linkCount, nodeCount, success.getSelectionModel(), success.getLargestItems());
            } else {
                TaskErrorResult errorResult = taskErrorResult.orElseThrow(()->new IllegalStateException("error result expected"));
                view.error(errorResult.getMessage(), isVssSelection);
            }
		} catch (InterruptedException ex) {
			// An interrupted wait is treated like a user cancel.
			this.cancelled(isVssSelection);
		} catch (ExecutionException ex) {
			LOGGER.error("Size calculation error", ex);
			// Shows the message of the exception thrown inside doInBackground, such as a failed
			// REST call.
			this.view.error(ex.getCause().getMessage(), isVssSelection);
		}
	}

	private void processing(TaskInfo taskInfo) {
		// ACTIVE statuses must carry a SizeCalcProgress value; any other type throws
		// ClassCastException here on the event thread.
		SizeCalcProgress val = (SizeCalcProgress)taskInfo.status.getValue();
		view.processing(val.getMounts(), taskInfo.isVssSelection);
	}
}
