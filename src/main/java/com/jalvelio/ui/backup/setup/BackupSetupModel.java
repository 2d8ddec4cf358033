/*
 * Asks the backups REST endpoint to queue a backup and returns the response body as the new task
 * id.
 */
package com.jalvelio.ui.backup.setup;

import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupSetupModel {
    private final UiPreconditions preconditions;
    private final RestService restService;

    @Autowired
    public BackupSetupModel(UiPreconditions preconditions, RestService restService) {
        this.preconditions = Preconditions.checkNotNull(preconditions, "preconditions");
        this.restService = Preconditions.checkNotNull(restService, "restService");
    }

    String queueBackup() {
        // This is a blocking network call, so it must run off the UI thread; the setup controller
        // calls it from a SwingWorker.
        preconditions.checkBackgroundThread();
        // Posts an empty (null) body; callers treat a null or empty reply as a failure to queue.
        return restService.postForObject("backups", null, String.class);
    }
}
