/*
 * Supplies the email options page with its editable model and its read-only local copy state.
 * EmailPageController fetches both on each loadModel and writes every edit straight into the
 * returned EmailPageModel.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;

import java.util.Optional;

public interface EmailPageModelContext {
    EmailPageModel emailPageModel();

    LocalCopyModel localCopyModel();

    /**
     * Mutable page state. Setters are called as soon as an edit arrives, and createModel turns the
     * current state into the transfer object posted by the email test.
     */
    interface EmailPageModel {

        public String getSmtp();

        public void setSmtp(String smtp);

        public Integer getPort();

        public void setPort(Integer port);

        public boolean getTls();

        public void setTls(boolean tls);

        public String getFrom();

        public void setFrom(String from);

        public String getSubjectPrefix();

        public void setSubjectPrefix(String subjectPrefix);

        public String getRecipients();

        public void setRecipients(String recipients);

        public void setNotifyStrategy(NotifyStrategy strategy);

        public NotifyStrategy getNotifyStrategy();

        public boolean isSelected(NotificationType notificationType);

        public void setSelected(NotificationType nt, boolean checked);

        public boolean getSendAttachment();

        public void setSendAttachment(boolean sendAttachment);

        public boolean getUseAuth();

        public void setUseAuth(boolean useAuth);

        /**
         * Empty when no user name is stored; the controller then sends no credential values to the
         * view.
         */
        public Optional<String> getUserName();

        public void setUserName(String userName);

        /**
         * Empty when no password is stored; the controller then uses the placeholder as the old
         * value.
         */
        public Optional<String> getPassword();

        public void setPassword(String password);

        public AttachmentType getAttachmentType();

        public void setAttachmentType(AttachmentType attachmentType);

        /**
         * When false, the controller skips page validation and announces ALWAYS as the strategy on
         * load.
         */
        public boolean notificationSelectionIsPresent();

        public EmailNotificationModel createModel();

        public boolean hasAuthDecryptError();

        public TlsVersion getTlsVersion();

        public void setTlsVersion(TlsVersion tlsVersion);
    }

    /**
     * Local copy counts as enabled only when both methods return true, and a profiled setting can
     * still force it off.
     */
    interface LocalCopyModel {
        boolean isLocalCopyEnabled();

        boolean isLocalCopySupported();
    }
}
