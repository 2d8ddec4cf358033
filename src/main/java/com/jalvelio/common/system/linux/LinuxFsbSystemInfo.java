/*
 * Exposes the OS variant and version string of a Linux system.
 */
package com.jalvelio.common.system.linux;

import com.jalvelio.common.system.OsVariant;

public interface LinuxFsbSystemInfo {

	OsVariant getOsVariant();

	String getVersion();
	
}
