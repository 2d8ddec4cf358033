/*
 * Exposes the system state feature under systemstate; the base class supplies the shared
 * endpoints, and this class supplies the model and a status that carries only the enabled flag.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.SystemStateStatusTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.systemstate.SystemStateFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("systemstate")
public class SystemStateController extends ApplicationFeatureController<SystemStateFeature> {

    @Autowired
    public SystemStateController(SystemStateFeature feature, TreePathFactory treePathFactory) {
        super(feature, treePathFactory);
    }

    /**
     * The writers found now, merged with the stored selection.
     */
    @Override
    protected SystemStateTransferModel getTransferModel() {
        // updateModel runs first and its result is what createTransferModel turns into the
        // returned model, so the two calls depend on this order.
        return feature.createTransferModel(feature.updateModel());
    }

    @Override
    public SystemStateStatusTransferModel getStatus() {
        return new SystemStateStatusTransferModel(feature.isEnabled());
    }
}
