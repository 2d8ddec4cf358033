package com.jalvelio.service.web;

import com.jalvelio.service.update.UpdateCheckService;
import com.jalvelio.service.update.UpdateInstallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Help → update: starts the check of the updates the platform offers ("CheckUpdateTask"), and the
 * download and install of the newest one ("CheckAndDownloadUpdateTask", then "UpdateInstallTask").
 */
@RestController
public class UpdateController {

    private final UpdateCheckService updateCheckService;
    private final UpdateInstallService updateInstallService;

    @Autowired
    public UpdateController(UpdateCheckService updateCheckService, UpdateInstallService updateInstallService) {
        this.updateCheckService = updateCheckService;
        this.updateInstallService = updateInstallService;
    }

    @PostMapping("update/check")
    public String check() {
        // This only queues the check; the string from the service is returned unchanged.
        return updateCheckService.queueCheck();
    }

    @PostMapping("update/download")
    public String download() {
        // Returns the service's string unchanged, without waiting for the download.
        return updateInstallService.queueCheckAndDownload();
    }
}
