/*
 * Reads and stores the e-mail notification settings through the feature service, and sends a test
 * mail using the model from the request body together with the account info from the settings
 * manager. The test route checks recipient and server itself and refuses either one when blank by
 * throwing BadRequestException, which is answered with 400.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.email.EmailNotificationFeatureService;
import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * E-mail notification settings and the test mail sent with settings not saved yet.
 */
@RestController
public class EmailController {

    private final EmailNotificationFeatureService emailService;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource stringResource;

    @Autowired
    public EmailController(EmailNotificationFeatureService emailService, AccountSettingsManager accountSettingsManager,
            StringResource stringResource) {
        this.emailService = emailService;
        this.accountSettingsManager = accountSettingsManager;
        this.stringResource = stringResource;
    }

    /**
     * Credentials come back with the user name only.
     */
    @GetMapping("notifications/email")
    public EmailNotificationModel getEmail() {
        return emailService.getTransferModel(true);
    }

    @PostMapping("notifications/email")
    public void postEmail(@RequestBody EmailNotificationModel model) throws Exception {
        // Any exception from storing propagates to Spring's error handling, since the method
        // declares throws Exception.
        emailService.setTransferModel(model);
    }

    /**
     * @return OK as the body when the server took the mail, else INTERNAL_SERVER_ERROR (also as the
     *         status); a model without recipient or server is refused with 400
     */
    @PostMapping("notifications/email/test")
    public ResponseEntity<HttpStatus> testEmail(@RequestBody EmailNotificationModel model) throws Exception {
        // nullToEmpty plus trim make null, empty and whitespace-only recipients fail alike. The
        // recipient is checked before the server, so a model missing both reports only the
        // recipient.
        if (Strings.nullToEmpty(model.getTo()).trim().isEmpty()) {
            throw new BadRequestException(stringResource.getString("email.validation.recipients.required"));
        }
        if (Strings.nullToEmpty(model.getServer()).trim().isEmpty()) {
            throw new BadRequestException(stringResource.getString("email.validation.smtp.required"));
        }
        // The boolean from sendTestMail chooses the status: true gives 200, false gives 500.
        HttpStatus status = emailService.sendTestMail(model, accountSettingsManager.getAccountInfo())
                ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR;
        // The same status serves as the HTTP status and as the JSON body, so a client that reads
        // only the body still sees the outcome.
        return ResponseEntity.status(status).body(status);
    }
}
