package com.jalvelio.ui.proxy;

import java.util.List;
import java.util.Optional;

/**
 * Provider for translated proxy.
 */
public interface UiProxyModelContext {
    /**
     * Returns proxy model across transition from UI to DTO and back.
     *
     * @return the wrapped model
     */
    ProxyModel proxyModel();

    /**
     * The model object to read from/write to
     */
    interface ProxyModel {

        /**
         * Editable proxy settings that keep track of whether they have changed since loading.
         */
        UiProxyType getType();

        String getHost();

        Optional<Integer> getPort();

        int getDefaultProxyPort();

        boolean isAuthenticationRequired();

        Optional<String> getUserName();

        Optional<String> getPassword();

        boolean isDecryptionErrorPresent();

        List<String> getWhiteList();

        boolean proxyIsEnabled(UiProxyType type);

        /**
         * Enabled is derived from the type, so NONE means disabled.
         */
        default boolean proxyIsEnabled() {
            return proxyIsEnabled(getType());
        }

        boolean isModified();

        void setProxyType(UiProxyType type);

        void setHost(String host);

        void setPort(Integer port);

        void setUseAuth(boolean useAuth);

        void setUsername(String userName);

        void setPassword(String password);

        void setWhiteList(List<String> toList);
    }
}
