/*
 * Answers two capability checks under localcopy, and through the nested Model controller serves
 * the copy's folder model under localcopy/model with FolderModelController's read, store and
 * validate routes.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The local backup copy: where it goes, how many copies are kept.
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

    @RestController
    @RequestMapping("localcopy/model")
    public static class Model extends FolderModelController<LocalCopyTransferModel> {

        public Model(LocalCopyFeatureService service) {
            // Binds the three FolderModelController steps to the service: getTransferModel reads,
            // validateModel checks and setModel stores, so a PUT validates before it stores.
            super(service::getTransferModel, service::validateModel, service::setModel);
        }
    }
}
