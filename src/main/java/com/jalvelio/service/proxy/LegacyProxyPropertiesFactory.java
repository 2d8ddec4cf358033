/*
 * Supplies legacy proxy Properties; ProxyConfig implements it as a lambda that rereads the file.
 */
package com.jalvelio.service.proxy;

import java.util.Properties;

public interface LegacyProxyPropertiesFactory {
    Properties getProperties();
}
