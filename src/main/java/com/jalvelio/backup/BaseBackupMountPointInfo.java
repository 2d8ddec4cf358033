/*
 * Records whether a mount's base is a full copy and which entry ranges are missing.
 */
package com.jalvelio.backup;

import com.jalvelio.common.RangeList;

public class BaseBackupMountPointInfo {
	public static final BaseBackupMountPointInfo NONE = new BaseBackupMountPointInfo(false, new RangeList());
	/**
	 * FULL marks every int from MIN_VALUE to MAX_VALUE as missing, while NONE has an empty range
	 * list.
	 */
	public static final BaseBackupMountPointInfo FULL = new BaseBackupMountPointInfo(true, new RangeList().addRange(Integer.MIN_VALUE, Integer.MAX_VALUE));

	private final boolean fullCopy;
	private final RangeList missingEntries;

	public BaseBackupMountPointInfo(boolean fullCopy, RangeList missingEntries) {
		this.fullCopy = fullCopy;
		this.missingEntries = missingEntries;
	}

	public boolean isFullCopy() {
		return fullCopy;
	}

	public RangeList getMissingEntries() {
		return missingEntries;
	}
}
