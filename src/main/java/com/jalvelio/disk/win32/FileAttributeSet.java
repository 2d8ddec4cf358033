/*
 * Wraps a Win32 file-attribute bit mask in an immutable value. Each predicate tests one flag with
 * a mask-and-compare, and isItem combines them to classify plain entries. The methods remove and
 * or build new sets instead of changing this one. NORMAL stands for "no other flags": remove and
 * or put it in when a result would be 0, or reads an exactly-NORMAL operand as 0, and toString
 * prints an exactly-NORMAL set on its own.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

class FileAttributeSet {

	/**
	 * Every flag value is a single bit, so each predicate's (attributes & FLAG) == FLAG test is
	 * the same as testing that one bit for non-zero.
	 */
	static final int FILE_ATTRIBUTE_READONLY             = 0x00000001;
	static final int FILE_ATTRIBUTE_HIDDEN               = 0x00000002;
	static final int FILE_ATTRIBUTE_SYSTEM               = 0x00000004;
	static final int FILE_ATTRIBUTE_DIRECTORY            = 0x00000010;
	static final int FILE_ATTRIBUTE_ARCHIVE              = 0x00000020;
	static final int FILE_ATTRIBUTE_DEVICE               = 0x00000040;
	static final int FILE_ATTRIBUTE_NORMAL               = 0x00000080;
	static final int FILE_ATTRIBUTE_TEMPORARY            = 0x00000100;
	static final int FILE_ATTRIBUTE_SPARSE_FILE          = 0x00000200;
	static final int FILE_ATTRIBUTE_REPARSE_POINT        = 0x00000400;
	static final int FILE_ATTRIBUTE_COMPRESSED           = 0x00000800;
	static final int FILE_ATTRIBUTE_OFFLINE              = 0x00001000;
	static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED  = 0x00002000;
	static final int FILE_ATTRIBUTE_ENCRYPTED            = 0x00004000;
	static final int FILE_ATTRIBUTE_INTEGRITY_STREAM     = 0x00008000;
	static final int FILE_ATTRIBUTE_VIRTUAL              = 0x00010000;
	static final int FILE_ATTRIBUTE_NO_SCRUB_DATA        = 0x00020000;
	static final int FILE_ATTRIBUTE_RECALL_ON_OPEN       = 0x00040000;
	static final int FILE_ATTRIBUTE_PINNED               = 0x00080000;
	static final int FILE_ATTRIBUTE_UNPINNED             = 0x00100000;
	static final int FILE_ATTRIBUTE_UNUSED_RESERVED      = 0x00200000;
	static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS= 0x00400000;
	
	/**
	 * The raw mask is stored as given, with no validation, so unnamed bits are kept and
	 * getAttributes returns them.
	 */
	private final int attributes;
	
	FileAttributeSet(int attributes) {
		this.attributes = attributes;
	}
	
	public int getAttributes() {
		return attributes;
	}

	boolean isDirectory() {
		return (attributes & FILE_ATTRIBUTE_DIRECTORY) == FILE_ATTRIBUTE_DIRECTORY;
	}
	
	boolean isDevice() {
		return (attributes & FILE_ATTRIBUTE_DEVICE) == FILE_ATTRIBUTE_DEVICE;
	}
	
	boolean isNormal() {
		return (attributes & FILE_ATTRIBUTE_NORMAL) == FILE_ATTRIBUTE_NORMAL;
	}
	
	boolean isArchive() {
		return (attributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE;
	}
	
	boolean isCompressed() {
		return (attributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED;
	}
	
	boolean isReadOnly() {
		return (attributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY;
	}
	
	boolean isNotContentIndexed() {
		return (attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED;
	}
	
	boolean isIntegrityStream() {
		return (attributes & FILE_ATTRIBUTE_INTEGRITY_STREAM) == FILE_ATTRIBUTE_INTEGRITY_STREAM;
	}
	
	boolean isNoScrubData() {
		return (attributes & FILE_ATTRIBUTE_NO_SCRUB_DATA) == FILE_ATTRIBUTE_NO_SCRUB_DATA;
	}
	
	boolean isVirtual() {
		return (attributes & FILE_ATTRIBUTE_VIRTUAL) == FILE_ATTRIBUTE_VIRTUAL;
	}
	
	/**
	 * True when the entry is neither DIRECTORY nor DEVICE and carries at least one of the thirteen
	 * flags listed below. A set whose only bits are outside that list, such as VIRTUAL or
	 * REPARSE_POINT alone, gives false, and so does a mask of 0. Example: 0x21 (READONLY|ARCHIVE)
	 * is an item, while 0x30 (DIRECTORY|ARCHIVE) is not.
	 */
	boolean isItem() {
		return !isDirectory() && !isDevice() && ((attributes & FILE_ATTRIBUTE_NORMAL) == FILE_ATTRIBUTE_NORMAL ||
				(attributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE ||
				(attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN ||
				(attributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED ||
				(attributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED ||
				(attributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY || 
				(attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE ||
				(attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED ||
				(attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM ||
				(attributes & FILE_ATTRIBUTE_INTEGRITY_STREAM) == FILE_ATTRIBUTE_INTEGRITY_STREAM ||
				(attributes & FILE_ATTRIBUTE_NO_SCRUB_DATA) == FILE_ATTRIBUTE_NO_SCRUB_DATA ||
				(attributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE ||
				(attributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY
				);
	}
	
	boolean isOffline() {
		return (attributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE;
	}
	
	boolean isEncrypted() {
		return (attributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED;
	}
	
	boolean isReparsePoint() {
		return (attributes & FILE_ATTRIBUTE_REPARSE_POINT) == FILE_ATTRIBUTE_REPARSE_POINT;
	}
	boolean isTemporary() {
		return (attributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY;
	}
	
	public boolean isHidden() {
		return (attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN;
	}
	
	public boolean isSystem() {
		return (attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM;
	}
	
	public boolean isSparse() {
		return (attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE;
	}
	
	public boolean isRecallOnDataAccess() {
		return (attributes & FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) == FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS;
	}
	
	public FileAttributeSet remove(int mask) {
		// OR-ing the mask in sets its bits, and the XOR then clears exactly those bits and leaves
		// the others. Example: 0x21 remove 0x20 gives (0x21|0x20)^0x20 = 0x01.
		int attributes = (this.attributes | mask) ^ mask;
		// Clearing every set bit yields 0, which is replaced by NORMAL, so remove never returns a
		// set of 0.
		return new FileAttributeSet(attributes == 0 ? FILE_ATTRIBUTE_NORMAL: attributes);
	}
	
	boolean any(int mask) {
		// Tests whether this set shares any bit with mask. Example: any(0x06) is true for a
		// HIDDEN-only set 0x02.
		return (this.attributes & mask) > 0;
	}

	FileAttributeSet or(FileAttributeSet that) {
		// An exactly-NORMAL operand counts as 0, so NORMAL does not survive a union with real
		// flags. Example: NORMAL or HIDDEN gives a=0, b=0x02, r=0x02 rather than 0x82.
		int a = this.attributes == FILE_ATTRIBUTE_NORMAL ? 0 : this.attributes;
		int b = that.attributes == FILE_ATTRIBUTE_NORMAL ? 0 : that.attributes;
		int r = a | b;
		// r is 0 only when both sides are NORMAL or 0, and then NORMAL is returned.
		return new FileAttributeSet(r == 0 ? FILE_ATTRIBUTE_NORMAL : r);
	}
	
	@Override
	public String toString() {
		// Only the exact value NORMAL prints as [NORMAL]. When the NORMAL bit is combined with
		// other bits it is not named, and a mask of 0 prints as [].
		if (attributes == FILE_ATTRIBUTE_NORMAL) {
			return "[NORMAL]";
		}
		ImmutableList.Builder<String> list = ImmutableList.builder();
		// Names are added in ascending bit order, so 0x21 prints as [READONLY, ARCHIVE]. PINNED,
		// UNPINNED, RECALL_ON_OPEN and the reserved bit have no entry and are left out.
		if ((attributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY) list.add("READONLY") ;
		if ((attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN) list.add("HIDDEN") ;
		if ((attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM) list.add("SYSTEM") ;
		if ((attributes & FILE_ATTRIBUTE_DIRECTORY) == FILE_ATTRIBUTE_DIRECTORY) list.add("DIRECTORY") ;
		if ((attributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE) list.add("ARCHIVE") ;
		if ((attributes & FILE_ATTRIBUTE_DEVICE) == FILE_ATTRIBUTE_DEVICE) list.add("DEVICE") ;
		if ((attributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY) list.add("TEMPORARY") ;
		if ((attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE) list.add("SPARSE_FILE") ;
		if ((attributes & FILE_ATTRIBUTE_REPARSE_POINT) == FILE_ATTRIBUTE_REPARSE_POINT) list.add("REPARSE_POINT") ;
		if ((attributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED) list.add("COMPRESSED") ;
		if ((attributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE) list.add("OFFLINE") ;
		if ((attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) list.add("NOT_CONTENT_INDEXED") ;
		if ((attributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED) list.add("ENCRYPTED") ;
		if ((attributes & FILE_ATTRIBUTE_INTEGRITY_STREAM) == FILE_ATTRIBUTE_INTEGRITY_STREAM) list.add("INTEGRITY_STREAM") ;
		if ((attributes & FILE_ATTRIBUTE_VIRTUAL) == FILE_ATTRIBUTE_VIRTUAL) list.add("VIRTUAL") ;
		if ((attributes & FILE_ATTRIBUTE_NO_SCRUB_DATA) == FILE_ATTRIBUTE_NO_SCRUB_DATA) list.add("NO_SCRUB_DATA") ;
		if ((attributes & FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) == FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) list.add("RECALL_ON_DATA_ACCESS");
		StringBuilder builder = new StringBuilder("[");
		Joiner.on(", ").appendTo(builder, list.build());
		builder.append("]");
		return builder.toString(); 
	}

}
