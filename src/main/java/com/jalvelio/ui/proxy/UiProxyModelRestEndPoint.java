package com.jalvelio.ui.proxy;

/**
 * Client interface for REST service access for the proxy.
 */
public interface UiProxyModelRestEndPoint {
    /**
     * Store the proxy model to the backup service.
     *
     * @param model the proxy model details
     */
    void put(UiProxyModelContext.ProxyModel model);

    /**
     * Fetches the stored proxy model from the backup service. A new instance of the model is created.
     *
     * @return a new instance with the model details as reported by the backup service
     */
    UiProxyModelContext.ProxyModel get();
}
