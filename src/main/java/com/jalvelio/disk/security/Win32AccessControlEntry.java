/*
 * Parses one access control entry from a little-endian buffer: type, flags, declared size and
 * access mask, followed by the trustee SID.
 */
package com.jalvelio.disk.security;

import java.nio.ByteBuffer;

public class Win32AccessControlEntry {
	private final byte type;
	private final byte flags;
	private final short size;
	private final int accessMask;
	private final Win32SecurityIdentifier sid;

	Win32AccessControlEntry(ByteBuffer input) {
		int offset = input.position();
		this.type = input.get();
		this.flags = input.get();
		this.size = input.getShort();
		this.accessMask = input.getInt();
		this.sid = new Win32SecurityIdentifier(input);

		// Advances by the declared size rather than by the bytes read, so any bytes after the SID
		// are skipped and the next entry starts in the right place.
		input.position(offset + size);
	}

	public byte getType() {
		return this.type;
	}

	public byte getFlags() {
		return this.flags;
	}

	public short getSize() {
		return this.size;
	}

	public int getAccessMask() {
		return this.accessMask;
	}

	public Win32SecurityIdentifier getSid() {
		return this.sid;
	}
}
