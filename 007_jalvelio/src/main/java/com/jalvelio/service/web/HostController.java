package com.jalvelio.service.web;

import com.jalvelio.dto.host.HostStateTransferModel;
import com.jalvelio.service.restore.RestoreRestartService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * State of the host machine.
 */
@RestController
public class HostController {

    private final RestoreRestartService restoreRestartService;

    @Autowired
    public HostController(RestoreRestartService restoreRestartService) {
        this.restoreRestartService = restoreRestartService;
    }

    @GetMapping("host")
    public HostStateTransferModel getHost() {
        return new HostStateTransferModel(restoreRestartService.isRebootRequired());
    }
}
