/*
 * Holds the remote tunnel access options edited in the UI and sends them to the backend. getModel
 * fetches the stored configuration from the "remote" endpoint once and caches it, while the
 * setters collect the user's choices. commit builds a transfer model from those choices, PUTs it
 * to the same endpoint and then records telemetry. Three UI settings tell the caller whether
 * configuration or the tunnel is disabled and whether discovery is profiled, and isLicensed asks
 * the backend separately.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.remote.RemoteTunnelAccessType;
import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.settings.UiRemoteAccessConfigurationDisabledSetting;
import com.jalvelio.ui.settings.UiRemoteTunnelAccessDisabledSetting;
import com.jalvelio.ui.settings.UiRemoteTunnelDiscoveryDisabledSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.validation.response.ErrorInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientResponseException;

/**
 * UI model of the remote tunnel access configuration.
 */
public class RemoteAccessUiModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteAccessUiModel.class);

    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final UiSettings settings;
    private final UiRemoteAccessConfigurationDisabledSetting uiRemoteAccessConfigurationDisabledSetting;
    private final UiRemoteTunnelAccessDisabledSetting uiRemoteTunnelAccessDisabledSetting;
    private final UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting;
    private final TelemetryTracker telemetryTracker;

    /**
     * Cached backend configuration; null until getModel first runs, and never refreshed afterwards
     * because getModel fetches only while it is null.
     */
    private RemoteTunnelTransferModel model = null;
    private boolean remoteTunnelManagementEnabled;
    /**
     * Access type chosen in the UI; while it is null, commit sends nothing.
     */
    private RemoteTunnelAccessType type;
    /**
     * Becomes true once setPassword is called, or when the fetched model uses CUSTOM access.
     */
    private boolean passwordUsed = false;
    private String password;

    public RemoteAccessUiModel(
            RestService restService, RestErrorInfoUtilities restErrorInfoUtilities, UiSettings settings,
            UiRemoteAccessConfigurationDisabledSetting uiRemoteAccessConfigurationDisabledSetting,
            UiRemoteTunnelAccessDisabledSetting uiRemoteTunnelAccessDisabledSetting,
            UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting,
            TelemetryTracker telemetryTracker
    ) {
        this.restService = restService;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.settings = settings;
        this.uiRemoteAccessConfigurationDisabledSetting = uiRemoteAccessConfigurationDisabledSetting;
        this.uiRemoteTunnelAccessDisabledSetting = uiRemoteTunnelAccessDisabledSetting;
        this.uiRemoteTunnelDiscoveryDisabledSetting = uiRemoteTunnelDiscoveryDisabledSetting;
        this.telemetryTracker = telemetryTracker;
    }

    public boolean isPasswordUsed() {
        return passwordUsed;
    }

    public void setRemoteTunnelManagementEnabled(boolean remoteTunnelManagementEnabled) {
        this.remoteTunnelManagementEnabled = remoteTunnelManagementEnabled;
    }

    public void setType(RemoteTunnelAccessType type) {
        this.type = type;
    }

    public void setPassword(String password) {
        this.password = password;
        // Any call marks the password as used, even with a null password; only the first fetch in
        // getModel can reassign the flag afterwards.
        this.passwordUsed = true;
    }

    public RemoteTunnelTransferModel getModel() {
        if (model == null) {
            model =
                    restService.getForObject(
                            "remote",
                            RemoteTunnelTransferModel.class
                    );
            // The flag mirrors the stored access type: CUSTOM means a password is in use, and any
            // other type clears it, even if setPassword ran earlier.
            passwordUsed = model.getAccessType() == RemoteTunnelAccessType.CUSTOM;
        }
        return model;
    }

    /**
     * If remote control access configuration is disabled by UI settings the calling client should
     * not allow configuration modifications via UI.
     */
    public boolean isRemoteControlAccessConfiguringDisabled() {
        return uiRemoteAccessConfigurationDisabledSetting.getValue(settings);
    }

    /**
     * If remote tunnel is disabled by UI settings the calling client should
     * not allow configuration modifications via UI.
     */
    public boolean isRemoteTunnelDisabled() {
        return uiRemoteTunnelAccessDisabledSetting.getValue(settings);
    }

    public boolean isDiscoveryProfiled() {
        // Returns the isProfiled result of the discovery-disabled setting, not the setting's
        // value.
        return uiRemoteTunnelDiscoveryDisabledSetting.isProfiled(settings);
    }

    /**
     * True if remote control is properly licensed.
     */
    public boolean isLicensed() {
        try {
            // A null response would fail on unboxing and, like any other failure, ends in the
            // catch below.
            return restService.getForObject("remote/license", Boolean.class);
        } catch (Exception e) {
            LOGGER.warn("Could not get remote tunnel license status", e);
            // Every failure is logged and reported as not licensed, so callers never receive an
            // exception from this check.
            return false;
        }
    }

    /**
     * Updates model on remote side depending on what properties the object contains.
     */
    void commit() {
        // Without a chosen type there is nothing to save, so no request is made and no telemetry
        // is recorded.
        if (type == null) {
            return;
        }
        try {
            // An unsupported type makes buildModel throw IllegalStateException, which is not
            // caught here.
            RemoteTunnelTransferModel model = buildModel();
            restService.put("remote", model);
            // Telemetry is recorded only after the PUT returns without an exception.
            telemetryTracker.track("remote", model);
        } catch (RestClientResponseException ex) {

            // Get information about the reason of the exception
            ErrorInfo errorInfo =
                    restErrorInfoParser.parse(ex)
                            .orElseThrow(() -> ex);

            // When the error body cannot be parsed, the original REST exception is rethrown
            // unchanged; otherwise its title and detail become the save exception's message, with
            // the REST exception kept as the cause.
            throw new CouldNotSaveOptionsException(
                    errorInfo.getTitle(), errorInfo.getDetail(), ex);
        }
    }

    private RemoteTunnelTransferModel buildModel() {
        switch (type) {
            // Storage platform access carries no password, so a password set in the UI is dropped.
            case STORAGE_PLATFORM:
                return new RemoteTunnelTransferModel(
                        remoteTunnelManagementEnabled,
                        type,
                        Optional.empty()
                );
            case CUSTOM:
                // A null password becomes an empty Optional rather than failing.
                return new RemoteTunnelTransferModel(
                        remoteTunnelManagementEnabled,
                        type,
                        Optional.ofNullable(password)
                );
        }
        // Reached for any access type other than the two handled cases.
        throw new IllegalStateException("Access type not supported");
    }

}
