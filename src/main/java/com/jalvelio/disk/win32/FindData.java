package com.jalvelio.disk.win32;

/**
 * WIN32_FIND_DATAW structure
 */
class FindData extends FileAttributeData {

	/**
	 * The fixed size of the record that this class is built from.
	 */
	static final int SIZEOF_WIN32_FIND_DATA = 592;

	private final char[] chars = new char[Win32Constants.MAX_PATH];

	FindData(byte[] data) {
		super(data);
	}

	/**
	 * Gets the name of the file.
	 *
	 * @return name of the file
	 */
	String getFileName() {
		// The name starts at byte 44 as UTF-16 code units and holds at most 260 of them; it stops
		// at the first NUL, or after 260 units if none is found.
		data.position(44);
		int length = 0;
		for (; length < Win32Constants.MAX_PATH; ++length) {
			char c = data.getChar();
			if (c == 0) {
				break;
			}
			// The shared scratch array makes this method unsafe to call concurrently on one
			// instance.
			chars[length] = c;
		}
		return new String(chars, 0, length);
	}

	/**
	 * If the FILE_ATTRIBUTE_REPARSE_POINT attribute is set, dwReserved0 specifies the reparse point tag.
	 */
	int getReserved0() {
		// Only meaningful when the reparse-point attribute is set.
		data.position(36);
		return data.getInt();
	}

	/**
	 * Reserved for future use.
	 */
	int getReserved1() {
		data.position(40);
		return data.getInt();
	}
}
