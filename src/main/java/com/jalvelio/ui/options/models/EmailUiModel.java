/*
 * Backs the email notification options page. It loads the server's email settings over REST once,
 * lets the page edit them through an editable copy that records whether any value changed, and
 * posts them back on commit. emailPageModel() fetches from "notifications/email" on first use and
 * caches the resulting EmailPageModelImpl. commit() sends that copy only if it was modified,
 * reports a redacted version to telemetry, then drops the cache so the next access reloads from
 * the server. EmailPageModelImpl keeps the settings in plain fields, in NotificationData for
 * per-type selections and shared attachment settings, and in AuthData for credentials, and
 * rebuilds a transfer model from them through one builder.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.options.pages.email.EmailPageModelContext;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.lang.CheckReturnValue;
import org.springframework.web.client.HttpStatusCodeException;

public class EmailUiModel implements EmailPageModelContext {

    private final RestService restService;
    private final EmailPageModelContext.LocalCopyModel localCopyModel;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final TelemetryTracker telemetryTracker;
    /**
     * Cached editable copy. It is null until the first emailPageModel() call, and null again after
     * a successful commit, which forces a fresh fetch on the next access.
     */
    private EmailPageModelImpl emailModel;

    public EmailUiModel(final RestService restService, final RestErrorInfoUtilities restErrorInfoUtilities, final EmailPageModelContext.LocalCopyModel localCopyModel, TelemetryTracker telemetryTracker) {
        this.restService = restService;
        this.localCopyModel = localCopyModel;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.telemetryTracker = telemetryTracker;
    }

    @Override
    public EmailPageModel emailPageModel() {
        // Lazy load: the REST GET happens only once per cache lifetime, so repeated calls from the
        // page share one instance and its modified flag.
        if (emailModel == null) {
            emailModel = new EmailPageModelImpl(getEmailTransferModelFromService());
        }
        return emailModel;
    }

    @Override
    public EmailPageModelContext.LocalCopyModel localCopyModel() {
        return localCopyModel;
    }

    void commit() {
        // Nothing is sent when the page was never opened or no setter changed a value, so an
        // untouched page causes no REST call and no telemetry.
        if (emailModel != null && emailModel.isModified()) {
            try {
                restService.postForEntity("notifications/email", emailModel.createModel(), HttpStatus.class);
                // Telemetry is recorded only after the post succeeds, and it uses the redacted
                // model so the real user name and password are left out.
                telemetryTracker.track("email", emailModel.createRedactedModel());
            } catch (final HttpStatusCodeException ex) {
                // If the error response cannot be parsed into an ErrorInfo, the original HTTP
                // exception is rethrown unchanged; otherwise it is wrapped with the server's title
                // and detail.
                final ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);
                throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(), ex);
            }
            // Reached only after a successful post; on failure the exception skips this line, so
            // the user's edits stay cached and a later commit can retry them.
            emailModel = null;
        }
    }

    private EmailNotificationModel getEmailTransferModelFromService() {
        return restService.getForObject("notifications/email", EmailNotificationModel.class);
    }

    static class EmailPageModelImpl implements EmailPageModel {

        /**
         * Holds the editable credential state. When the authentication model carries no
         * credentials, userName and password stay null and the getters return empty Optionals.
         */
        private static class AuthData {
            boolean decryptErrorPresent;
            boolean useAuth;
            String userName;
            String password;

            AuthData(boolean useAuthorisation, AuthenticationModel authModel) {
                this.decryptErrorPresent = authModel.isDecryptionError();
                this.useAuth = useAuthorisation;
                authModel.getCredentials().ifPresent(c -> {
                    userName = c.getUsername();
                    password = c.getPassword();
                });
            }
        }

        boolean isModified() {
            return modified;
        }

        /**
         * Set by modify() whenever a setter supplies a different value and never reset here; the
         * whole object is thrown away after a successful commit instead.
         */
        boolean modified = false;
        String smtp;
        Integer port;
        boolean tls;
        TlsVersion tlsVersion;
        String from;
        String subject;
        String subjectPrefix;
        String recipients;
        NotificationData notificationData;
        EmailPageModelImpl.AuthData authData;

        private static class NotificationData {
            private final Map<NotificationType, Boolean> notificationTypeSelectionMap = new EnumMap<>(NotificationType.class);
            private NotifyStrategy notifyStrategy;
            private boolean sendAttachment;
            private AttachmentType attachmentType;

            /**
             * The map must contain a BACKUP entry, because its strategy and attachment settings
             * seed the shared fields; a missing entry makes get return null and the next call
             * throws.
             */
            NotificationData(Map<NotificationType, NotificationModel> notificationModelMap) {
                final NotificationModel backupNotifyModel = notificationModelMap.get(NotificationType.BACKUP);
                notifyStrategy = backupNotifyModel.getNotify();
                final AttachmentModel attachments = backupNotifyModel.getAttachments();
                sendAttachment = attachments.isEnabled();
                attachmentType = extractAttachmentType(attachments.getFiles());
                // Copies the enabled flag of every type in the map. Types absent from the map stay
                // absent, which isSelected reports as false.
                notificationModelMap.forEach(((notificationType, notificationModel) ->
                        notificationTypeSelectionMap.put(notificationType, notificationModel.getEnabled())));
            }

            private static AttachmentType extractAttachmentType(List<AttachmentType> files) {
                // For example, an empty list gives SUMMARY and a list whose first element is some
                // type gives that type; any later elements are ignored.
                return files.isEmpty() ? AttachmentType.SUMMARY : files.get(0);
            }
        }

        EmailPageModelImpl(EmailNotificationModel emailDto) {
            this.smtp = emailDto.getServer();
            this.port = emailDto.getPort();
            this.tls = emailDto.isSecure();
            this.tlsVersion = emailDto.getTlsVersion();
            this.from = emailDto.getFrom();
            this.subject = emailDto.getSubject();
            this.subjectPrefix = emailDto.getSubjectPrefix();
            this.recipients = emailDto.getTo();
            this.notificationData = new NotificationData(emailDto.getNotifications());
            this.authData = new EmailPageModelImpl.AuthData(emailDto.getUseAuth(), emailDto.getAuthenticationModel());
        }

        /**
         * Returns the new value and flags the model as modified only when it differs by
         * Objects.equals. For example, with port 25, setPort(25) keeps 25 and leaves modified
         * unchanged, while setPort(null) stores null and sets modified.
         */
        @CheckReturnValue
        private <T> T modify(T oldValue, T value){
            if (!Objects.equals(oldValue, value)) {
                modified = true;
                return value;
            }
            else {
                return oldValue;
            }
        }

        @Override
        public String getSmtp() {
            return smtp;
        }

        @Override
        public void setSmtp(String smtp) {
            this.smtp = modify(this.smtp, smtp);
        }

        @Override
        public Integer getPort() {
            return port;
        }

        @Override
        public void setPort(@Nullable final Integer port) {
            this.port = modify(this.port, port);
        }


        @Override
        public boolean getTls() {
            return tls;
        }

        @Override
        public void setTls(boolean tls) {
            this.tls = modify(this.tls, tls);
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public void setFrom(String from) {
            this.from = modify(this.from, from);
        }

        @Override
        public String getSubjectPrefix() {
            return subjectPrefix;
        }

        @Override
        public void setSubjectPrefix(String subjectPrefix) {
            this.subjectPrefix = modify(this.subjectPrefix, subjectPrefix);
        }

        @Override
        public String getRecipients() {
            return recipients;
        }

        @Override
        public void setRecipients(String recipients) {
            this.recipients = modify(this.recipients, recipients);
        }

        @Override
        public NotifyStrategy getNotifyStrategy() {
            return notificationData.notifyStrategy;
        }

        @Override
        public void setNotifyStrategy(NotifyStrategy strategy) {
            notificationData.notifyStrategy = modify(notificationData.notifyStrategy, strategy);
        }

        @Override
        public boolean isSelected(NotificationType nt) {
            // A type with no entry in the map counts as not selected rather than producing a null
            // Boolean.
            return Optional.ofNullable(notificationData.notificationTypeSelectionMap.get(nt)).orElse(false);
        }

        @Override
        public void setSelected(NotificationType nt, boolean value) {
            // A type missing from the map compares as null, so even setSelected(nt, false) marks
            // the model modified and adds a false entry.
            notificationData.notificationTypeSelectionMap.put(nt, modify(notificationData.notificationTypeSelectionMap.get(nt), value));
        }

        @Override
        public boolean getSendAttachment() {
            return notificationData.sendAttachment;
        }

        @Override
        public void setSendAttachment(boolean sendAttachment) {
            notificationData.sendAttachment = modify(notificationData.sendAttachment, sendAttachment);
        }

        @Override
        public boolean getUseAuth() {
            return authData.useAuth;
        }

        @Override
        public void setUseAuth(boolean useAuth) {
            authData.useAuth = modify(authData.useAuth, useAuth);
        }

        @Override
        public Optional<String> getUserName() {
            return Optional.ofNullable(authData.userName);
        }

        @Override
        public void setUserName(String userName) {
            this.authData.userName = modify(authData.userName, userName);
        }

        @Override
        public Optional<String> getPassword() {
            return Optional.ofNullable(authData.password);
        }

        @Override
        public void setPassword(String password) {
            // The password must be non-null here, since contentEquals is called on the constant
            // with it. The placeholder is stored without marking the model modified, and
            // createCredentialsTransferModel later turns it back into null.
            if (CredentialsUiController.DEFAULT_PASSWORD.contentEquals(password)) {
                //assume that it hasn't been changed if unedited
                this.authData.password = password;
            }else {
                this.authData.password = modify(authData.password, password);
            }
        }

        @Override
        public AttachmentType getAttachmentType() {
            return notificationData.attachmentType;
        }

        @Override
        public void setAttachmentType(AttachmentType type) {
            this.notificationData.attachmentType = modify(notificationData.attachmentType, type);
        }

        @Override
        public boolean notificationSelectionIsPresent() {
            // True when at least one notification type is enabled, false for an empty map or when
            // all entries are false.
            return notificationData.notificationTypeSelectionMap.containsValue(true);
        }

        @Override
        public boolean hasAuthDecryptError() {
            return this.authData.decryptErrorPresent;
        }

        @Override
        public TlsVersion getTlsVersion() {
            return tlsVersion;
        }

        @Override
        public void setTlsVersion(TlsVersion tlsVersion) {
            this.tlsVersion = modify(this.tlsVersion, tlsVersion);
        }

        /**
         * Shared by createModel and createRedactedModel, so both carry identical settings apart
         * from credentials. subject is sent back as it was loaded, and the version is fixed at 1.
         */
        private EmailNotificationModel.Builder getBuilder() {
            final EmailNotificationModel.Builder builder = new EmailNotificationModel.Builder()
                    .to(recipients)
                    .from(from)
                    .subject(subject)
                    .subjectPrefix(subjectPrefix)
                    .server(smtp)
                    .secure(tls)
                    .tlsVersion(tlsVersion)
                    .useAuth(authData.useAuth)
                    .credentials(createCredentialsTransferModel())
                    .notifications(createNotifyTransferModel())
                    .version(1);
            // A null port, for example after setPort(null) clears the field, is not passed on,
            // which leaves whatever default the builder has.
            if (port != null){
                builder.port(port);
            }
            return builder;
        }

        @Override
        public EmailNotificationModel createModel() {
            return getBuilder().build();
        }

        /**
         * Starts from the same builder as createModel, so everything except credentials matches
         * what commit posts.
         */
        public EmailNotificationModel createRedactedModel() {
            final EmailNotificationModel.Builder builder = getBuilder();
            // We don't intend to store the user or password in telemetry
            // So creating a "redacted" instance with garbage credentials.
            builder.credentials(new CredentialsModel("---------", "---------"));
            return builder.build();
        }

        private Map<NotificationType, NotificationModel> createNotifyTransferModel() {
            // Every entry gets the same notify strategy and attachment settings, taken from the
            // fields seeded from BACKUP; only the enabled flag varies per type. For example, with
            // strategy S, two selected types and one unselected, all three entries share S.
            Map<NotificationType, NotificationModel> notifyModelMap = new EnumMap<>(NotificationType.class);
            notificationData.notificationTypeSelectionMap.forEach((notificationType, notificationEnabled) -> {
                final NotificationModel model = new NotificationModel.Builder()
                        .enabled(notificationEnabled)
                        .notify(getNotifyStrategy())
                        .attachments(new AttachmentModel(getSendAttachment(), Collections.singletonList(getAttachmentType())))
                        .build();
                notifyModelMap.put(notificationType, model);
            });
            return notifyModelMap;
        }

        private CredentialsModel createCredentialsTransferModel() {
            // The placeholder password is sent as null. No credentials object is built only when
            // the user name is null or empty and authentication is off; a user name alone or
            // useAuth alone still produces one.
            String password = CredentialsUiController.DEFAULT_PASSWORD.equals(authData.password) ? null : authData.password;
            if (Strings.isNullOrEmpty(authData.userName) && !authData.useAuth) {
                return null;
            }
            return new CredentialsModel(authData.userName, password);
        }
    }
}
