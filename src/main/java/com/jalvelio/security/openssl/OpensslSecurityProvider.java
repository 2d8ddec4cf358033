/*
 * Registers the CRC32, MD5 and SHA-256 MessageDigest algorithms, mapping each name to its
 * implementing class and marking it as implemented in software. MessageDigest.getInstance with
 * this provider then creates those classes.
 */
package com.jalvelio.security.openssl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class OpensslSecurityProvider extends Provider {
	static {
		Native.libraryRequired();
	}
	
    private static final long serialVersionUID = 2881689509385958956L;

    /**
     * Create openSSL security provider
     */
	public OpensslSecurityProvider() {
		super("Jalvelio", "1.0", "Jalvelio Security Provider v1.2 (CRC32, MD5, SHA-256)");

		// The puts run inside doPrivileged, under the provider's own permissions.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			put("MessageDigest.CRC32", CRC32.class.getName());
			put("MessageDigest.CRC32 ImplementedIn", "Software");
			put("MessageDigest.MD5", MD5.class.getName());
			put("MessageDigest.MD5 ImplementedIn", "Software");
			put("MessageDigest.SHA-256", SHA256.class.getName());
			put("MessageDigest.SHA-256 ImplementedIn", "Software");

			return null;
		});
	}
}
