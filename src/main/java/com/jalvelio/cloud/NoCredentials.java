/*
 * Credentials that return the request unchanged, adding no authentication.
 */
package com.jalvelio.cloud;

import org.eclipse.jetty.client.Request;

class NoCredentials extends Credentials {

	@Override
	Request apply(Request request) {
		return request;
	}
    
}
