/*
 * Builds the Hyper-V view for a given transfer model by having the service turn it into a UI root
 * and installing that root on the injected view.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.dto.hyperv.HyperVTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVUiBackupSourceFactory {

    private final HyperVUiBackupView view;
    private final HyperVUiBackupService service;

    @Autowired
    public HyperVUiBackupSourceFactory(HyperVUiBackupView view,
                                       HyperVUiBackupService service) {
        this.view = view;
        this.service = service;
    }

    /**
     * Each call replaces both the service's current model and the view's model. The same injected
     * view instance is returned every time.
     */
    public HyperVUiView create(HyperVTransferModel model) {
        view.setModel(service.getUiRoot(model));
        return view;
    }
}
