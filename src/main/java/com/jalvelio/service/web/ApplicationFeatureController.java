package com.jalvelio.service.web;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePathFactory;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The routes of an application feature (SQL Server, Exchange, Hyper-V, system state) under its
 * class-level mapping: its model, whether it can run on this machine, its status, and the editing
 * routes. Where the feature cannot run the feature bean is its disabled stand-in, which answers
 * "not supported" and refuses the edits.
 *
 * @param <F> the feature service
 */
public abstract class ApplicationFeatureController<F extends SelectableFeatureService & MutableFeatureService>
        extends SelectableFeatureController {

    /**
     * One bean serves as both the selectable and the mutable feature service.
     */
    protected final F feature;

    protected ApplicationFeatureController(F feature, TreePathFactory treePathFactory) {
        super(treePathFactory);
        this.feature = feature;
    }

    /**
     * 404 where the feature cannot run: the disabled stand-in has no model to give.
     */
    @GetMapping
    public ResponseEntity<Object> getModel() {
        return feature.isSupported() ? ResponseEntity.ok(getTransferModel()) : ResponseEntity.notFound().build();
    }

    protected abstract Object getTransferModel();

    @GetMapping("status")
    public abstract Object getStatus();

    @GetMapping("supported")
    public boolean isSupported() {
        // Answers false on an unsupported machine, where the model route answers 404.
        return feature.isSupported();
    }

    @Override
    protected SelectableFeatureService getSelectableFeatureService() {
        return feature;
    }

    @Override
    protected MutableFeatureService getMutableFeatureService() {
        return feature;
    }
}
