/*
 * Unchecked wrapper for an IOException raised while reading the web server address.
 */
package com.jalvelio.ui;

import java.io.IOException;

class InvalidWebServerAddressException extends RuntimeException {
	InvalidWebServerAddressException(final IOException ex) {
		super(ex);
	}
}
