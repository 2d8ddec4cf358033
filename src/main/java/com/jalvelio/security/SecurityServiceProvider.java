package com.jalvelio.security;

import com.jalvelio.security.jce.JCEKeySecurityService;
import com.jalvelio.security.jce.JCESecurityService;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;

/**
 * Provides encryption and security features
 */
public class SecurityServiceProvider {

	private final SecureRandom random;

	/**
	 * The no-argument form falls back to a default SecureRandom.
	 */
	public SecurityServiceProvider() {
		this(new SecureRandom());
	}

	public SecurityServiceProvider(SecureRandom random) {
		this.random = random;
	}

	/**
	 * Creates a new security service.
	 *
	 * @return Security service
	 */
	public synchronized SecurityService create() {
		try {
			// The same random feeds both the service and its KeySecuritySupport, which draws its
			// CBC and GCM IVs from it.
			return new JCESecurityService(random, new KeySecuritySupport(random, new JCEKeySecurityService()));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException
				| NoSuchProviderException e) {
			throw new NoSecurityServiceAvailableException(e);
		}

	}

}
