package com.jalvelio.service.system;

/**
 * Drive types as the DriveType property of the Win32_Volume WMI class numbers them. The system info
 * files hold the number; the constant name is what the reports show.
 */
public enum DriveType
{
	/**
	 * Lookups compare getDriveType, not the ordinal, so the declaration order can change without
	 * effect.
	 */
	UNKNOWN(0),
	NO_ROOT_DIRECTORY(1),
	REMOVABLE(2),
	FIXED(3),
	NETWORK(4),
	COMPACT_DISC(5),
	RAM_DISK(6);

	private final int driveType;

	DriveType(final int driveType)
	{
		this.driveType = driveType;
	}

	/**
	 * The Win32_Volume code of this type, for example 3 for FIXED.
	 */
	public int getDriveType()
	{
		return driveType;
	}
}
