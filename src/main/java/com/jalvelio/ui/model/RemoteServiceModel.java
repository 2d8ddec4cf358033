/*
 * A Spring component that fetches WebInfo from the rest service's info resource once, after
 * construction, and then serves that stored value through getWebInfo.
 */
package com.jalvelio.ui.model;

import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.shared.startup.StartupFailedException;
import com.jalvelio.ui.RestService;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class RemoteServiceModel {
    private final RestService restService;
    private WebInfo webInfo;

    public RemoteServiceModel(RestService restService) {
        this.restService = restService;
    }

    @PostConstruct
    private void loadWebInfo() {
        try {
            webInfo = restService.getForObject("info", WebInfo.class);
        } catch (Exception ex) {
            // Any exception from the call aborts startup with a StartupFailedException that
            // carries a message key and text, so startup does not continue with webInfo left null.
            throw new StartupFailedException("ui.backup.service.not.running", "Backup service not running", ex);
        }
    }

    public WebInfo getWebInfo() {
        return webInfo;
    }

}
