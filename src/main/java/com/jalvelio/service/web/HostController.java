package com.jalvelio.service.web;

import com.jalvelio.dto.host.HostStateTransferModel;
import com.jalvelio.dto.networks.metered.MeteredModel;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.jalvelio.service.restore.RestoreRestartService;
import com.talrotro.network.uwp.HostInfoException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * State of the host machine: pending reboot, metered connection, restart after a restore.
 */
@RestController
public class HostController {

    private final RestoreRestartService restoreRestartService;
    private final MeteredConnection meteredConnection;

    @Autowired
    public HostController(RestoreRestartService restoreRestartService, MeteredConnection meteredConnection) {
        this.restoreRestartService = restoreRestartService;
        this.meteredConnection = meteredConnection;
    }

    @GetMapping("host")
    public HostStateTransferModel getHost() {
        // The reboot flag is read again on each request.
        return new HostStateTransferModel(restoreRestartService.isRebootRequired());
    }

    @GetMapping("host/metered/supported")
    public boolean isMeteredSupported() {
        return meteredConnection.isSupported();
    }

    /**
     * Where detection is not supported no connection is known to be metered.
     */
    @PostMapping("host/metered")
    public MeteredModel getMetered() throws HostInfoException {
        // isSupported is checked first, so detection is only asked where it is supported. A
        // HostInfoException from detection fails the request.
        return new MeteredModel(meteredConnection.isSupported() && meteredConnection.isMeteredConnectionDetected());
    }

    /**
     * The UI asks for the restart a restore flagged; nothing happens unless one was flagged.
     */
    @PutMapping("restart")
    public void restart() {
        // createManager is given true here, and restartIfRequired then acts only on a flagged
        // restart.
        restoreRestartService.createManager(true).restartIfRequired();
    }
}
