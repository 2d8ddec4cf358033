/*
 * Static factory that returns the JCE settings protection service built on the caller's
 * SecureRandom.
 */
package com.jalvelio.security;

import com.jalvelio.security.jce.JCESettingsProtectionService;

import java.security.SecureRandom;

public final class SettingsProtectionServiceFactory {

	public static SettingsProtectionService create(SecureRandom secureRandom) {
		return new JCESettingsProtectionService(secureRandom);
	}
}
