package com.jalvelio.service.web;

import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.InvalidPathException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The local backup copy: where it goes, how many copies are kept. A folder that cannot be used is
 * refused with 400 (see InvalidPathAdvice).
 */
@RestController
public class LocalCopyController {

    private final LocalCopyFeatureService localCopyFeatureService;

    @Autowired
    public LocalCopyController(LocalCopyFeatureService localCopyFeatureService) {
        this.localCopyFeatureService = localCopyFeatureService;
    }

    @GetMapping("localcopy/supported")
    public boolean isSupported() {
        return localCopyFeatureService.isSupported();
    }

    @GetMapping("localcopy/networkShareSupported")
    public boolean isNetworkShareSupported() {
        return localCopyFeatureService.isNetworkShareSupported();
    }

    @GetMapping("localcopy/model")
    public LocalCopyTransferModel getModel() {
        return localCopyFeatureService.getTransferModel();
    }

    @PutMapping("localcopy/model")
    public void putModel(@RequestBody LocalCopyTransferModel model) throws InvalidPathException, IOException {
        localCopyFeatureService.validateModel(model);
        localCopyFeatureService.setModel(model);
    }

    /**
     * @return 204 when the model can be stored
     */
    @PostMapping("localcopy/model/validate")
    public ResponseEntity<String> validate(@RequestBody LocalCopyTransferModel model) throws InvalidPathException {
        localCopyFeatureService.validateModel(model);
        return ResponseEntity.noContent().build();
    }
}
