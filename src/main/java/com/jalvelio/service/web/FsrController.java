/*
 * Serves the FSR model of whichever FsrFeature bean is first supported in the provider's ordered
 * stream; reads and writes both go through feature(), which answers 404 when none is supported.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.fsr.common.FsrFeature;

import java.io.IOException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Full system recovery: the first supported FSR feature of this platform answers.
 */
@RestController
public class FsrController {

    private final ObjectProvider<FsrFeature> fsrFeatures;
    private final ConfigSettingStore settingStore;
    private final ConfigPath configPath;

    @Autowired
    public FsrController(ObjectProvider<FsrFeature> fsrFeatures, ConfigSettingStore settingStore, ConfigPath configPath) {
        this.fsrFeatures = fsrFeatures;
        this.settingStore = settingStore;
        this.configPath = configPath;
    }

    @GetMapping("fsr/supported")
    public boolean isSupported() {
        // anyMatch gives the same answer as feature() finding one, without throwing when none is.
        return fsrFeatures.orderedStream().anyMatch(FsrFeature::isSupported);
    }

    @GetMapping("fsr")
    public FsrTransferModel getModel() {
        FsrFeature feature = feature();
        return feature.createTransferModel(feature.getModel(settingStore));
    }

    /**
     * @return the model as stored
     */
    @PostMapping("fsr")
    public FsrTransferModel setModel(@RequestBody FsrTransferModel model) throws IOException {
        FsrFeature feature = feature();
        // Stores under the config path, then rebuilds the answer from settingStore, so the reply
        // shows what getModel would read next.
        feature.setTransferModel(model, configPath.get());
        return feature.createTransferModel(feature.getModel(settingStore));
    }

    private FsrFeature feature() {
        // orderedStream follows Spring's ordering of the beans, so when two features are supported
        // the one ordered first wins.
        return fsrFeatures.orderedStream().filter(FsrFeature::isSupported).findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Full system recovery is not supported"));
    }
}
