/*
 * Builds the connect-account request from the wizard's collected models each time get() is called.
 * A fresh WizardModels snapshot is fetched on every call, so the request reflects whatever the
 * pages have stored by then. The server field is split into host and port, with 443 as the default
 * port. Passwords and keys are copied from char arrays into strings. Free-form extra values become
 * Extra entries, and the proxy model is converted by the injected translator.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.dto.web.Extra;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelDtoTranslator;
import com.google.common.primitives.Ints;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ConnectAccountRequestSupplier implements Supplier<ConnectAccountRequest> {

    private final UiProxyModelDtoTranslator dtoTranslator;
    private final Supplier<WizardModels> wizardModelsSupplier;

    ConnectAccountRequestSupplier(UiProxyModelDtoTranslator dtoTranslator, Supplier<WizardModels> wizardModelsSupplier) {
        this.dtoTranslator = dtoTranslator;
        this.wizardModelsSupplier = wizardModelsSupplier;
    }

    @Override
    public ConnectAccountRequest get() {
        // The supplier is asked once per request. The SpSettingsModel fields must already be
        // filled, for example by SpSettingsPage.getData, because a null server name or null key
        // array throws NullPointerException below.
        WizardModels wizardModels = wizardModelsSupplier.get();
        SpSettingsModel spSettings = wizardModels.spSettings();
        AccountDetailsModel accountSettings = wizardModels.accountDetails();
        AdditionalInfoModel additionalInfo = wizardModels.additionalInfo();
        UiProxyModelContext.ProxyModel proxyModel = wizardModels.proxyModel();
        ConnectAccountRequest request = new ConnectAccountRequest();
        // split server name into server and port, if provided
        final int portSeparatorIndex = spSettings.getAccountServerName().indexOf(':');
        // The split uses the first colon. "host:8443" gives host "host" and port 8443, while a
        // value with no colon keeps the whole text as the host with port 443.
        if (portSeparatorIndex >= 0) {
            request.setServerName(spSettings.getAccountServerName().substring(
                    0, portSeparatorIndex));
            // Ints.tryParse returns null for text that is not an int or is out of int range, which
            // falls back to 443. So "host:abc" and "host:" both give port 443.
            String portText = spSettings.getAccountServerName().substring(portSeparatorIndex + 1);
            // default to 443, if value provided is not a valid int
            request.setServerPort(Optional.ofNullable(Ints.tryParse(portText)).orElse(443));
        } else {
            request.setServerName(spSettings.getAccountServerName());
            request.setServerPort(443);
        }
        request.setGroupName(spSettings.getBackupGroupName());
        request.setGroupCreateKey(new String(spSettings.getBackupGroupCreateKey()));
        request.setAccountName(accountSettings.getAccountName());
        request.setAccountPassword(new String(accountSettings.getPassword()));
        request.setAccountEncryptionKey(new String(accountSettings.getEncryptionKey()));
        request.setRestoreWorkspace(accountSettings.isRestoreWorkspace());
        // When the map is empty, no Extra entries are added and the request's extra list stays as
        // the request created it.
        if (!additionalInfo.getValues().isEmpty()) {
            for (Map.Entry<String, String> entry : additionalInfo.getValues().entrySet()) {
                Extra extra = new Extra();
                extra.setName(entry.getKey());
                extra.setValue(entry.getValue());
                request.getExtra().add(extra);
            }
        }
        // The proxy settings are converted by the translator rather than copied here, so the proxy
        // DTO format is owned by UiProxyModelDtoTranslator.
        request.setProxy(dtoTranslator.translateToDto(proxyModel));
        return request;
    }

    /**
     * The four wizard models read together by get(), bundled so one supplier call yields a
     * consistent set.
     */
    interface WizardModels {
        SpSettingsModel spSettings();
        AccountDetailsModel accountDetails();
        UiProxyModelContext.ProxyModel proxyModel();
        AdditionalInfoModel additionalInfo();
    }
}
