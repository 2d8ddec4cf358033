/*
 * Proxy choice in the UI, where NONE means the proxy is disabled.
 */
package com.jalvelio.ui.proxy;

public enum UiProxyType {
    NONE, HTTP
}
