/*
 * Common view of a Win32 security descriptor, with factory methods that wrap raw bytes given
 * directly or taken from an ExtraMap under the WIN32_SECURITY_DESCRIPTOR key.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.util.Optional;

public interface Win32SecurityDescriptor {
	byte getRevision();
	byte getReserved();
	short getControlFlags();
	Win32SecurityIdentifier getOwner();
	Win32SecurityIdentifier getGroup();
	Optional<Win32AccessControlList> getSacl();
	Optional<Win32AccessControlList> getDacl();
	byte[] getData();
	ExtraMap applyTo(ExtraMap map);

	/**
	 * No parsing happens here; invalid bytes fail only when a parsed field is first requested.
	 */
	static Win32SecurityDescriptor from(byte[] bytes) {
		return new CombinedWin32SecurityDescriptor(bytes);
	}

	static Optional<Win32SecurityDescriptor> from(ExtraMap map) {
		ExtraData securityDescriptor = map.get("WIN32_SECURITY_DESCRIPTOR");
		if (securityDescriptor != null) {
			return Optional.of(new CombinedWin32SecurityDescriptor(securityDescriptor.getData()));
		}
		return Optional.empty();
	}
}
