/*
 * Holds an access control list as its raw bytes and decodes its entries only when asked. One
 * constructor validates the 8-byte header at a buffer's position and copies the declared aclSize
 * bytes; the other adopts a given array after checking only its first two bytes. Entries are
 * decoded from offset 8 on first request and cached.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.Memory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Win32AccessControlList {
	private final byte[] data;
	private List<Win32AccessControlEntry> entries;

	Win32AccessControlList(ByteBuffer input) {
		int offset = input.position();
		byte revision = input.get();
		checkRevision(revision);

		byte reserved0 = input.get();
		checkReserved0(reserved0);

		short aclSize = input.getShort();
		Preconditions.checkState(aclSize >= 0, "invalid acl");

		short aceCount = input.getShort();
		checkAceCount(aceCount);

		short reserved1 = input.getShort();
		Preconditions.checkState(reserved1 == 0, "invalid acl");

		// Rewinds to the ACL start so the copied bytes include the header; afterwards the buffer
		// sits just past the declared size.
		input.position(offset);
		this.data = Memory.newByteArray(aclSize);
		input.get(this.data);
	}

	private void checkRevision(byte revision) {
		Preconditions.checkState(revision == 0x02 || revision == 0x04, "invalid acl");
	}

	private void checkReserved0(byte reserved0) {
		Preconditions.checkState(reserved0 == 0, "invalid acl");
	}

	private void checkAceCount(short aceCount) {
		Preconditions.checkState(aceCount >= 0, "invalid acl");
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through getData and entry
	 * parsing.
	 */
	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public Win32AccessControlList(byte[] data) {
		byte revision = data[0];
		checkRevision(revision);

		byte reserved0 = data[1];
		checkReserved0(reserved0);

		this.data = data;
	}

	public List<Win32AccessControlEntry> getAccessControlEntries() {
		if (entries == null) {
			entries = parseEntries();
		}
		return entries;
	}

	private List<Win32AccessControlEntry> parseEntries() {
		ByteBuffer input = ByteBuffer.wrap(this.data).order(ByteOrder.LITTLE_ENDIAN);
		input.position(4);

		// The entry count sits at byte 4, after the revision, the reserved byte and the two-byte
		// size.
		short aceCount = input.getShort();
		checkAceCount(aceCount);

		input.position(8);

		List<Win32AccessControlEntry> entries = Lists.newArrayListWithCapacity(aceCount);
		for (int i = 0; i < aceCount; ++i) {
			entries.add(new Win32AccessControlEntry(input));
		}
		return entries;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP")
	public byte[] getData() {
		return this.data;
	}
}
