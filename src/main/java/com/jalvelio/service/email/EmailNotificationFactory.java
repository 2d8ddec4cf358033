/*
 * Thin factory for the Jakarta Mail objects a send needs and for the system properties, so callers
 * create these through an instance of this class instead of directly.
 */
package com.jalvelio.service.email;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Properties;

class EmailNotificationFactory {


    Session getSession(final Properties mailServerProperties) {
        // Jakarta Mail's default session is shared across the JVM: the first call's properties
        // build it, and later calls get that same session whatever properties they pass.
        return Session.getDefaultInstance(mailServerProperties, null);
    }

    Transport getTransport(final Session session) throws NoSuchProviderException {
        return session.getTransport("smtp");
    }

    MimeMessage getMimeMessage(final Session session) {
        return new MimeMessage(session);
    }

    Properties getSystemProperties() {
        return System.getProperties();
    }

    Multipart getMultiPart() {
        return new MimeMultipart();
    }

    BodyPart getMimeBodyPart() {
        return new MimeBodyPart();
    }

}
