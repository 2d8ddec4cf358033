package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.scan.FileId;
import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper around a FILE_ID_FULL_DIR_INFORMATION structure.
 */
class FileIdFullDirInfoData implements DirectoryInfo {
	private final char[] chars = new char[260];
	private final ByteBuffer data;

	FileIdFullDirInfoData(byte[] data) {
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
		final int fileNameLength = this.data.getInt() / 2;
		this.data.position(80);
		int length;
		for (length = 0; length < fileNameLength; length++) {
			final char c = this.data.getChar();
			if (c == '\u0000') {
				break;
			}
			this.chars[length] = c;
		}
		return new String(this.chars, 0, length);
	}

	@Override
	public FileId getFileId() {
		this.data.position(72);
		return new Win32FileId(this.data.getLong());
	}

	@Override
	public ExtraData getBasicInfo() {
		byte[] basic = new byte[FileBasicInformation.SIZE_IN_BYTES];
		// four 8-byte time fields, followed by the attributes
		int timeDataLength = 4 * Long.BYTES;
		this.data.position(8);
		this.data.get(basic, 0, timeDataLength);
		this.data.position(56);
		this.data.get(basic, timeDataLength, Integer.BYTES);
		return ExtraData.of(basic);
	}
}
