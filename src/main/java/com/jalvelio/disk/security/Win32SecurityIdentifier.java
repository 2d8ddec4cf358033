/*
 * Holds a security identifier's raw bytes after checking that its revision is 1 and it declares at
 * most 15 sub-authorities.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.Memory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;

public class Win32SecurityIdentifier {
	private final byte[] data;

	Win32SecurityIdentifier(ByteBuffer input) {
		int offset = input.position();
		byte revision = input.get();
		byte numSubAuthorities = input.get();
		check(revision, numSubAuthorities);

		// Eight bytes of revision, count and identifier authority, then four per sub-authority;
		// two sub-authorities give 16 bytes.
		int length = 8 + (4 * numSubAuthorities);
		byte[] sid = Memory.newByteArray(length);

		// Rewinds so the copied array begins with the revision byte; the buffer ends just past the
		// SID.
		input.position(offset);
		input.get(sid);
		this.data = sid;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public Win32SecurityIdentifier(byte[] data) {
		byte revision = data[0];
		byte numSubAuthorities = data[1];
		check(revision, numSubAuthorities);
		this.data = data;
	}

	private void check(byte revision, byte numSubAuthorities) {
		if (revision != 1 || numSubAuthorities > 15) {
			throw new IllegalArgumentException("invalid sid");
		}
	}

	@SuppressFBWarnings("EI_EXPOSE_REP")
	public byte[] getData() {
		return this.data;
	}
}
