package com.jalvelio.vss.win32;

/**
 * Bit flags describing what a writer supports. A value from native code may have several bits set;
 * test each flag with in() and build masks with combine().
 */
enum VssBackupSchema {
	/**
	 * Code 0 means in(x) is always true for this constant, because x & 0 == 0.
	 */
	VSS_BS_UNDEFINED(0), // Undefined value used for error checking. 
	VSS_BS_DIFFERENTIAL(0x00000001), // Backup of the application, component, or file indicates that it will be a differential backup that supports online restore. This flag applies to all backup types. 
	VSS_BS_INCREMENTAL(0x00000002), // Backup of the application, component, or file indicates that it will be an incremental backup that supports online restore. This flag applies to all backup types. 
	VSS_BS_EXCLUSIVE_INCREMENTAL_DIFFERENTIAL(0x00000004), // Backup of the application, component, or file indicates that it will be an incremental or differential backup that does not support online restore. 
	VSS_BS_LOG(0x00000008), // Backup of the application, component, or file indicates that it will be a log backup. 
	VSS_BS_COPY(0x00000010), // Backup of the application, component, or file indicates that it will be a copy backup. 
	VSS_BS_TIMESTAMPED(0x00000020), // Backup attributes of the application, component, or file indicate it is expected to generate backup metadata containing a time stamp. 
	VSS_BS_LAST_MODIFY(0x00000040), // Backup attributes of the application, component, or file indicate that time stamps may be stored as a list in the backup metadata. 
	VSS_BS_LSN(0x00000080), // Backup attributes of the application, component, or file indicate that they may generate backup metadata containing the log sequence number (LSN) of the backup. 
	VSS_BS_WRITER_SUPPORTS_NEW_TARGET(0x00000100), // Backup attributes of the application, component, or file indicate that they may be restored to a different location or under a different name than they were backed up from. 
	VSS_BS_WRITER_SUPPORTS_RESTORE_WITH_MOVE(0x00000200), // Backup attributes of the application, component, or file indicate that they may be restored with a move. 
	VSS_BS_INDEPENDENT_SYSTEM_STATE(0x00000400), // Backup attributes of the application, component, or file indicate that they are not dependent on anything outside the boot or system volume. 
	VSS_BS_ROLLFORWARD_RESTORE(0x00001000), // Backup attributes of the application, component, or file indicate that they may support roll forward recovery and have written such log files to the backup document. 
	VSS_BS_RESTORE_RENAME(0x00002000), // Backup attributes of the application, component, or file indicate that they may support operations involving file rename during restore. These may be restored to a different location or under a different name than they were backed up from. 
	VSS_BS_AUTHORITATIVE_RESTORE(0x00004000), // Backup attributes of the application, component, or file indicate that they can be authoritatively restored individually without affecting the overall application state. 
	VSS_BS_WRITER_SUPPORTS_PARALLEL_RESTORES(0x00008000);  // The writer supports running multiple restores in parallel.
	
	private final int code;
	
	VssBackupSchema(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * True only when every bit of this flag is set in backupSchema. For example,
	 * VSS_BS_LOG.in(0x18) is true because 0x18 & 0x08 == 0x08.
	 */
	public boolean in(int backupSchema) {
		return ((backupSchema & code) == code);
	}
	
	/**
	 * ORs the codes together. For example, DIFFERENTIAL and LOG give 0x09. With no arguments the
	 * result is 0, and passing the same flag twice has no extra effect.
	 */
	public static int combine(VssBackupSchema... attributes) {
		int combined = 0;
		for (VssBackupSchema attribute : attributes) {
			combined |= attribute.code;
		}
		return combined;
	}

}
