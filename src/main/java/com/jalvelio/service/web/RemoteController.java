/*
 * Reads and writes the remote tunnel settings through RemoteTunnelService against the
 * ConfigSettingStore, and answers the licence check as a plain boolean.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.remote.RemoteTunnelService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Remote access through the platform tunnel: its settings and whether the account's licence
 * allows it.
 */
@RestController
public class RemoteController {

    private final RemoteTunnelService remoteTunnelService;
    private final ConfigSettingStore settingStore;

    @Autowired
    public RemoteController(RemoteTunnelService remoteTunnelService, ConfigSettingStore settingStore) {
        this.remoteTunnelService = remoteTunnelService;
        this.settingStore = settingStore;
    }

    @GetMapping("remote")
    public RemoteTunnelTransferModel getRemote() {
        // Read without the lock that putRemote takes.
        return remoteTunnelService.getRemoteTunnelSettings(settingStore);
    }

    @PutMapping("remote")
    public void putRemote(@RequestBody RemoteTunnelTransferModel model) throws IOException {
        // Locking the store makes setting and committing one step for any other code that
        // synchronizes on the same store. An IOException from commit reaches the client after the
        // settings have already been set.
        synchronized (settingStore) {
            remoteTunnelService.setRemoteTunnelSettings(model, settingStore);
            settingStore.commit();
        }
    }

    /**
     * Always a body: the UI unboxes it.
     */
    @GetMapping("remote/license")
    public boolean isLicensed() {
        return remoteTunnelService.isLicensed();
    }
}
