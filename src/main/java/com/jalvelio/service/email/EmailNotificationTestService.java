/*
 * Sends one test email for an account. First the stored model is passed through the profile
 * adapter, and a new EmailNotificationSender is built from the result. That sender gets an empty
 * path, a fresh EmailNotificationFactory and the injected collaborators, and the outcome of its
 * test send is returned. Any exception from the adapter or the sender reaches the caller.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Paths;
import java.text.MessageFormat;

import org.thymeleaf.TemplateEngine;

class EmailNotificationTestService {

    private final StringResource stringResource;
    private final BrandInformation brandInformation;
    private final TemplateEngine templateEngine;
    private final FileService fileService;
    private final EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier;
    private final EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter;
    private final TelemetrySession telemetrySession;

    EmailNotificationTestService(StringResource stringResource, BrandInformation brandInformation, TemplateEngine templateEngine,
                                 FileService fileService, EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier,
                                 EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter,
                                 TelemetrySession telemetrySession) {
        this.stringResource = stringResource;
        this.brandInformation = brandInformation;
        this.templateEngine = templateEngine;
        this.fileService = fileService;
        this.emailNotificationTimeoutSupplier = emailNotificationTimeoutSupplier;
        this.emailNotificationModelProfileAdapter = emailNotificationModelProfileAdapter;
        this.telemetrySession = telemetrySession;
    }

    boolean sendTestMail(EmailNotificationModel model, AccountInfo accountInfo) throws Exception {
        // Missing account values fall back to the fixed placeholders "test-group" and "test-name",
        // so a test can still be sent when the account has neither.
        String group = accountInfo.getAccountGroup().orElse("test-group");
        String name = accountInfo.getAccountName().orElse("test-name");

        // A new sender is built on every call rather than kept in a field. It works only on the
        // adapted copy of the model's settings, and Paths.get("") gives it an empty relative path.
        EmailNotificationSender emailNotificationSender = new EmailNotificationSender(
                emailNotificationModelProfileAdapter.adaptIawProfiledSettings(model),
                Paths.get(""),
                new EmailNotificationFactory(),
                stringResource,
                brandInformation,
                templateEngine,
                fileService,
                emailNotificationTimeoutSupplier,
                telemetrySession);

        // MessageFormat puts the brand long name into the {0} placeholder of the
        // "email.test.subject" pattern, so "{0} test" with brand "Brand" gives "Brand test". A
        // single quote in the pattern is treated as an escape.
        return emailNotificationSender.sendTestMail(group, name, MessageFormat.format(stringResource.getString("email.test.subject"), brandInformation.getBrandLongName()));

    }
}
