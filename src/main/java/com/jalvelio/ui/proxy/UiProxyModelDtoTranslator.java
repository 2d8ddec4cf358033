/*
 * Converts between the proxy transfer DTO and the UI's editable ProxyModel. Going out, the
 * protocol is HTTP only when the type is enabled, and credentials are sent only when a username
 * exists. Coming in, it builds a private Proxy that holds the DTO values and has no password. Its
 * setters mark the model modified only when a value actually changes.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.Protocol;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class UiProxyModelDtoTranslator {
    public ProxyTransferModel translateToDto(UiProxyModelContext.ProxyModel model) {
        return new ProxyTransferModel(
                model.proxyIsEnabled(),
                Optional.ofNullable(model.proxyIsEnabled() ? Protocol.HTTP : null),
                model.getHost(),
                model.getPort(),
                model.isAuthenticationRequired(),
                createAuthenticationModelFrom(model),
                model.getWhiteList()
        );
    }

    public UiProxyModelContext.ProxyModel translateFromDto(ProxyTransferModel dataTransferModel) {
        return new Proxy(dataTransferModel);
    }

    private Optional<AuthenticationModel> createAuthenticationModelFrom(UiProxyModelContext.ProxyModel model) {
        // If username and password are both absent or empty, no authentication is sent. A password
        // "x" with no username passes this check, but the flatMap below still yields empty because
        // there is no username.
        if (Strings.isNullOrEmpty(model.getUserName().orElse("")) && Strings.isNullOrEmpty(model.getPassword().orElse(""))) {
            return Optional.empty();
        }
        // The password may be null inside the credentials. A present empty username with password
        // "p" still produces credentials.
        return model.getUserName().flatMap(
                username -> Optional.of(
                        new AuthenticationModel.Builder()
                                .credentials(username, model.getPassword().orElse(null))
                                .build()
                )
        );
    }

    /**
     * Mutable model. Once any setter changes a value, modified becomes true and stays true.
     */
    private static class Proxy implements UiProxyModelContext.ProxyModel {
        private UiProxyType type;
        private String host;
        private Integer port;
        private boolean useAuth;
        private String userName;
        private String password;
        private final boolean decryptionErrorPresent;
        private List<String> whiteList;
        private boolean modified;

        Proxy(ProxyTransferModel model) {
            Optional<Protocol> protocol = model.getProtocol();
            // The type depends only on whether a protocol is present, not on which protocol it is.
            this.type = protocol.isPresent() ? UiProxyType.HTTP : UiProxyType.NONE;
            this.host = model.getHostname();
            this.port = model.getPort();
            this.useAuth = model.isAuthenticated();
            this.userName = getUserNameFrom(getCredentialsFrom(model.getAuthentication())).orElse(null);
            // The password is never taken from the DTO, so getPassword is empty until setPassword
            // is called.
            this.password = null;
            this.decryptionErrorPresent = getDecryptionErrorFrom(model.getAuthentication());
            this.whiteList = model.getBypassList();
            this.modified = false;
        }

        @Override
        public UiProxyType getType() {
            return this.type;
        }

        @Override
        public String getHost() {
            return this.host;
        }

        @Override
        public Optional<Integer> getPort() {
            return Optional.ofNullable(this.port);
        }

        @Override
        public int getDefaultProxyPort() {
            // This value is fixed, whatever the type.
            return 1080;
        }

        @Override
        public List<String> getWhiteList() {
            return this.whiteList;
        }

        @Override
        public boolean isAuthenticationRequired() {
            return this.useAuth;
        }

        @Override
        public boolean proxyIsEnabled(UiProxyType type) {
            // The decision uses the argument, not the stored type. The interface's no-argument
            // version passes getType().
            return type != UiProxyType.NONE;
        }

        @Override
        public void setProxyType(UiProxyType type) {
            update(this.type, type, () -> this.type = type);
        }

        @Override
        public void setHost(String host) {
            update(this.host, host, () -> this.host = host);
        }

        @Override
        public void setPort(@Nullable Integer port) {
            update(this.port, port, () -> this.port = port);
        }

        @Override
        public void setUseAuth(boolean useAuth) {
            update(this.useAuth, useAuth, () -> this.useAuth = useAuth);
        }

        @Override
        public void setUsername(String userName) {
            update(this.userName, userName, () -> this.userName = userName);
        }

        @Override
        public void setPassword(String password) {
            update(this.password, password, () -> this.password = password);
        }

        @Override
        public void setWhiteList(List<String> whiteList) {
            update(this.whiteList, whiteList, () -> this.whiteList = whiteList);
        }

        /**
         * Objects.equal handles null, so setting null over null, or any value over an equal one,
         * leaves modified unchanged.
         */
        private <T> void update(T orginalValue, T newValue, Runnable updater) {
            if (!Objects.equal(orginalValue, newValue)) {
                this.modified = true;
                updater.run();
            }
        }

        @Override
        public Optional<String> getUserName() {
            return Optional.ofNullable(this.userName);
        }

        @Override
        public Optional<String> getPassword() {
            return Optional.ofNullable(this.password);
        }

        @Override
        public boolean isDecryptionErrorPresent() {
            return this.decryptionErrorPresent;
        }

        @Override
        public boolean isModified() {
            return this.modified;
        }

        private static Optional<String> getUserNameFrom(Optional<CredentialsModel> credentials) {
            return credentials.flatMap(credentialsModel -> Optional.ofNullable(credentialsModel.getUsername()));
        }

        private static Optional<CredentialsModel> getCredentialsFrom(Optional<AuthenticationModel> authentication) {
            return authentication.flatMap(AuthenticationModel::getCredentials);
        }

        /**
         * Returns false when there is no authentication at all.
         */
        private static boolean getDecryptionErrorFrom(Optional<AuthenticationModel> authentication) {
            return authentication.isPresent() && authentication.get().isDecryptionError();
        }
    }
}
