/*
 * A Spring component that holds one proxy model for the wizard, loading it from the REST endpoint
 * the first time proxyModel() is called and reloading it whenever loadFromSource runs. validate
 * checks the held model and reports to the success or error handler.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelRestEndPoint;
import com.jalvelio.ui.proxy.UiProxyModelValidator;
import com.jalvelio.ui.wizard.account.proxy.UiProxyOkAction;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Proxy model context for the wizard.
 */
@Component
public class WizardUiProxyModelContext implements UiProxyModelContext, UiProxyOkAction.Model {

    private final UiProxyModelRestEndPoint uiProxyModelRestEndPoint;
    private final UiProxyModelValidator uiProxyModelValidator;
    /**
     * Stays null until the first load.
     */
    private ProxyModel proxyModel;

    @Autowired
    WizardUiProxyModelContext(
            UiProxyModelRestEndPoint uiProxyModelRestEndPoint,
            UiProxyModelValidator uiProxyModelValidator
    ) {
        this.uiProxyModelRestEndPoint = uiProxyModelRestEndPoint;
        this.uiProxyModelValidator = uiProxyModelValidator;
    }

    @Override
    public ProxyModel proxyModel() {
        if (proxyModel == null) {
            loadFromSource();
        }
        return proxyModel;
    }

    @Override
    public void validate(Runnable successHandler, Consumer<Throwable> errorHandler) {
        try {
            // Reads the field directly instead of calling proxyModel(), so no load is triggered
            // and a model that was never loaded is passed as null.
            uiProxyModelValidator.validate(this.proxyModel);
            successHandler.run();
        } catch (Exception e) {
            errorHandler.accept(e);
        }
    }

    /**
     * Loads the proxy model from the rest end point and keeps it as proxyModel.
     */
    public ProxyModel loadFromSource() {
        proxyModel = uiProxyModelRestEndPoint.get();
        return proxyModel;
    }

}
