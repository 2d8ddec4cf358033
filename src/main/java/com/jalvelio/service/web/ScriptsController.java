/*
 * Serves the scripts run around a backup. GET returns the feature service's transfer model
 * unchanged. POST validates a submitted model before storing it, so a model the service rejects is
 * never stored and is answered as a BadRequestException with a localised message.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.service.script.ScriptFeatureService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The scripts run before and after a backup. A changed script must sit in the scripts folder.
 */
@RestController
public class ScriptsController {

    private final ScriptFeatureService scriptFeatureService;
    private final StringResource stringResource;

    @Autowired
    public ScriptsController(ScriptFeatureService scriptFeatureService, StringResource stringResource) {
        this.scriptFeatureService = scriptFeatureService;
        this.stringResource = stringResource;
    }

    @GetMapping("scripts")
    public ScriptsModel getScripts() {
        return scriptFeatureService.getTransferModel();
    }

    @PostMapping("scripts")
    public void postScripts(@RequestBody ScriptsModel model) throws IOException {
        try {
            // Validation must come first; only its location exception is caught here, so any other
            // failure reaches the client unchanged.
            scriptFeatureService.validateModel(model);
        }
        catch (ScriptFeatureService.InvalidScriptlocationException ex) {
            // The localised text replaces the service's message for the client, and the original
            // exception stays attached as the cause.
            throw new BadRequestException(stringResource.getString("scripts.validation.location.invalid"), ex);
        }
        // Reached only after validation passed; an IOException from storing leaves the route
        // unchanged.
        scriptFeatureService.setTransferModel(model);
    }
}
