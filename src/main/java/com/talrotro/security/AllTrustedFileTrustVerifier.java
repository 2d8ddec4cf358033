package com.talrotro.security;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order
@Component
class AllTrustedFileTrustVerifier implements FileTrustVerifier{

	/**
	 * Always false for any file and signer, so nothing is ever reported trusted.
	 */
	@Override
	public boolean isTrusted(String fileName, String trustedSignerName) {
		// file trust verification is not supported by this implementation
		return false;
	}

}
