/*
 * Queues a backup without blocking the Swing event thread. The model's REST call runs on a
 * SwingWorker background thread. When that call finishes, the returned task id is handed to the
 * event callback on the event dispatch thread. A null or empty id is only logged, and an exception
 * from the background call is logged as an error.
 */
package com.jalvelio.ui.backup.setup;

import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.backup.progress.BackupProgressController;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupSetupController {
	private final static Logger LOGGER = LoggerFactory.getLogger(BackupProgressController.class);
	private final BackupSetupModel model;
	private final BackupSetupEventCallback eventCallback;
	private final UiPreconditions preconditions;

	@Autowired
	BackupSetupController(UiPreconditions preconditions, BackupSetupModel model, BackupSetupEventCallback eventCallback) {
		this.model = model;
		this.eventCallback = eventCallback;
		this.preconditions = preconditions;
	}

	public void queueBackup() {
        LOGGER.info("Queue new backup task");
	    // Must be called on the UI thread, and done() later reports back on that same dispatch
	    // thread.
	    preconditions.checkUiThread();

		SwingWorker<String, Object> worker = new SwingWorker<String, Object>() {
			@Override
			protected String doInBackground() throws Exception {
				return model.queueBackup();
			}

			@Override
			protected void done() {
				try {
					// get() does not block here because done() runs only after doInBackground has
					// returned; an exception thrown by the model surfaces as ExecutionException.
					String taskId = get();

					if (Strings.isNullOrEmpty(taskId))
                        LOGGER.info("Failed to queue a new backup task");
					else
						eventCallback.manualBackupStarted(taskId);
				} catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("Failed to start backup", e);
				}
			}
		};

		worker.execute();
	}
}
