/*
 * Connects the email options page to its backing model. Views register as property listeners and
 * call loadModel once to receive every stored value as a change event. After that, edits go
 * through the setters, which write straight into the model and echo a change event. Any property
 * whose name begins with "email" also fires settingsChanged. validateUiModel checks the page only
 * when some notification type is selected. testEmail validates the addresses and server settings,
 * then posts the model to a REST endpoint on a SwingWorker and reports start, status and
 * completion as further events.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.settings.UiEmailNotificationTlsVersionSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

import org.springframework.http.HttpStatus;

class EmailPageController {
    /**
     * Property names shared with the view; setters and loadModel fire events under these names.
     * These three do not begin with "email", so they never trigger PROPERTY_SETTINGS_CHANGED.
     */
    static final String PROPERTY_NOTIFY_STRATEGY = "notifyStrategy";
    static final String PROPERTY_SEND_ATTACHMENT = "prefSendAttachment";
    static final String PROPERTY_ATTACHMENT_TYPE = "attachmentType";

    /**
     * These names, and the server and credential names below, begin with "email", so
     * isEmailServerSetting matches them and every write to them also fires
     * PROPERTY_SETTINGS_CHANGED.
     */
    static final String PROPERTY_EMAIL_RECIPIENTS = "emailRecipients";
    static final String PROPERTY_EMAIL_FROM = "emailFrom";
    static final String PROPERTY_EMAIL_SUBJECT_PREFIX = "emailSubjectPrefix";

    static final String PROPERTY_EMAIL_SMTP = "emailSmtp";
    static final String PROPERTY_EMAIL_PORT = "emailPort";
    static final String PROPERTY_EMAIL_TLS = "emailTls";
    static final String PROPERTY_EMAIL_TLS_VERSION = "emailTlsVersion";

    static final String PROPERTY_EMAIL_USEAUTH = "emailUseAuth";
    static final String PROPERTY_EMAIL_USERNAME = "emailUsername";
    static final String PROPERTY_EMAIL_PASSWORD = "emailPassword";

    // Indicate that the authentication credentials could not be decrypted
    static final String PROPERTY_DECRYPTION_ERROR = "decryptionError";

    // Indicate that an email test has been initiated or completed.
    static final String PROPERTY_TEST_STARTED = "testStarted";
    static final String PROPERTY_TEST_COMPLETED = "testCompleted";

    // Indicate the HttpStatus result of the email test.
    static final String PROPERTY_TEST_RESULT = "testResult";

    // Indicate email (and only email) server settings changes.
    static final String PROPERTY_SETTINGS_CHANGED = "settingsChanged";

    // Indicate the selection state of LocalCopyModel.isLocalCopyEnabled().
    static final String PROPERTY_LOCALCOPY_ENABLED  = "localCopyEnabled";
    // Indicate the selection state of the local copy option.
    static final String PROPERTY_LOCALCOPY_SELECTED = "localCopySelected";

    /**
     * Settings key that, when profiled and false, overrides the local copy model and forces the
     * option off.
     */
    private static final String LOCALCOPY_ENABLED = "localcopy.enabled";

    private final StringResource strRes;
    private final RestService restService;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final EmailPageModelContext uiModelContext;
    private final UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting;

    /**
     * Null until loadModel runs; setters and validators go through nonNullUiModel and so fail with
     * NullPointerException before then.
     */
    private EmailPageModelContext.EmailPageModel uiModel;
    /**
     * Last status reported by the test worker; cleared at the start of each test run.
     */
    private HttpStatus testResult;

    private final UiSettings settings;

    EmailPageController(StringResource strRes,
                        RestService restService,
                        EmailPageModelContext uiModelContext,
                        UiSettings settings,
                        UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting) {
        this.strRes = strRes;
        this.restService = restService;
        this.uiModelContext = uiModelContext;
        this.uiEmailNotificationTlsVersionSetting = uiEmailNotificationTlsVersionSetting;

        uiModel = null;
        this.settings = settings;
    }

    /**
     * Nothing to do: each setter writes into uiModel immediately, so the model is already current.
     */
    void saveToUiModel() {
        // all changes are propagated as they come
    }

    /**
     * All checks are skipped when no notification type is selected, so a page with nothing
     * selected raises no errors.
     */
    void validateUiModel() throws ValidationException {
        validateIfNotificationSelected();
    }

    /**
     * Must run before any setter. Every value is pushed with a null old value, so listeners are
     * notified even for values equal to what they already show. When no notification type is
     * chosen, ALWAYS is announced to listeners as the strategy, but the model itself is not
     * changed here.
     */
    void loadModel() {
        uiModel = uiModelContext.emailPageModel();
        updateFieldsFromModel(nonNullUiModel());
        updateLocalCopyFields();
        if (!uiModel.notificationSelectionIsPresent()) {
            forceChangeEvent(PROPERTY_NOTIFY_STRATEGY, NotifyStrategy.ALWAYS);
        }
    }

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Each setter follows one pattern: read the old value, write the new one into the model, then
     * fire the named event if fireChange is true. nonNullUiModel() is evaluated first, so a call
     * made before loadModel fails at its null check.
     */
    void setRecipients(String recipients, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_RECIPIENTS, recipients, nonNullUiModel()::getRecipients,
                uiModel::setRecipients, fireChange);
    }

    void setSmtp(String smtp, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_SMTP, smtp, nonNullUiModel()::getSmtp,
                uiModel::setSmtp, fireChange);
    }

    void setPort(Integer port, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_PORT, port, nonNullUiModel()::getPort,
                uiModel::setPort, fireChange);
    }

    void setTls(boolean tls, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_TLS, tls, nonNullUiModel()::getTls,
                uiModel::setTls, fireChange);
    }

    /**
     * Ignored entirely while the TLS version is profiled: the model keeps its value and no event
     * fires. The displayed value then comes from getEffectiveTlsVersion.
     */
    void setTlsVersion(TlsVersion tlsVersion, boolean fireChange) {
        if (!uiEmailNotificationTlsVersionSetting.isProfiled(settings)) {
            setModelProperty(PROPERTY_EMAIL_TLS_VERSION, tlsVersion, nonNullUiModel()::getTlsVersion,
                    uiModel::setTlsVersion, fireChange);
        }
    }

    void setFrom(String from, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_FROM, from, nonNullUiModel()::getFrom,
                uiModel::setFrom, fireChange);
    }

    void setSubjectPrefix(String subjectPrefix, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_SUBJECT_PREFIX, subjectPrefix, nonNullUiModel()::getSubjectPrefix,
                uiModel::setSubjectPrefix, fireChange);
    }

    void setSendAttachment(boolean sendAttachment, boolean fireChange) {
        setModelProperty(PROPERTY_SEND_ATTACHMENT, sendAttachment, nonNullUiModel()::getSendAttachment,
                uiModel::setSendAttachment, fireChange);
    }

    void setUseAuth(boolean useAuth, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_USEAUTH, useAuth, nonNullUiModel()::getUseAuth,
                uiModel::setUseAuth, fireChange);
    }

    /**
     * An absent user name becomes null as the event's old value.
     */
    void setUserName(String userName, boolean fireChange) {
        setModelProperty(PROPERTY_EMAIL_USERNAME, userName, () -> nonNullUiModel().getUserName().orElse(null),
                uiModel::setUserName, fireChange);
    }

    void setPassword(String password, boolean fireChange) {
        // Read before the write. An absent stored password is reported as the same placeholder the
        // view was given, so replacing the placeholder with itself produces no change event.
        String oldPassword = nonNullUiModel().getPassword().orElse(CredentialsUiController.DEFAULT_PASSWORD);
        setModelProperty(PROPERTY_EMAIL_PASSWORD, password, () -> oldPassword,
                uiModel::setPassword, fireChange);
    }

    void setAttachmentType(AttachmentType attachmentType, boolean fireChange) {
        setModelProperty(PROPERTY_ATTACHMENT_TYPE, attachmentType, nonNullUiModel()::getAttachmentType,
                uiModel::setAttachmentType, fireChange);
    }

    /**
     * The enum constant name is the property name, matching the per-type events fired in
     * updateFieldsFromModel.
     */
    void setSendNotificationTypeSelection(NotificationType nt, boolean selected, boolean fireChange) {
        setModelProperty(nt.name(), selected, () -> nonNullUiModel().isSelected(nt),
                value -> uiModel.setSelected(nt, value), fireChange);
    }

    void setNotifyStrategy(NotifyStrategy strategy, boolean fireChange) {
        setModelProperty(PROPERTY_NOTIFY_STRATEGY, strategy, nonNullUiModel()::getNotifyStrategy,
                uiModel::setNotifyStrategy, fireChange);
    }

    /**
     * PropertyChangeSupport drops events whose old and new values are equal and non-null. The
     * worker clears testResult first, so a status that repeats between two tests still fires.
     */
    private void setTestResult(HttpStatus testResult) {
        HttpStatus old = this.testResult;
        this.testResult = testResult;
        changeSupport.firePropertyChange(PROPERTY_TEST_RESULT, old, testResult);
    }

    private void validateIfNotificationSelected() throws ValidationException {
        if (nonNullUiModel().notificationSelectionIsPresent()) {
            validateUiModel(uiModel);
        }
    }

    /**
     * Unlike page validation, this always checks recipients and sender along with the server
     * settings, and it throws before any event fires. The ValidationException carries all
     * collected messages, one per line.
     */
    void testEmail() throws ValidationException {
        StringBuilder validations = new StringBuilder();
        validateServerSettings(nonNullUiModel(), validations, true);

        if (!validations.isEmpty()) {
            throw new ValidationException(strRes.getString("ui.validation.error"), validations.toString());
        }

        // Fired before the worker starts, so listeners see started before completed. The values
        // false and true differ, so the event is never suppressed.
        changeSupport.firePropertyChange(PROPERTY_TEST_STARTED, false, true);
        new EmailTestWorker().execute();
    }

    /**
     * Returns false before loadModel instead of throwing, unlike the other model accessors.
     */
    boolean notificationSelectionIsPresent() {
        return uiModel != null
            && uiModel.notificationSelectionIsPresent();
    }

    private void updateFieldsFromModel(@Nonnull EmailPageModelContext.EmailPageModel model) {
        for (NotificationType nt : NotificationType.values()) {
            String property = nt.name();
            // One event per notification type, named by the enum constant, carrying its selection
            // state.
            forceChangeEvent(property, model.isSelected(nt));
        }
        updateNotificationModel(model);
        updateServerSettings(model);
        updateCredentials(model);
    }

    private void updateLocalCopyFields() {
        EmailPageModelContext.LocalCopyModel lcm = uiModelContext.localCopyModel();
        // Example: supported true and enabled true gives true, but a profiled localcopy.enabled of
        // false turns it false and also fires a deselection of the option.
        boolean enabled = lcm.isLocalCopySupported() && lcm.isLocalCopyEnabled();
        if (settings.isProfiled(LOCALCOPY_ENABLED) && !settings.getBoolean(LOCALCOPY_ENABLED)) {
            enabled = false;
            forceChangeEvent(PROPERTY_LOCALCOPY_SELECTED, false);
        }
        forceChangeEvent(PROPERTY_LOCALCOPY_ENABLED,  enabled);
    }

    private void updateNotificationModel(@Nonnull EmailPageModelContext.EmailPageModel model) {
        forceChangeEvent(PROPERTY_NOTIFY_STRATEGY, model.getNotifyStrategy());
        forceChangeEvent(PROPERTY_ATTACHMENT_TYPE, model.getAttachmentType());
        forceChangeEvent(PROPERTY_SEND_ATTACHMENT, model.getSendAttachment());
    }

    private void updateServerSettings(@Nonnull EmailPageModelContext.EmailPageModel model) {
        forceChangeEvent(PROPERTY_EMAIL_RECIPIENTS, model.getRecipients());
        forceChangeEvent(PROPERTY_EMAIL_FROM, model.getFrom());
        forceChangeEvent(PROPERTY_EMAIL_SUBJECT_PREFIX, model.getSubjectPrefix());
        forceChangeEvent(PROPERTY_EMAIL_SMTP, model.getSmtp());
        forceChangeEvent(PROPERTY_EMAIL_PORT, model.getPort());
        forceChangeEvent(PROPERTY_EMAIL_TLS, model.getTls());
        // The view is shown the TLS version from settings when one is configured, not the model's.
        forceChangeEvent(PROPERTY_EMAIL_TLS_VERSION, getEffectiveTlsVersion(model.getTlsVersion()));
    }

    private TlsVersion getEffectiveTlsVersion(TlsVersion tlsVersion) {
        // A value from the settings wins; the model's version is used only when the setting yields
        // nothing.
        return uiEmailNotificationTlsVersionSetting.getValue(settings).orElse(tlsVersion);
    }

    private void updateCredentials(@Nonnull EmailPageModelContext.EmailPageModel model) {
        forceChangeEvent(PROPERTY_DECRYPTION_ERROR, model.hasAuthDecryptError());
        forceChangeEvent(PROPERTY_EMAIL_USEAUTH, model.getUseAuth());

        Optional<String> userName = model.getUserName();
        // Credentials are pushed only when a user name exists. The password event always carries
        // the placeholder, never the stored value.
        if (userName.isPresent()) {
            forceChangeEvent(PROPERTY_EMAIL_USERNAME, userName.get());
            forceChangeEvent(PROPERTY_EMAIL_PASSWORD, CredentialsUiController.DEFAULT_PASSWORD);
        }
    }

    /**
     * The specific event honors fireChange, but PROPERTY_SETTINGS_CHANGED fires for any
     * email-prefixed property regardless, with the same old and new values. When those are equal
     * and non-null, PropertyChangeSupport sends nothing.
     */
    private void fireChangeEvent(String property, Object oldValue, Object newValue, boolean firechange) {
        if (firechange) {
            changeSupport.firePropertyChange(property, oldValue, newValue);
        }

        // test for email settings
        if (isEmailServerSetting(property)) {
            changeSupport.firePropertyChange(PROPERTY_SETTINGS_CHANGED, oldValue, newValue);
        }
    }

    private static boolean isEmailServerSetting(String property) {
        // Depends on the constant naming: a new server property must start with "email" to mark
        // settings as changed, and the match is case-sensitive.
        return property.startsWith("email");
    }

    private <T> void forceChangeEvent(String property, T value) {
        // A null old value makes PropertyChangeSupport deliver the event even when the value is
        // unchanged.
        fireChangeEvent(property, null, value, true);
    }

    private <T> void setModelProperty(String property,
                                      T newValue,
                                      Supplier<T> modelGetter,
                                      Consumer<T> modelSetter,
                                      boolean fireChange) {
        // The old value must be captured before the setter runs; otherwise the event would compare
        // the new value with itself and be dropped.
        T oldValue = modelGetter.get();
        modelSetter.accept(newValue);
        fireChangeEvent(property, oldValue, newValue, fireChange);
    }

    private EmailPageModelContext.EmailPageModel nonNullUiModel() {
        // Throws NullPointerException when loadModel has not run.
        return Preconditions.checkNotNull(uiModel);
    }

    /**
     * Recipients and sender are checked here directly, so validateServerSettings is told not to
     * repeat them. All problems are collected before a single exception is thrown.
     */
    private void validateUiModel(@Nonnull EmailPageModelContext.EmailPageModel model) throws ValidationException {
        StringBuilder validations = new StringBuilder();

        validateTo(model, validations);

        validateFrom(model, validations);

        validateServerSettings(model, validations, false);

        if (!validations.isEmpty()) {
            throw new ValidationException(strRes.getString("ui.validation.error"), validations.toString());
        }
    }

    private void validateTo(@Nonnull EmailPageModelContext.EmailPageModel model, StringBuilder validations) {
        String recipients = model.getRecipients();
        if (Strings.isNullOrEmpty(recipients)) {
            validations.append(strRes.getString("email.validation.recipients.required"))
                    .append(System.lineSeparator());
            return;
        }
        // Recipients may be separated by semicolons or commas, and empty pieces are dropped. For
        // example, "a;;b," yields "a" and "b", and each is validated on its own.
        Splitter splitter = Splitter.on(CharMatcher.anyOf(";,")).omitEmptyStrings();
        Iterable<String> allRecipients = splitter.split(recipients);
        for (String recipient : allRecipients) {
            validateEmailAddress(validations, recipient);
        }
    }

    private void validateFrom(@Nonnull EmailPageModelContext.EmailPageModel model, StringBuilder validations) {
        String from = model.getFrom();
        if (Strings.isNullOrEmpty(from)) {
            validations.append(strRes.getString("email.validation.sender.required"))
                    .append(System.lineSeparator());
            return;
        }
        validateEmailAddress(validations, from);
    }

    private void validateEmailAddress(StringBuilder validations, String address) {
        try {
            // The constructor parses the string and validate applies stricter checks. Either
            // failure adds one message naming the address without stopping the remaining checks.
            InternetAddress addr = new InternetAddress(address);
            addr.validate();
        }
        catch (AddressException e) {
            validations.append(String.format(strRes.getString("email.validation.address.invalid"), address))
                    .append(System.lineSeparator());
        }
    }

    /**
     * Only emptiness is checked here; the caller has already handled an absent password.
     */
    private void validatePassword(String password, StringBuilder validations) {
        if(password.isEmpty()) {
            validations.append(strRes.getString("email.validation.password.required")).append(System.lineSeparator());
        }
    }

    /**
     * validateRecipients is true only when called from testEmail.
     */
    private void validateServerSettings(@Nonnull EmailPageModelContext.EmailPageModel model, StringBuilder validations, boolean validateRecipients) {
        if (validateRecipients) {
            validateTo(model, validations);

            validateFrom(model, validations);
        }

        String smtp = model.getSmtp();
        Integer port = model.getPort();

        if (Strings.isNullOrEmpty(smtp)) {
            validations.append(strRes.getString("email.validation.smtp.required"))
                    .append(System.lineSeparator());
        }
        if (port == null) {
            validations.append(strRes.getString("email.validation.port.required"))
                    .append(System.lineSeparator());
        }
        // Credentials are required only when authentication is switched on.
        if(model.getUseAuth()) {
            validateCredentials(model, validations);
        }

        // Format checks run only when every required value is present and the credentials passed.
        // This means smtp and port are non-null below, and a blank host is not reported twice.
        if (!validations.isEmpty()) {
            return;
        }

        try {
            // Only URI syntax is checked; no connection is attempted.
            new URI(smtp);
        }
        catch (URISyntaxException e) {
            validations.append(String.format(strRes.getString("email.validation.smtp.invalid"), smtp))
                    .append(System.lineSeparator());
        }

        // Valid TCP ports are 1 to 65535; for example, 0 or 70000 adds the invalid-port message.
        if (Preconditions.checkNotNull(port) < 1 || port >  65535) {
            validations.append(strRes.getString("email.validation.port.invalid"))
                    .append(System.lineSeparator());
        }
    }

    /**
     * A missing or an empty user name produces the same message; an absent or empty password is
     * handled the same way.
     */
    private void validateCredentials(@Nonnull EmailPageModelContext.EmailPageModel model, StringBuilder validations) {
        Optional<String> userNameOpt = model.getUserName();
        if (userNameOpt.isEmpty()) {
            validations.append(strRes.getString("email.validation.username.required"))
                    .append(System.lineSeparator());
        }
        else if (Strings.isNullOrEmpty(userNameOpt.get())) {
            validations.append(strRes.getString("email.validation.username.required"))
                    .append(System.lineSeparator());
        }
        Optional<String> optPassword = model.getPassword();
        if (!optPassword.isPresent()) {
            validations.append(strRes.getString("email.validation.password.required"))
                .append(System.lineSeparator());
        }
        else {
            validatePassword(optPassword.get(), validations);
        }
    }

    /**
     * Reports the condition under which setTlsVersion ignores edits and the displayed version
     * comes from settings.
     */
    boolean getTlsVersionIsProfiled() {
        return uiEmailNotificationTlsVersionSetting.isProfiled(settings);
    }

    /*
     * Test the email settings on a background thread.
     */
    private class EmailTestWorker extends SwingWorker<HttpStatus, Void> {
        /**
         * Runs off the event dispatch thread. It clears the previous result, builds a transfer
         * model from the page model, posts it to the test endpoint and returns the status the
         * service sends back.
         */
        @Override
        protected HttpStatus doInBackground() {
            testResult = null;
            EmailNotificationModel tempModel = uiModel.createModel();

            return restService.postForObject("notifications/email/test", tempModel, HttpStatus.class);
        }

        /**
         * Runs on the event dispatch thread once the background work ends, so every event fired
         * here reaches listeners on that thread.
         */
        @Override
        protected void done() {
            try {
                // Must call get here to trigger any thrown exceptions
                setTestResult(get());
            }
            catch (Exception e) {
                // Any failure, including a REST error or an interruption, is reported as
                // INTERNAL_SERVER_ERROR instead of being propagated.
                setTestResult(HttpStatus.INTERNAL_SERVER_ERROR);
            }
            finally {
                // Fired in finally, after the result event, so listeners always learn that the
                // test ended.
                changeSupport.firePropertyChange(PROPERTY_TEST_COMPLETED, false, true);
            }
        }
    }
}
