/*
 * Immutable email-notification configuration read from and written to JSON. It holds recipients,
 * subject text, SMTP server, port, TLS settings, authentication, an attachment size cap and
 * per-type notification settings keyed by NotificationType. The Jackson creator resolves the
 * defaults for port, TLS version, attachment cap and the auth flag in one place, and folds the
 * loose credential properties into an AuthenticationModel. The nested Builder starts empty or
 * unpacks an existing model, then rebuilds through the same constructor, so an edit-and-rebuild
 * round trip follows the same rules as deserialization.
 */
package com.jalvelio.dto.email;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EmailNotificationModel {

	private final int version;

	/**
	 * Per-type settings; the constructor replaces null with an empty map, so callers need no null
	 * check, though a given type may still be missing from the map.
	 */
	private final Map<NotificationType, NotificationModel> notifications;

	private final String to;

	private final String from;

	private final String subject;

	private final String subjectPrefix;

	private final String server;

	private final int port;

	private final boolean secure;

	private final TlsVersion tlsVersion;

	/**
	 * Boxed, but the constructor always resolves it to true or false.
	 */
	private final Boolean useAuth;

	private final AuthenticationModel authenticationModel;

	/**
	 * Cap on attachment size; it defaults to 10 * 1024 * 1024 = 10485760 when absent.
	 */
	private final long maximumAttachmentSize;

	@JsonCreator
	public EmailNotificationModel(
			@JsonProperty("version") int version,
			@JsonProperty("notifications") Map<NotificationType, NotificationModel> notifications,
			@JsonProperty("to") String to,
			@JsonProperty("from") String from,
			@JsonProperty("subject") String subject,
			@JsonProperty("subjectPrefix") String subjectPrefix,
			@JsonProperty("server") String server,
			@JsonProperty("port") Integer port,
			@JsonProperty("secure") boolean secure,
			@JsonProperty("tlsVersion") TlsVersion tlsVersion,
			// Used only when no "authentication" model is given.
			@JsonProperty("credentials") Optional<CredentialsModel> credentials,
			@JsonProperty("credentials:encrypted") Optional<String> credentialsEncrypted,
			@JsonProperty("credentials:error") boolean decryptionError,
			@JsonProperty("useAuth") Boolean useAuth,
			@JsonProperty("authentication") AuthenticationModel authenticationModel,
			@JsonProperty("maximumAttachmentSize") Long maximumAttachmentSize) {
		this.version = version;
		this.notifications = notifications == null ? Collections.emptyMap() : notifications;
		this.to = to;
		this.from = from;
		this.subject = subject;
		this.subjectPrefix = subjectPrefix;
		this.server = server;
		// An absent port falls back to 25; an explicit 0 is kept.
		this.port = port == null ? 25 : port;
		this.secure = secure;
		this.tlsVersion = tlsVersion == null ? TlsVersion.TLS12 : tlsVersion;
		// An explicit useAuth wins, even false alongside credentials; otherwise it is true when an
		// authentication model or plain credentials were supplied. Example: with useAuth and
		// authentication absent but credentials present, the result is true; with all three absent
		// it is false.
		this.useAuth = Optional.ofNullable(useAuth).orElse(authenticationModel != null || credentials.isPresent());
		// Without an authentication property, a new AuthenticationModel is built from the three
		// credential properties, so getAuthenticationModel() is never null; when both are given,
		// the credential properties are ignored.
		this.authenticationModel = authenticationModel == null ? new AuthenticationModel(credentials, credentialsEncrypted, decryptionError) : authenticationModel;
		this.maximumAttachmentSize = maximumAttachmentSize == null ? 10 * 1024 * 1024 : maximumAttachmentSize;
	}

	public int getVersion() {
		return version;
	}

	public Map<NotificationType, NotificationModel> getNotifications() {
		return notifications;
	}

	public String getTo() {
		return to;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public boolean isSecure() {
		return secure;
	}

	public TlsVersion getTlsVersion() {
		return tlsVersion;
	}

	/**
	 * Written under the same "authentication" key the constructor reads; no getter exposes the
	 * loose credential properties, so they are not written back.
	 */
	@JsonProperty("authentication")
	public AuthenticationModel getAuthenticationModel() {
		return authenticationModel;
	}

	public long getMaximumAttachmentSize() {
		return maximumAttachmentSize;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public String getSubjectPrefix() {
		return subjectPrefix;
	}

	public Boolean getUseAuth() {
		return useAuth;
	}

	@Override
	public final boolean equals(Object o) {
		// Compares all thirteen stored fields and stops at the first mismatch; making equals and
		// hashCode final keeps subclasses from changing either.
		if (!(o instanceof EmailNotificationModel)) return false;

		var that = (EmailNotificationModel) o;

		return Objects.equals(version, that.version) && Objects.equals(notifications, that.notifications) && Objects.equals(to, that.to) && Objects.equals(from, that.from) && Objects.equals(subject, that.subject) && Objects.equals(subjectPrefix, that.subjectPrefix) && Objects.equals(server, that.server) && Objects.equals(port, that.port) && Objects.equals(secure, that.secure) && Objects.equals(useAuth, that.useAuth) && Objects.equals(authenticationModel, that.authenticationModel) && Objects.equals(maximumAttachmentSize, that.maximumAttachmentSize) && Objects.equals(tlsVersion, that.tlsVersion);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(version, notifications, to, from, subject, subjectPrefix, server, port, secure, useAuth, authenticationModel, maximumAttachmentSize, tlsVersion);
	}

	@Override
	public String toString() {
		return "EmailNotificationModel{" +
				"version=" + version +
				", notifications=" + notifications +
				", to='" + to + '\'' +
				", from='" + from + '\'' +
				", subject='" + subject + '\'' +
				", subjectPrefix='" + subjectPrefix + '\'' +
				", server='" + server + '\'' +
				", port=" + port +
				", secure=" + secure +
				", useAuth=" + useAuth +
				", authenticationModel=" + authenticationModel +
				", maximumAttachmentSize=" + maximumAttachmentSize +
				",tlsVersion='" + tlsVersion + '\'' +
				'}';
	}

	/**
	 * Mutable builder whose fields mirror the constructor's inputs and not the stored fields:
	 * credentials are held as three loose values, and no authentication model is kept.
	 */
	public static class Builder {

		private int version;
		private Map<NotificationType, NotificationModel> notifications;
		private String to;
		private String from;
		private String subject;
		private String subjectPrefix;
		private String server;
		/**
		 * The defaults for port and, below, maximumAttachmentSize repeat the constructor's,
		 * because a primitive passed to build() is never null and so never triggers those
		 * defaults.
		 */
		private int port = 25;
		private boolean secure;
		/**
		 * Left null here, so build() gets the TLS12 default from the constructor.
		 */
		private TlsVersion tlsVersion;
		/**
		 * Left null until set, so build() lets the constructor derive the auth flag from the
		 * credentials.
		 */
		private Boolean useAuth;
		private CredentialsModel credentials;
		private String credentialsEncrypted;
		private boolean decryptionError;
		private long maximumAttachmentSize = 10 * 1024 * 1024;

		public Builder() {
		}

		public Builder(EmailNotificationModel model) {
			version = model.getVersion();
			// The same map instance is shared with the source model, not copied.
			notifications = model.getNotifications();
			to = model.getTo();
			from = model.getFrom();
			subject = model.getSubject();
			subjectPrefix = model.getSubjectPrefix();
			server = model.getServer();
			port = model.getPort();
			secure = model.isSecure();
			// The authentication model is unpacked into its three parts, which build() puts back
			// together; getAuthenticationModel() is non-null for any constructed model.
			credentials = model.getAuthenticationModel().getCredentials().orElse(null);
			credentialsEncrypted = model.getAuthenticationModel().getCredentialsEncrypted().orElse(null);
			decryptionError = model.getAuthenticationModel().isDecryptionError();
			maximumAttachmentSize = model.getMaximumAttachmentSize();
			// Copies the flag the source model already resolved, so a rebuilt model keeps it even
			// if the credentials are cleared later.
			useAuth = model.getUseAuth();
			tlsVersion = model.getTlsVersion();
		}

		public Builder version(int version) {
			this.version = version;
			return this;
		}

		public Builder notifications(Map<NotificationType, NotificationModel> notifications) {
			this.notifications = notifications;
			return this;
		}

		public Builder to(String to) {
			this.to = to;
			return this;
		}

		public Builder from(String from) {
			this.from = from;
			return this;
		}

		public Builder subject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder subjectPrefix(String subjectPrefix) {
			this.subjectPrefix = subjectPrefix;
			return this;
		}

		public Builder server(String server) {
			this.server = server;
			return this;
		}

		public Builder port(int port) {
			this.port = port;
			return this;
		}

		public Builder secure(boolean secure) {
			this.secure = secure;
			return this;
		}

		public Builder tlsVersion(TlsVersion tlsVersion) {
			this.tlsVersion = tlsVersion;
			return this;
		}

		public Builder useAuth(boolean useAuth) {
			this.useAuth = useAuth;
			return this;
		}

		public Builder credentials(CredentialsModel credentials) {
			this.credentials = credentials;
			return this;
		}

		public Builder credentialsEncrypted(String credentialsEncrypted) {
			this.credentialsEncrypted = credentialsEncrypted;
			return this;
		}

		public Builder decryptionError(boolean decryptionError) {
			this.decryptionError = decryptionError;
			return this;
		}

		public Builder maximumAttachmentSize(long maximumAttachmentSize) {
			this.maximumAttachmentSize = maximumAttachmentSize;
			return this;
		}

		public EmailNotificationModel build() {
			// Always passes null as the authentication model, so the constructor builds one from
			// the credential values; a credential value left null becomes an empty Optional.
			return new EmailNotificationModel(version, notifications, to, from, subject, subjectPrefix, server, port, secure,
					tlsVersion, Optional.ofNullable(credentials), Optional.ofNullable(credentialsEncrypted),
					decryptionError, useAuth, null, maximumAttachmentSize);
		}
	}
}
