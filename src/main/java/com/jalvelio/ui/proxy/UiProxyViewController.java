/*
 * Mediates between UiProxyView and the proxy model. load copies the model into the view, and the
 * package-private setters called by the view's listeners write each edit back into the model,
 * which is fetched fresh from the context on every call. setView must be called before load, since
 * load drives the view's setters.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Proxy view controller.
 */
public class UiProxyViewController {
    private final StringResource strRes;
    private UiProxyModelContext uiProxyModelContext;
    private UiProxyView view;

    public UiProxyViewController(StringResource strRes, UiProxyModelContext uiProxyModelContext) {
        this.strRes = strRes;
        this.uiProxyModelContext = uiProxyModelContext;
    }

    public void setView(UiProxyView view) {
        this.view = view;
    }

    public JComponent getView() {
        return view;
    }

    /**
     * Updates view with persisted settings.
     */
    public void load() {
        UiProxyModelContext.ProxyModel model = uiProxyModelContext.proxyModel();

        view.setProxyType(model.getType());
        view.setHost(model.getHost());
        // A missing port falls back to the model's default, so the port field is filled after
        // loading.
        view.setPort(model.getPort().orElse(model.getDefaultProxyPort()));

        updateCredentials(model);
        // The dialog is modal, so the whitelist is filled only after the user dismisses it.
        if (model.isDecryptionErrorPresent()) {
            view.showError(strRes.getString("authentication.failed.decrypt"));
        }
        view.setWhitelist(convertWhiteListToString(model.getWhiteList()));
    }

    /**
     * Username and password are applied only when a username is stored; a missing password then
     * becomes DEFAULT_PASSWORD.
     */
    private void updateCredentials(UiProxyModelContext.ProxyModel model) {
        boolean useAuth = model.isAuthenticationRequired();
        view.setAuthenticationRequired(useAuth);
        Optional<String> userName = model.getUserName();
        if (userName.isPresent()) {
            view.setUserName(userName.get());
            view.setPassword(model.getPassword().orElse(CredentialsUiController.DEFAULT_PASSWORD));
        }
    }

    /**
     * Joins with the platform line separator, e.g. ["a.com","b.org"] becomes "a.com\nb.org" on
     * Unix. An empty list yields null, which clears the text area.
     */
    private String convertWhiteListToString(List<String> bypassList) {
        if (!bypassList.isEmpty()) {
            return Joiner.on(System.lineSeparator())
                    .join(bypassList);
        }

        return null;
    }

    public void saveToUiModel() {
        // intentionally a no-op
    }

    void setProxyType(UiProxyType proxyType) {
        uiProxyModelContext.proxyModel().setProxyType(proxyType);
    }

    void setProxyHost(String host) {
        uiProxyModelContext.proxyModel().setHost(host.trim());
    }

    void setProxyPort(Integer port) {
        uiProxyModelContext.proxyModel().setPort(port);
    }

    void setUseAuth(boolean useAuth) {
        uiProxyModelContext.proxyModel().setUseAuth(useAuth);
    }

    void setProxyUsername(String userName) {
        uiProxyModelContext.proxyModel().setUsername(userName);
    }

    /**
     * Writes only when the value differs from the stored password, or from DEFAULT_PASSWORD if
     * none is stored. Echoing the default placeholder back therefore leaves the model without a
     * password.
     */
    void setProxyPassword(char[] password) {
        UiProxyModelContext.ProxyModel proxyModel = uiProxyModelContext.proxyModel();
        String newPassword = new String(password);
        String oldPassword = proxyModel.getPassword()
                .orElse(CredentialsUiController.DEFAULT_PASSWORD);
        if (!newPassword.equals(oldPassword)) {
            proxyModel.setPassword(newPassword);
        }
    }

    void setWhiteList(String whiteList) {
        uiProxyModelContext.proxyModel().setWhiteList(convertStringToWhiteList(whiteList));
    }

    /**
     * Splits on any of ';', ',' or the line-separator characters, then trims and drops blanks,
     * e.g. "a.com; b.org,\n\nc" gives [a.com, b.org, c]. Null or empty input yields null rather
     * than an empty list.
     */
    private List<String> convertStringToWhiteList(String whiteList) {
        if (!Strings.isNullOrEmpty(whiteList)) {
            Splitter splitter = Splitter.on(CharMatcher.anyOf(";," + System.lineSeparator()))
                    .omitEmptyStrings()
                    .trimResults();
            return splitter.splitToList(whiteList);
        }

        return null;
    }
}
