/*
 * Presents email notifications as an application feature and translates between the model
 * exchanged with callers and the stored model. Any read finding no usable file falls back to a new
 * model whose sender is the brand's reply-to or contact address, passed through the upgrade
 * service. Outgoing transfer models keep only the username of plain credentials and drop the
 * encrypted form. Incoming models and test mails first get a blank password filled from the stored
 * model; before saving, plain credentials are dropped when an encrypted form exists. The injected
 * IO works with the default security, while getStoredModelSettingsKeyLoaded builds one for a new
 * settings key.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public class EmailNotificationFeatureService implements Feature {

    private final EmailNotificationModelIO emailNotificationModelIO;
    private final EmailNotificationTestService emailNotificationTestService;
    private final BrandInformation brandInformation;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final StringResource strRes;
    private final EmailNotificationUpgradeService emailNotificationUpgradeService;
    private final AuthenticationServiceFactory authenticationServiceFactory;
    private final Path emailNotificationModelPath;

    @SuppressWarnings({"ConstructorWithTooManyParameters"})
    EmailNotificationFeatureService(final EmailNotificationModelIO emailNotificationModelIO, final EmailNotificationTestService emailNotificationTestService, final BrandInformation brandInformation, final ObjectMapper objectMapper, final FileService fileService,final StringResource strRes, final EmailNotificationUpgradeService emailNotificationUpgradeService, final AuthenticationServiceFactory authenticationServiceFactory, final Path emailNotificationModelPath) {
        this.emailNotificationModelIO = emailNotificationModelIO;
        this.emailNotificationTestService = emailNotificationTestService;
        this.brandInformation = brandInformation;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.emailNotificationUpgradeService = emailNotificationUpgradeService;
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.emailNotificationModelPath = emailNotificationModelPath;
    }

    @Override
    public boolean isSupported() {
        // Unconditionally true; availability is decided by isEnabled.
        return true;
    }

    @Override
    public boolean isEnabled(final SettingStore store) {
        // Reads without decryption because only notification entries are needed; a missing or
        // unreadable file gives newEmptyModel, so the answer then depends on what the upgrade
        // service puts into it.
        final EmailNotificationModel model = getStoredModel(false);
        return hasActiveNotifyStrategy(model);
    }

    boolean isEnable(final NotificationType notificationType, final Map<NotificationType, NotificationModel> notifications) {
        // True only when the type has an entry, that entry is enabled, and its strategy is
        // anything but NEVER; an absent type is false.
        if (notifications.containsKey(notificationType)) {
            final NotificationModel notificationModel = notifications.get(notificationType);
            if (notificationModel.getEnabled() && notificationModel.getNotify() != NotifyStrategy.NEVER) {
                return true;
            }
        }
        return false;
    }

    private boolean hasActiveNotifyStrategy(final EmailNotificationModel model) {
        // The first active type ends the loop with true; an empty notifications map gives false.
        for (Map.Entry<NotificationType, NotificationModel> entry : model.getNotifications().entrySet()) {
            if (isEnable(entry.getKey(), model.getNotifications())) {
                return true;
            }
        }
        return false;
    }

    EmailNotificationModel getStoredModelSettingsKeyLoaded(final boolean checkAuthentication, final SettingsKeyCache settingsKeyCache) {
        // Builds a separate IO whose security comes from the factory for the new settings key, so
        // the file is read with that key instead of the injected IO's.
        final EmailNotificationModelIO emailNotificationModelIO = new EmailNotificationModelIO(objectMapper, fileService, strRes, new EmailNotificationSecurity(authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyNew())), emailNotificationModelPath);
        return emailNotificationModelIO.getModel(checkAuthentication).orElseGet(this::newEmptyModel);
    }

    private EmailNotificationModel getStoredModel(final boolean checkAuthentication) {
        return emailNotificationModelIO.getModel(checkAuthentication).orElseGet(this::newEmptyModel);
    }


    private EmailNotificationModel newEmptyModel() {
        // The fresh model gets the brand address as sender and then the same upgrade step that
        // hideFields applies to stored models.
        return emailNotificationUpgradeService.upgrade(new EmailNotificationModel.Builder()
                .from(brandInformation.getReplyToOrContactEmail())
                .build());
    }

    public EmailNotificationModel getTransferModel(final boolean checkAuthentication) {
        final Optional<EmailNotificationModel> model = emailNotificationModelIO.getModel(checkAuthentication);
        // Only a stored model goes through hideFields; the fallback model is built fresh and
        // carries no credentials.
        return model.map(this::hideFields).orElseGet(this::newEmptyModel);
    }

    private EmailNotificationModel hideFields(final EmailNotificationModel model) {
        final EmailNotificationModel.Builder builder = new EmailNotificationModel.Builder(model);
        // Runs only when plain credentials are present: the username survives in a new
        // CredentialsModel and the encrypted form is cleared, so neither the password nor the
        // ciphertext leaves in the transfer model.
        model.getAuthenticationModel().getCredentials().ifPresent(credentialsModel ->
                builder.credentials(new CredentialsModel(credentialsModel.getUsername()))
                        .credentialsEncrypted(null));
        return emailNotificationUpgradeService.upgrade(builder.build());
    }

    public void setTransferModel(final EmailNotificationModel model) throws Exception {
        // The blank password is restored from disk before hideCredentials and setModel, so the
        // encrypting write sees the complete credentials.
        final EmailNotificationModel emailNotificationModel = emailNotificationModelIO.adjustAuthenticationModel(model);
        emailNotificationModelIO.setModel(hideCredentials(emailNotificationModel));
    }

    private EmailNotificationModel hideCredentials(final EmailNotificationModel model) {
        // With an encrypted form present the plain credentials are removed, leaving only the
        // encrypted form to be written.
        if (model.getAuthenticationModel().getCredentialsEncrypted().isPresent()) {
            return new EmailNotificationModel.Builder(model)
                    .credentials(null)
                    .build();
        }
        return model;
    }

    public boolean sendTestMail(final EmailNotificationModel model, final AccountInfo accountInfo) throws Exception {
        // The same password fill-in as in setTransferModel, so a model whose password is blank is
        // tested with the stored one.
        final EmailNotificationModel emailNotificationModel = emailNotificationModelIO.adjustAuthenticationModel(model);
        return emailNotificationTestService.sendTestMail(emailNotificationModel, accountInfo);
    }

    byte[] toBytes() throws IOException {
        return emailNotificationModelIO.toBytes();
    }
}
