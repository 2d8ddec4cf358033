package com.talrotro.security;

/**
 * Fields in an interface are implicitly public static final, so implementations and callers share
 * the signer name.
 */
public interface FileTrustVerifier {
	
	/**
	 * The common name as found in the certificate of our Code signing certificate.
	 */
	final String TRUSTED_SIGNER_TALROTRO_LIMITED = "Example Vendor Inc";

	
	/**
	 * Finds out if the given signed executable file is actually signed by a certificate issued to certain trusted entity.
	 *
	 * @param fileName The signed executable file to check.
	 * @param trustedSignerName The trusted organisation that are to be the expected verified signer of that file.
	 * @return true if the file is signed by the trusted signer
	 */
	boolean isTrusted(String fileName, String trustedSignerName);
}
