/*
 * Reads the scripts configuration from the backend on every call, with no caching, and stages an
 * edited model for saving. commit posts the staged model to the "scripts" endpoint, records
 * telemetry and clears it, so a second commit without a new setScriptModel call sends nothing.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.options.TelemetryTracker;

import org.springframework.http.HttpStatus;

public class ScriptUiModel {

    private final RestService restService;
    private final TelemetryTracker telemetryTracker;
    private ScriptsModel model;

    public ScriptUiModel(
            RestService restService,
            TelemetryTracker telemetryTracker
    ) {
        this.restService = restService;
        this.telemetryTracker = telemetryTracker;
    }

    public ScriptsModel getScriptModel() {
        return restService.getForObject("scripts", ScriptsModel.class);
    }

    public void setScriptModel(ScriptsModel model) {
        this.model = model;
    }

    void commit() {
        if (model != null) {
            restService.postForEntity("scripts", model, HttpStatus.class);
            telemetryTracker.track("scripts", model);
            model = null;
        }
    }
}
