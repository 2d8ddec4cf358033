/*
 * Holds mutable tunnel state: the fixed client version and user agent, plus account credentials,
 * server addresses, license and restart flags, the local web server address and the active remote
 * access check. Derived queries read these fields, for example whether the account is fully
 * configured, whether the local web server is running, and whether access is denied to all.
 */
package com.jalvelio.network;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.shared.web.WebServerAddress;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.UUID;

/**
 * Platform tunnel state.
 */
class PlatformTunnelContext {

	private final String longClientVersion;
	private final ClientUserAgent userAgent;
	/**
	 * Null until set; getAccountId and getEncryptionKey return null while it is absent.
	 */
	private AccountCredentials credentials;
	private String accountServerAddress;
	private URI storageServerURI;
	private boolean tunnelLicensed;
	private WebServerAddress localWebServerAddress;
	/**
	 * isTunnelDisabled compares this field by identity with DENY_ALL.
	 */
	private RemoteAccessCheck remoteAccessCheck;
	private boolean restartRequired;
	private boolean tunnelDisabledBySS;
	private boolean proxyEnabled;

	PlatformTunnelContext(@Nonnull final String longClientVersion, @Nonnull final ClientUserAgent userAgent) {
		this.longClientVersion = longClientVersion;
		this.userAgent = userAgent;
	}

	/**
	 * All five values must be present. For example, credentials with an account id and key but no
	 * storage URI still count as unconfigured.
	 */
	boolean isAccountConfigured() {
		return credentials != null && credentials.getAccountId() != null && credentials.getEncryptionKey() != null
		        && accountServerAddress != null && storageServerURI != null;
	}

	@Nullable AccountCredentials getCredentials() {
		return credentials;
	}

	void setCredentials(@Nullable AccountCredentials credentials) {
		this.credentials = credentials;
	}

	@Nullable String getAccountId() {
		// Both null credentials and credentials without an account id give null; otherwise the
		// result is the UUID's standard string form.
		final UUID accountId = null != credentials ? credentials.getAccountId() : null;
		return null != accountId ? accountId.toString() : null;
	}

	@Nullable String getEncryptionKey() {
		return null != credentials ? credentials.getEncryptionKey() : null;
	}

	@Nullable WebServerAddress getLocalWebServerAddress() {
		return localWebServerAddress;
	}

	void setLocalWebServerAddress(@Nullable WebServerAddress localWebServerAddress) {
		this.localWebServerAddress = localWebServerAddress;
	}

	/**
	 * Running means only that an address has been set; clearing it to null is what marks the
	 * server as stopped.
	 */
	boolean isLocalWebServerRunning() {
		return localWebServerAddress != null;
	}

	@Nonnull ClientUserAgent getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns <code>true</code> if remote access is denied to everyone.
	 */
	boolean isTunnelDisabled() {
		// This is an identity comparison, so only the shared DENY_ALL instance makes the tunnel
		// count as disabled.
		return remoteAccessCheck == RemoteAccessCheck.DENY_ALL;
	}

	boolean isTunnelLicensed() {
		return tunnelLicensed;
	}

	void setTunnelLicensed(boolean tunnelLicensed) {
		this.tunnelLicensed = tunnelLicensed;
	}

	public boolean isTunnelDisabledBySS() {
		return tunnelDisabledBySS;
	}

	public void setTunnelDisabledBySS(boolean tunnelDisabledBySS) {
		this.tunnelDisabledBySS = tunnelDisabledBySS;
	}

	@Nonnull RemoteAccessCheck getRemoteAccessCheck() {
		return remoteAccessCheck;
	}

	void setRemoteAccessCheck(@Nonnull RemoteAccessCheck remoteAccessCheck) {
		this.remoteAccessCheck = remoteAccessCheck;
	}

	@Nonnull String getLongClientVersion() {
		return longClientVersion;
	}

	@Nullable URI getStorageServerURI() {
		return storageServerURI;
	}

	void setStorageServerURI(@Nullable URI uri) {
		this.storageServerURI = uri;
	}

	boolean isRestartRequired() {
		return restartRequired;
	}

	void setRestartRequired(boolean restart) {
		this.restartRequired = restart;
	}

	@Nullable String getAccountServerAddress() {
		return accountServerAddress;
	}

	void setAccountServerAddress(@Nullable String accountServerAddress) {
		this.accountServerAddress = accountServerAddress;
	}

	public void setProxyEnabled(boolean enabled) {
		this.proxyEnabled = enabled;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

}
