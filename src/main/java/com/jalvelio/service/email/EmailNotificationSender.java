/*
 * Builds and sends one HTML notification email for a task over SMTP through jakarta.mail, with
 * optional log file attachments. sendMail and sendTestMail first load the per-send template
 * attributes with setAttributes. setupEmail then builds the server properties, session,
 * recipients, subject, attachments and the Thymeleaf-rendered body, and sendEmail connects and
 * sends under a time limit. The attributes object and the running attachment total are instance
 * state that every send overwrites, so all sends on one instance share them. sendMail logs its
 * failures instead of throwing them, while sendTestMail returns whether the connect-and-send step
 * succeeded.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.TaskStatus;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

class EmailNotificationSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationSender.class);
    private static final String SPACE = " ";

    private final StringResource strRes;
    private final EmailNotificationModel emailNotificationModel;
    private final EmailNotificationFactory emailNotificationFactory;
    private final Path logDir;
    private final BrandInformation brandInformation;
    private final TemplateEngine htmlTemplateEngine;
    /**
     * Template model shared by every send on this instance; setAttributes refills it, and
     * getAttachmentBodyPart records in it whether each attachment was included, before the body is
     * rendered.
     */
    private final EmailNotificationTemplateAttributes attributes;
    private final FileService fileService;
    private final EmailNotificationTimeoutSupplier emailNotificationTimeout;
    private final TelemetrySession telemetrySession;

    /**
     * Bytes of attachments accepted so far for the current message; setAttributes resets it to
     * zero, so the size limit applies per email and not across emails.
     */
    private final AtomicLong totalSize;


    EmailNotificationSender(EmailNotificationModel emailNotificationModel,
                                   Path logDir,
                                   EmailNotificationFactory emailNotificationFactory,
                                   StringResource strRes,
                                   BrandInformation brandInformation,
                                   TemplateEngine htmlTemplateEngine,
                                   FileService fileService,
                                   EmailNotificationTimeoutSupplier emailNotificationTimeout,
                                   TelemetrySession telemetrySession) {
        this.emailNotificationModel = emailNotificationModel;
        this.logDir = logDir;
        this.emailNotificationFactory = emailNotificationFactory;
        this.strRes = strRes;
        this.brandInformation = brandInformation;
        this.htmlTemplateEngine = htmlTemplateEngine;
        this.fileService = fileService;
        this.emailNotificationTimeout = emailNotificationTimeout;
        this.telemetrySession = telemetrySession;


        totalSize = new AtomicLong();
        this.attributes = new EmailNotificationTemplateAttributes();
    }

    /**
     * Sends the notification for one finished task unless its configured strategy rules it out.
     * The model must hold an entry for notificationType. A NEVER strategy throws
     * IllegalStateException before anything is built, and that exception, like any failure in
     * setAttributes, escapes to the caller. Errors while building the subject or message are
     * logged and swallowed, and a failed send only makes sendEmail return false, which is ignored
     * here.
     */
    void sendMail(NotificationType notificationType,
                         TaskStatus status, String customerName, String scheduleName,
                         TaskSuccessResult successResult, List<Issue> issues) {

        // Fail early if this notification isn't used
        NotificationModel notificationModel = emailNotificationModel.getNotifications().get(notificationType);
        NotifyStrategy notifyStrategy = notificationModel.getNotify();
        Preconditions.checkState(notifyStrategy != NotifyStrategy.NEVER);

        // Sends only when the status id reaches the strategy id; a strategy whose id is above the
        // status id returns here silently, with no mail and no log entry.
        if (!(status.getId() >= notifyStrategy.getId())) {
            return;
        }

        setAttributes(status, customerName, scheduleName, successResult, issues);
        try {
            String subject = createSubject(notificationType, status, scheduleName);
            setupEmail(notificationModel.getAttachments(),
                    subject, notificationType.getTemplateName());
        } catch (Exception ex) {
            LOGGER.error(strRes.getString("email.not.send"), ex);
        }
    }

    /**
     * Joins the configured prefix and the localized default subject with exactly one space: prefix
     * "[Ops]" gives "[Ops] <default>", prefix "[Ops] " is used as is, and a null or empty prefix
     * yields the default alone.
     */
    private String createSubject(NotificationType notificationType, TaskStatus status, String schedule) {
        String subjectPrefix = emailNotificationModel.getSubjectPrefix();
        String defaultSubject = getDefaultSubject(notificationType, status, schedule);
        if (Strings.isNullOrEmpty(subjectPrefix)) {
            return defaultSubject;
        }
        if (!subjectPrefix.endsWith(SPACE)) {
            return subjectPrefix + SPACE + defaultSubject;
        }
        return subjectPrefix + defaultSubject;
    }

    /**
     * Formats the status-specific pattern with the localized notification type name as argument 0
     * and the schedule name as argument 1.
     */
    private String getDefaultSubject(NotificationType notificationType, TaskStatus status, String schedule) {
        return MessageFormat.format(strRes.getString(getSubject(status)),
                strRes.getString(notificationType.getStrKey()), schedule);
    }

    /**
     * Uses the test template and the caller's subject, marks the status COMPLETE with no result,
     * no issues and attachments disabled. Returns false when connecting or sending fails or times
     * out, but exceptions raised while building the message propagate.
     */
    boolean sendTestMail(String customerName, String scheduleName, String subject) throws Exception {
        setAttributes(TaskStatus.COMPLETE, customerName, scheduleName, null, Collections.emptyList());
        return setupEmail(new AttachmentModel(false, new ArrayList<>()), subject, "email-template-test");
    }

    /**
     * Maps the arguments onto the template model: the customer name fills both group fields, and
     * the schedule name becomes the account name.
     */
    private void setAttributes(TaskStatus status, String customerName, String scheduleName,
                               TaskSuccessResult successResult, List<Issue> issues) {
        this.attributes.setStatus(status);
        this.attributes.setGroupFull(customerName);
        this.attributes.setGroupShort(customerName);
        this.attributes.setAccountName(scheduleName);
        this.attributes.setResult(successResult);
        this.attributes.setIssues(issues);
        // Resetting here restarts the attachment size budget for each new message.
        totalSize.set(0);

    }

    private static final String SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
    private static final String SMTP_SSL_PROTOCOLS = "mail.smtp.ssl.protocols";

    /**
     * Authentication is switched on only when it is enabled and credentials are present. The TLS protocol is set
     * only when the connection is secure, and server identity checking is always requested.
     */
    private Properties setupServer() {
        // The SMTP entries below are put into the object returned by the factory, and setupEmail
        // passes that same object to getSession.
        Properties mailServerProperties = emailNotificationFactory.getSystemProperties();
        mailServerProperties.put("mail.smtp.port", emailNotificationModel.getPort());
        // True only when useAuth is set and credentials are present, which is the same test
        // sendEmail uses to decide whether to pass a user name and password.
        mailServerProperties.put("mail.smtp.auth", emailNotificationModel.getUseAuth()
                && emailNotificationModel.getAuthenticationModel().getCredentials().isPresent());
        mailServerProperties.put(SMTP_STARTTLS_ENABLE, emailNotificationModel.isSecure());
        if (emailNotificationModel.isSecure()) {
            mailServerProperties.put(SMTP_SSL_PROTOCOLS, emailNotificationModel.getTlsVersion().toString());
        }
        mailServerProperties.put("mail.smtp.ssl.checkserveridentity", "true"); //enabling TLS Hostname verification
        return mailServerProperties;
    }

    private boolean setupEmail(AttachmentModel attachments, String subject, String templateName)
            throws MessagingException {

        // Attachments are processed before the template is rendered because getAttachmentBodyPart
        // records in attributes whether each file was attached, and the template reads those
        // attributes through the "model" variable.
        Properties mailServerProperties = setupServer();
        Session mailSession = emailNotificationFactory.getSession(mailServerProperties);
        MimeMessage mimeMessage = emailNotificationFactory.getMimeMessage(mailSession);

        // Each address list is a single string split on commas and semicolons; entries that fail
        // to parse are logged and dropped, so a message can go out to fewer recipients than
        // configured.
        mimeMessage.addRecipients(Message.RecipientType.TO, getAddresses(emailNotificationModel.getTo()));
        mimeMessage.addFrom(getAddresses(emailNotificationModel.getFrom()));

        mimeMessage.setSubject(subject);

        // Attachment parts are added to this multipart before the HTML body part, so the body ends
        // up as its last part.
        Multipart multipart = emailNotificationFactory.getMultiPart();
        BodyPart messageBodyPart = emailNotificationFactory.getMimeBodyPart();

        // add the attachments
        addAttachments(attachments, addAttachmentBody(multipart));

        Context ctx = new Context();
        ctx.setVariable("model", attributes);
        ctx.setVariable("brand", brandInformation);
        ctx.setVariable("strRes", strRes);

        // The template name gets '-' plus Locale.ENGLISH, whose string form is "en", so
        // "email-template-test" resolves to "email-template-test-en"; the body is always rendered
        // from the English template.
        String context = htmlTemplateEngine.process(templateName + '-' + Locale.ENGLISH, ctx);

        messageBodyPart.setContent(context, "text/html");
        multipart.addBodyPart(messageBodyPart);

        mimeMessage.setContent(multipart);

        return sendEmail(mailSession, mimeMessage);
    }

    /**
     * Does nothing when attachments are disabled; otherwise it hands each configured type to the
     * consumer in list order, so earlier types use up the size budget first.
     */
    private void addAttachments(AttachmentModel model, Consumer<AttachmentType> consumer) {
        if (!model.isEnabled()) {
            return;
        }
        model.getFiles()
                .forEach(consumer);
    }

    /**
     * Builds a body part for each type and adds it only when one is returned, so rejected or
     * unreadable files are left out of the message.
     */
    private Consumer<AttachmentType> addAttachmentBody(Multipart multipart) {
        return type -> addAttachment(type)
                .ifPresent(addAttachmentFile(multipart));
    }

    /**
     * A failure to add a part is logged, and the message continues without that attachment.
     */
    private Consumer<BodyPart> addAttachmentFile(Multipart multipart) {
        return part -> {
            try {
                multipart.addBodyPart(part);
            } catch (MessagingException ex) {
                LOGGER.error(strRes.getString("email.failed.add.multipart"), ex);
            }
        };
    }

    /**
     * Recipients are read before the try so the failure log can name them. Returns true after a
     * send that finishes within the time limit and false after any exception, which is logged;
     * try-with-resources closes the transport in both cases.
     */
    private boolean sendEmail(Session mailSession, MimeMessage generateMailMessage)
            throws MessagingException {
        Address[] allRecipients = generateMailMessage.getAllRecipients();
        try (
                Transport transport = emailNotificationFactory.getTransport(mailSession)
                ) {
            Optional<CredentialsModel> credentials = emailNotificationModel.getAuthenticationModel().getCredentials();
            // Without useAuth or stored credentials, connect gets a null user and password;
            // otherwise the stored user name and password are used.
            if (!emailNotificationModel.getUseAuth() || !credentials.isPresent()) {
                sendEmailWithTimeOut(transport, emailNotificationModel.getServer(), generateMailMessage, allRecipients,  null, null);
            } else {
                CredentialsModel model = credentials.get();
                sendEmailWithTimeOut(transport, emailNotificationModel.getServer(), generateMailMessage, allRecipients, model.getUsername(), model.getPassword());
            }
            LOGGER.info(MessageFormat.format(strRes.getString("email.successful.send.0"), Arrays.toString(allRecipients)));
            // Telemetry runs only after a successful send, and any exception it throws is caught
            // below and makes the method return false.
            sendEmailSessionTelemetry(mailSession);
            return true;
        } catch (Exception ex) {
            LOGGER.error(Issue.error("email.failed.send.0", Arrays.toString(allRecipients)).format(strRes), ex);
            return false;
        }
    }

    private void sendEmailSessionTelemetry(Session mailSession) {
        // Reports only the STARTTLS flag and TLS protocol entries of the session properties, as
        // one SESSION_PROPERTIES event inside a SEND_EMAIL_NOTIFICATION operation; keys and values
        // are sent as their toString forms.
        Properties mailSessionProperties = mailSession.getProperties();
        Preconditions.checkNotNull(mailSessionProperties);
        try (TelemetryOperations telemetrySession = this.telemetrySession
                .startOperation("SEND_EMAIL_NOTIFICATION")
        ) {
            Map<String, String> propertyMap = mailSessionProperties.entrySet()
                    .stream()
                    .filter(this::shouldTelematrize)
                    .collect(Collectors.toMap(
                            e -> e.getKey().toString(), e -> e.getValue().toString()
                    ));
            telemetrySession.trackEvent("SESSION_PROPERTIES", propertyMap, Collections.emptyMap());
        }
    }

    private boolean shouldTelematrize(java.util.Map.Entry<Object, Object> propertyEntry) {
        return Arrays.asList(SMTP_STARTTLS_ENABLE, SMTP_SSL_PROTOCOLS).contains(propertyEntry.getKey().toString());
    }

    /**
     * Runs connect and send on the default async executor of CompletableFuture and waits up to the
     * supplied timeout in milliseconds. A MessagingException is wrapped in a RuntimeException and
     * so arrives as an ExecutionException. A timeout, an interruption and an execution failure are
     * all logged with the timed-out message and then rethrown.
     */
    private void sendEmailWithTimeOut(Transport transport, String emailNotificationServer, MimeMessage mailMessage, Address[] recipients, String userName, String password) throws Exception{
        try {
            CompletableFuture.runAsync(() -> {
                try {
                    transport.connect(emailNotificationServer, userName, password);
                    transport.sendMessage(mailMessage, recipients);
                } catch (MessagingException ex) {
                    throw new RuntimeException(ex);
                }
            }).get(emailNotificationTimeout.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS);
        }catch(TimeoutException | InterruptedException | ExecutionException ex){
            LOGGER.error(strRes.getString("email.sending.timed.out"), ex);
            throw ex;
        }
    }

    private InternetAddress[] getAddresses(String emailsString) {
        Splitter splitter = Splitter.on(CharMatcher.anyOf(";,")).omitEmptyStrings();
        Iterable<String> emails = splitter.split(emailsString);
        List<InternetAddress> addresses = Lists.newArrayList();
        for (String email : emails) {
            try {
                email = email.trim(); // remove possible leading and trailing white space
                addresses.add(new InternetAddress(email));
            } catch (AddressException ex) {
                LOGGER.error(Issue.error("email.invalid.not.adding.0", email).format(strRes), ex);
            }
        }
        return addresses.toArray(new InternetAddress[0]);
    }

    /**
     * The extension is appended to the absolute log directory path as text, not as a child path:
     * with directory /logs/run1 and an extension ".log", the file read is /logs/run1.log.
     */
    private Optional<BodyPart> addAttachment(AttachmentType attachmentType) {
        String filename = logDir.toAbsolutePath().toString();
        Path filePath = Paths.get(filename + attachmentType.getExtension());

        DataSource source = new FileDataSource(filePath.toFile());
        return getAttachmentBodyPart(attachmentType, filePath, source);
    }

    /**
     * Accepts a file only while the running total plus its size stays strictly below the
     * configured maximum. With a maximum of 10,000,000 bytes, a 6,000,000-byte file is accepted
     * and the total becomes 6,000,000. A following 5,000,000-byte file would bring it to
     * 11,000,000, so it is rejected, logged twice and marked as not attached in attributes. A
     * failure to read the size or to build the body part is logged and returns empty.
     */
    private Optional<BodyPart> getAttachmentBodyPart(AttachmentType attachmentType, Path filePath, DataSource source) {
        Path fileName = filePath.toAbsolutePath().getFileName();
        try {
            long fileSize = fileService.size(filePath);
            if (totalSize.get() + fileSize < emailNotificationModel.getMaximumAttachmentSize()) {
                attributes.addAttachment(attachmentType, true);
                BodyPart attachBodyPart =  emailNotificationFactory.getMimeBodyPart();
                attachBodyPart.setDataHandler(new DataHandler(source));
                // The attachment name shown in the mail is the log directory's own name plus the
                // display extension, not the name of the file on disk.
                attachBodyPart.setFileName(logDir.getFileName() + attachmentType.getDisplayExtension());
                totalSize.getAndAdd(fileSize);
                return Optional.of(attachBodyPart);
            }
        } catch (IOException ex) {
            LOGGER.error(Issue.error("email.fail.read.size", filePath.toString()).format(strRes), ex);
            return Optional.empty();
        } catch (MessagingException ex) {
            LOGGER.error(Issue.error("email.failed.add.attachment.0", attachmentType.name()).format(strRes), ex);
            return Optional.empty();
        }
        LOGGER.error(Issue.error("email.attachment.0.large", fileName.toString()).format(strRes));
        LOGGER.error(Issue.error("email.failed.add.attachment.0", attachmentType.name()).format(strRes));
        attributes.addAttachment(attachmentType, false);
        return Optional.empty();
    }

    /**
     * Maps each status to its subject string key; any other status falls back to the empty key.
     */
    private String getSubject(TaskStatus taskStatus) {
        switch(taskStatus) {
            case COMPLETE:
                return "email.0.subject.1.complete";
            case WARNINGS:
                return "email.0.subject.1.warnings";
            case FAILED:
                return "email.0.subject.1.failed";
            default:
                return "";
        }
    }

    /**
     * Two senders are equal when their settings models and log directories are equal; other
     * collaborators and per-send state are ignored, and hashCode combines the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailNotificationSender that = (EmailNotificationSender) o;

        if (emailNotificationModel != null ? !emailNotificationModel.equals(that.emailNotificationModel) : that.emailNotificationModel != null)
            return false;
        return !(logDir != null ? !logDir.equals(that.logDir) : that.logDir != null);
    }

    @Override
    public int hashCode() {
        int result = emailNotificationModel != null ? emailNotificationModel.hashCode() : 0;
        result = 31 * result + (logDir != null ? logDir.hashCode() : 0);
        return result;
    }
}
