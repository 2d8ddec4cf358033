/*
 * Enumerates four credential categories: network, email, local copy and user settings.
 */
package com.jalvelio.dto.credentials;

public enum CredentialsType {
	NETWORK, EMAIL, LOCAL_COPY, USER_SETTINGS
}
