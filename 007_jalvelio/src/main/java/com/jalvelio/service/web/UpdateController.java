package com.jalvelio.service.web;

import com.jalvelio.service.update.UpdateCheckService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Help → update: starts the check of the updates the platform offers ("CheckUpdateTask").
 */
@RestController
public class UpdateController {

    private final UpdateCheckService updateCheckService;

    @Autowired
    public UpdateController(UpdateCheckService updateCheckService) {
        this.updateCheckService = updateCheckService;
    }

    @PostMapping("update/check")
    public String check() {
        return updateCheckService.queueCheck();
    }
}
