/*
 * Builds the REST base URI from the persisted web server address and caches it. The cache holds
 * until resetBaseUri clears it, and both methods synchronize on this instance.
 */
package com.jalvelio.ui;

import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.rest.RestEndPoint;

import java.io.IOException;

public class LocalRestEndPoint implements RestEndPoint {
	private final WebServerAddressPersistence persistence;
	private String baseUri;

	LocalRestEndPoint(final WebServerAddressPersistence persistence) {
		this.persistence = persistence;
	}

	private WebServerAddress getAddress() {
		try {
			// No stored address raises LocalRestEndPointNotFoundException. A read failure is
			// rethrown unchecked as InvalidWebServerAddressException, and in both cases baseUri
			// stays null.
			return persistence.read().orElseThrow(LocalRestEndPointNotFoundException::new);
		} catch (final IOException ex) {
			throw new InvalidWebServerAddressException(ex);
		}
	}

	@Override
	public synchronized String getBaseUri() {
		// The baseUri is built on first access and cached until resetBaseUri is called.
		if (baseUri == null) {
			final WebServerAddress address = getAddress();
			baseUri = address.getProtocol() + "://" + address.getHost() + ":" + address.getPort() + "/api/v1";
		}
		return baseUri;
	}

	@Override
	public synchronized void resetBaseUri() {
		// The next getBaseUri call reads persistence again, so a changed address is picked up.
		baseUri = null;
	}
}
