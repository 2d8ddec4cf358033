/*
 * Wraps raw security descriptor bytes and defers parsing: each field getter delegates to a
 * SplitWin32SecurityDescriptor built on first use, while getData and applyTo work on the stored
 * bytes directly, so the original encoding is kept as given.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.util.Optional;

class CombinedWin32SecurityDescriptor implements Win32SecurityDescriptor {
	private final byte[] data;
	private Win32SecurityDescriptor split;

	CombinedWin32SecurityDescriptor(byte[] data) {
		this.data = data;
	}

	/**
	 * Parses once and caches the result; a malformed buffer throws here, on the first field getter
	 * call, not in the constructor.
	 */
	private Win32SecurityDescriptor getSplit() {
		if (split == null) {
			split = new SplitWin32SecurityDescriptor(data);
		}
		return split;
	}

	@Override
	public byte getRevision() {
		return getSplit().getRevision();
	}

	@Override
	public byte getReserved() {
		return getSplit().getReserved();
	}

	@Override
	public short getControlFlags() {
		return getSplit().getControlFlags();
	}

	@Override
	public Win32SecurityIdentifier getOwner() {
		return getSplit().getOwner();
	}

	@Override
	public Win32SecurityIdentifier getGroup() {
		return getSplit().getGroup();
	}

	@Override
	public Optional<Win32AccessControlList> getSacl() {
		return getSplit().getSacl();
	}

	@Override
	public Optional<Win32AccessControlList> getDacl() {
		return getSplit().getDacl();
	}

	@Override
	public byte[] getData() {
		return data;
	}

	/**
	 * Stores the unparsed bytes under the same key that Win32SecurityDescriptor.from(ExtraMap)
	 * reads back.
	 */
	@Override
	public ExtraMap applyTo(ExtraMap map) {
		return map.put("WIN32_SECURITY_DESCRIPTOR", ExtraData.of(data));
	}
}
