/*
 * Decodes one little-endian directory-listing record for the DirectoryInfo getters. It reads four
 * Windows file times from offset 8, end-of-file and allocation sizes at 40 and 48, attributes at
 * 56, and a UTF-16 name whose byte length sits at 60 and whose text starts at 64. getBasicInfo
 * repacks the times and attributes into the 40-byte FileBasicInformation layout.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.scan.FileId;
import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileDirectoryInfoData implements DirectoryInfo {
	/**
	 * Every getFileName call reuses this array, so a name can hold at most 260 chars.
	 */
	private final char[] chars = new char[260];
	private final ByteBuffer data;

	FileDirectoryInfoData(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public long getCreationTime() {
		this.data.position(8);
		return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
	}

	@Override
	public long getLastAccessTime() {
		this.data.position(16);
		return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
	}

	@Override
	public long getLastWriteTime() {
		this.data.position(24);
		return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
	}

	@Override
	public long getChangeTime() {
		this.data.position(32);
		return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
	}

	@Override
	public long getEndOfFile() {
		this.data.position(40);
		return this.data.getLong();
	}

	@Override
	public long getAllocationSize() {
		this.data.position(48);
		return this.data.getLong();
	}

	@Override
	public int getFileAttributes() {
		this.data.position(56);
		return this.data.getInt();
	}

	@Override
	public String getFileName() {
		this.data.position(60);
		// The stored length is in bytes and is halved to get UTF-16 chars. A NUL char ends the
		// name early, e.g. a length of 10 with a NUL third char gives a 2-char name.
		final int fileNameLength = this.data.getInt() / 2;
		this.data.position(64);
		int length;
		for (length = 0; length < fileNameLength; length++) {
			final char c = this.data.getChar();
			if (c == 0) {
				break;
			}
			this.chars[length] = c;
		}
		return new String(this.chars, 0, length);
	}

	@Override
	public FileId getFileId() {
		// No id field is read from this record, so the id is always FileId.UNKNOWN.
		return FileId.UNKNOWN;
	}

	@Override
	public ExtraData getBasicInfo() {
		byte[] basic = new byte[FileBasicInformation.SIZE_IN_BYTES];
		// four 8-byte time fields, followed by the attributes
		int timeDataLength = 4 * Long.BYTES;
		this.data.position(8);
		this.data.get(basic, 0, timeDataLength);
		this.data.position(56);
		// The attributes land at basic[32..35], the offset 32 that FileBasicInformation reads; the
		// last 4 bytes stay zero.
		this.data.get(basic, timeDataLength, Integer.BYTES);
		return ExtraData.of(basic);
	}
}
