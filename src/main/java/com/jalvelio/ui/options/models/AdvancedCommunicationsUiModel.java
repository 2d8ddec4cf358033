/*
 * Caches the proxy settings model for the advanced communications page. proxyModel fetches it from
 * the REST end point on first use, validate checks whatever was fetched, and commit writes it back
 * only when it is marked modified. commit then drops the cache, so the next proxyModel call
 * fetches again.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelDtoTranslator;
import com.jalvelio.ui.proxy.UiProxyModelRestEndPoint;
import com.jalvelio.ui.proxy.UiProxyModelValidator;
import com.jalvelio.ui.validation.ValidationException;

public class AdvancedCommunicationsUiModel implements UiProxyModelContext {

    private final UiProxyModelRestEndPoint uiProxyModelRestEndPoint;
    private final UiProxyModelValidator uiProxyModelValidator;
    private final TelemetryTracker telemetryTracker;

    private UiProxyModelContext.ProxyModel proxy;

    @Override
    public UiProxyModelContext.ProxyModel proxyModel() {
        if (proxy == null) {
            proxy = uiProxyModelRestEndPoint.get();
        }
        return proxy;
    }

    public AdvancedCommunicationsUiModel(UiProxyModelRestEndPoint uiProxyModelRestEndPoint, UiProxyModelValidator uiProxyModelValidator, TelemetryTracker telemetryTracker) {
        this.uiProxyModelRestEndPoint = uiProxyModelRestEndPoint;
        this.uiProxyModelValidator = uiProxyModelValidator;
        this.telemetryTracker = telemetryTracker;
    }

    public void commit() {
        if (proxy != null) {
            // An unmodified proxy is neither sent nor tracked, but the cache below is still
            // cleared.
            if (proxy.isModified()) {
                uiProxyModelRestEndPoint.put(proxy);
                // Telemetry receives the DTO form of the proxy, and only after the PUT has
                // returned without throwing.
                telemetryTracker.track("proxy", new UiProxyModelDtoTranslator().translateToDto(proxy));
            }
            proxy = null;
        }
    }

    public void validate() throws ValidationException {
        // If proxyModel was never called there is no edited proxy, so validation passes without
        // checking anything.
        if (proxy != null) {
            uiProxyModelValidator.validate(proxy);
        }
    }
}
