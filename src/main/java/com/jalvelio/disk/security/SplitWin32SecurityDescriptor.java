/*
 * Decodes a self-relative security descriptor from little-endian bytes into revision, control
 * flags, owner and group identifiers and optional system and discretionary ACLs, and can encode
 * them again. The constructor reads the fixed header, then seeks to each nonzero offset to parse
 * the component there. getData lays the components out contiguously right after the header, in
 * owner, group, SACL, DACL order.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.Memory;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

class SplitWin32SecurityDescriptor implements Win32SecurityDescriptor {
	private final byte revision;
	private final byte reserved;
	private final short controlFlags;
	private final Win32SecurityIdentifier owner;
	private final Win32SecurityIdentifier group;
	private final Optional<Win32AccessControlList> sacl;
	private final Optional<Win32AccessControlList> dacl;

	public SplitWin32SecurityDescriptor(byte[] data) {
		ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		byte revision = input.get();
		checkRevision(revision);
		this.revision = revision;

		this.reserved = input.get();
		this.controlFlags = input.getShort();
		// Offsets count from the start of the buffer; zero marks an absent component.
		int ownerOffset = input.getInt();
		int groupOffset = input.getInt();
		int saclOffset = input.getInt();
		int daclOffset = input.getInt();

		// Each read repositions the shared buffer first, so components may appear in any order in
		// the input; the SID and ACL readers consume from that position.
		this.owner = getSid(input, ownerOffset);
		this.group = getSid(input, groupOffset);
		this.sacl = getAcl(input, saclOffset);
		this.dacl = getAcl(input, daclOffset);
	}

	private void checkRevision(byte revision) {
		Preconditions.checkState(revision == 1, "invalid security descriptor revision");
	}

	private Win32SecurityIdentifier getSid(ByteBuffer input, int offset) {
		// A zero offset yields a null identifier rather than an Optional, unlike the two ACLs.
		if (offset == 0) {
			return null;
		}
		input.position(offset);
		return new Win32SecurityIdentifier(input);
	}

	private Optional<Win32AccessControlList> getAcl(ByteBuffer input, int offset) {
		if (offset == 0) {
			return Optional.empty();
		}
		input.position(offset);
		return Optional.of(new Win32AccessControlList(input));
	}

	@Override
	public byte getRevision() {
		return this.revision;
	}

	@Override
	public byte getReserved() {
		return this.reserved;
	}

	@Override
	public short getControlFlags() {
		return this.controlFlags;
	}

	@Override
	public Win32SecurityIdentifier getOwner() {
		return this.owner;
	}

	@Override
	public Win32SecurityIdentifier getGroup() {
		return this.group;
	}

	@Override
	public Optional<Win32AccessControlList> getSacl() {
		return this.sacl;
	}

	@Override
	public Optional<Win32AccessControlList> getDacl() {
		return this.dacl;
	}

	@Override
	public ExtraMap applyTo(ExtraMap map) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public byte[] getData() {
		int ownerLength = owner.getData().length;
		int groupLength = group.getData().length;
		int saclLength = getAclLength(sacl);
		int daclLength = getAclLength(dacl);

		// The header is 20 bytes (two single bytes, a short and four int offsets), so the owner
		// starts right after it. For example, a 28-byte owner and a 16-byte group put the group at
		// 48; with no SACL and a DACL present, the DACL starts at 64 and the SACL offset is
		// written as 0.
		int ownerOffset = 20;
		int groupOffset = ownerOffset + ownerLength;
		int saclOffset = sacl.isPresent() ? groupOffset + groupLength : 0;
		int daclOffset = dacl.isPresent() ? groupOffset + groupLength + saclLength : 0;
		int length = ownerOffset + ownerLength + groupLength + saclLength + daclLength;

		byte[] data = Memory.newByteArray(length);
		ByteBuffer output = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// Revision 1 is the only value the constructor accepts, so writing it directly matches the
		// parsed revision.
		output.put((byte)1);
		output.put(reserved);
		output.putShort(controlFlags);
		output.putInt(ownerOffset);
		output.putInt(groupOffset);
		output.putInt(saclOffset);
		output.putInt(daclOffset);
		output.put(owner.getData());
		output.put(group.getData());
		sacl.ifPresent(acl -> output.put(acl.getData()));
		dacl.ifPresent(acl -> output.put(acl.getData()));

		return data;
	}

	private int getAclLength(Optional<Win32AccessControlList> acl) {
		if (acl.isPresent()) {
			return acl.get().getData().length;
		} else {
			return 0;
		}
	}
}
