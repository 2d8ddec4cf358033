package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.service.ServiceSettingsTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.shared.settings.ServiceMemoryLimitSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Settings of the service process itself: the account it runs as and its heap size. The heap size
 * is stored for the next start; the account cannot be changed from here (the password is never
 * given out).
 */
@RestController
public class ServiceSettingsController {

    private final ConfigSettingStore settingStore;
    private final ServiceMemoryLimitSetting memoryLimitSetting;
    private final StringResource strRes;

    @Autowired
    public ServiceSettingsController(ConfigSettingStore settingStore, ServiceMemoryLimitSetting memoryLimitSetting,
            StringResource strRes) {
        this.settingStore = settingStore;
        this.memoryLimitSetting = memoryLimitSetting;
        this.strRes = strRes;
    }

    @GetMapping("service/settings")
    public ServiceSettingsTransferModel getSettings() {
        // The password slot is always null, so a GET never carries it.
        return new ServiceSettingsTransferModel(System.getProperty("user.name"), null,
                memoryLimitSetting.getValue(settingStore));
    }

    /**
     * A null account leaves it as it is; another account than the one the service runs as, or a
     * heap size outside the offered range, is refused with 400.
     */
    @PutMapping("service/settings")
    public void putSettings(@RequestBody ServiceSettingsTransferModel model) {
        // A null username passes. One equal to the running account is accepted, but it changes
        // nothing.
        if (model.getUsername() != null && !model.getUsername().equals(System.getProperty("user.name"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The service account cannot be changed from here");
        }
        // Both bounds are inclusive, so MINIMUM and MAXIMUM themselves are accepted.
        if (model.getMemory() < ServiceMemoryLimitSetting.MINIMUM || model.getMemory() > ServiceMemoryLimitSetting.MAXIMUM) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, strRes.format("ui.aop.service.heap.size.invalid",
                    ServiceMemoryLimitSetting.MINIMUM, ServiceMemoryLimitSetting.MAXIMUM));
        }
        // Locks the same store object that SettingsController locks, so a set and a commit from
        // another request cannot interleave with these.
        synchronized (settingStore) {
            memoryLimitSetting.setValue(settingStore, model.getMemory());
            settingStore.commit();
        }
    }
}
