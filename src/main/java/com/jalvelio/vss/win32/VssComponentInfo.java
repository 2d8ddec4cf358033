/*
 * Holds the description of one component as plain values read beforehand, plus the native handle
 * they came from; it makes no native calls, and every accessor returns a stored field.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssComponentType;

import java.util.Optional;

class VssComponentInfo {

	/**
	 * Not final, unlike the other fields, but never reassigned in this class; getHandle is
	 * package-private, so only this package sees the pointer.
	 */
	private long handle;
	
	private final VssComponentType type;
	/**
	 * Values that may be absent are Optional, while componentName is stored as given with no null
	 * check.
	 */
	private final Optional<String> logicalPath;
	private final String componentName;
	private final Optional<String> caption;
	private final Optional<byte[]> icon;
	private final boolean restoreMetadata;
	private final boolean notifyOnBackupComplete;
	private final boolean selectable;
	private final boolean selectableForRestore;
	/**
	 * Raw flag bits kept as one int, with no decoding here.
	 */
	private final int componentFlags;
	private final int fileCount;
	private final int databaseFileCount;
	private final int databaseLogFileCount;
	private final int dependencyCount;
	
	VssComponentInfo(long handle,
					 VssComponentType type,
					 Optional<String> logicalPath,
					 String componentName,
					 Optional<String> caption,
					 Optional<byte[]> icon,
					 boolean restoreMetadata,
					 boolean notifyOnBackupComplete,
					 boolean selectable,
					 boolean selectableForRestore,
					 int componentFlags,
					 int fileCount,
					 int databaseFileCount,
					 int databaseLogFileCount,
					 int dependencyCount) {
		this.handle = handle;
		this.type = type;
		this.logicalPath = logicalPath;
		this.componentName = componentName;
		this.caption = caption;
		this.icon = icon;
		this.restoreMetadata = restoreMetadata;
		this.notifyOnBackupComplete = notifyOnBackupComplete;
		this.selectable = selectable;
		this.selectableForRestore = selectableForRestore;
		this.componentFlags = componentFlags;
		this.fileCount = fileCount;
		this.databaseFileCount = databaseFileCount;
		this.databaseLogFileCount = databaseLogFileCount;
		this.dependencyCount = dependencyCount;
	}

	long getHandle() {
		return handle;
	}

	public VssComponentType getType() {
		return type;
	}

	public Optional<String> getLogicalPath() {
		return logicalPath;
	}

	public String getComponentName() {
		return componentName;
	}

	public Optional<String> getCaption() {
		return caption;
	}

	/**
	 * Returns the stored Optional, so the icon array is shared with whoever built this object and
	 * with every other caller.
	 */
	public Optional<byte[]> getIcon() {
		return icon;
	}

	public boolean isRestoreMetadata() {
		return restoreMetadata;
	}

	public boolean isNotifyOnBackupComplete() {
		return notifyOnBackupComplete;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelectableForRestore() {
		return selectableForRestore;
	}

	public int getComponentFlags() {
		return componentFlags;
	}

	public int getFileCount() {
		return fileCount;
	}

	public int getDatabaseFileCount() {
		return databaseFileCount;
	}

	public int getDatabaseLogFileCount() {
		return databaseLogFileCount;
	}

	public int getDependencyCount() {
		return dependencyCount;
	}
	
}
