package com.jalvelio.shared.lvm;

/**
 * Profiled settings used with LVM.
 */
public class LvmProfiledSetting {

	/**
	 * Keys for the LVM snapshot profiled settings.
	 */
	public static final String ENABLE = "lvm.snapshot.enabled";

	public static final String GLOBAL_SIZE = "lvm.global.snapshot.size";

}
