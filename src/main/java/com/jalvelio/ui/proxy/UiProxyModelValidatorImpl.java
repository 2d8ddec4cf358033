/*
 * Checks a proxy model, but only when the proxy is enabled. Host and port are required, and the
 * port must lie between 1 and 65535. When authentication is on, a username is required, and a
 * password that is present must not be empty. Missing-field messages are joined into one sentence
 * inside the proxy.validation.message pattern, and the port-range message follows on a new line. A
 * ValidationException is thrown when any check fails.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyModelValidatorImpl implements UiProxyModelValidator {
    private final StringResource strRes;

    @Autowired
    UiProxyModelValidatorImpl(final StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public void validate(UiProxyModelContext.ProxyModel proxy) throws ValidationException {
        List<String> errors = new ArrayList<>();
        String portValidationMessage = null;

        if (proxy.proxyIsEnabled()) {
            if (Strings.isNullOrEmpty(proxy.getHost())) {
                errors.add(strRes.getString("proxy.validation.host.required"));
            }

            Optional<Integer> port = proxy.getPort();
            if (port.isPresent()) {
                // The range message is kept out of the errors list so it can be appended
                // separately after the joined sentence.
                if (port.get() < 1 || port.get() > 65535) {
                    portValidationMessage = strRes.getString("proxy.validation.port.invalid");
                }
            } else {
                errors.add(strRes.getString("proxy.validation.port.required"));
            }

            if (proxy.isAuthenticationRequired()) {
                if (!proxy.getUserName().isPresent()) {
                    errors.add(strRes.getString("proxy.validation.username.required"));
                }
                Optional<String> password = proxy.getPassword();
                // An absent password is accepted; only a present empty one is reported.
                if (password.isPresent()) {
                    if (password.get().isEmpty()) {
                        errors.add(strRes.getString("proxy.validation.password.required"));
                    }
                }
            }
        }

        if (errors.isEmpty() && portValidationMessage == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // With errors A, B and C this builds "A, B <last> C"; with A and B it builds "A <last> B";
        // with A alone it builds "A".
        for (int i = 0; i < errors.size(); i++) {
            sb.append(errors.get(i));

            if (errors.size() > 1) {
                if (i == errors.size() - 2) {
                    sb.append(" ").append(strRes.getString("proxy.validation.message.last")).append(" ");
                } else if (i < errors.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        if (portValidationMessage != null) {
            if (sb.length() > 0) {
                // For example, with a missing host and a bad port this gives "<host>, " followed
                // by a line break and then the port message.
                sb.append(", ").append(System.lineSeparator());
            }
            sb.append(portValidationMessage);
        }

        // When only the port message exists, it becomes the detail as is, without the
        // proxy.validation.message pattern.
        throw new ValidationException(strRes.getString("ui.validation.error"),
                errors.size() > 0 ?
                        MessageFormat.format(strRes.getString("proxy.validation.message"), sb.toString()) :
                        sb.toString());
    }
}
