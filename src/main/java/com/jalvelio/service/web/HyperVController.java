/*
 * Exposes HyperVFeature under the hyperv path through ApplicationFeatureController, which holds
 * the feature passed to it; this subclass supplies the transfer model and a status built from two
 * flags of the feature.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.hyperv.HyperVStatusTransferModel;
import com.jalvelio.service.hyperv.HyperVFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("hyperv")
public class HyperVController extends ApplicationFeatureController<HyperVFeature> {

    @Autowired
    public HyperVController(HyperVFeature feature, TreePathFactory treePathFactory) {
        super(feature, treePathFactory);
    }

    @Override
    protected HyperVTransferModel getTransferModel() {
        return feature.getTransferModel();
    }

    @Override
    public HyperVStatusTransferModel getStatus() {
        // Both flags are read from the feature on each request.
        return new HyperVStatusTransferModel(feature.isEnabled(), feature.isRunning());
    }
}
