/*
 * Bit flags, each with its integer code. The two ALL entries are the OR of the four
 * backup-required flags and of the four snapshot-required flags.
 */
package com.jalvelio.vss;

public enum VssFileSpecBackupType {
    VSS_FSBT_FULL_BACKUP_REQUIRED(0x00000001),
    VSS_FSBT_DIFFERENTIAL_BACKUP_REQUIRED(0x00000002),
    VSS_FSBT_INCREMENTAL_BACKUP_REQUIRED(0x00000004),
    VSS_FSBT_LOG_BACKUP_REQUIRED(0x00000008),
    VSS_FSBT_FULL_SNAPSHOT_REQUIRED(0x00000100),
    VSS_FSBT_DIFFERENTIAL_SNAPSHOT_REQUIRED(0x00000200),
    VSS_FSBT_INCREMENTAL_SNAPSHOT_REQUIRED(0x00000400),
    VSS_FSBT_LOG_SNAPSHOT_REQUIRED(0x00000800),
    VSS_FSBT_CREATED_DURING_BACKUP(0x00010000),
    /**
     * Combined code: 0x1 | 0x2 | 0x4 | 0x8 = 0xF.
     */
    VSS_FSBT_ALL_BACKUP_REQUIRED(VSS_FSBT_FULL_BACKUP_REQUIRED.code | VSS_FSBT_DIFFERENTIAL_BACKUP_REQUIRED.code | VSS_FSBT_INCREMENTAL_BACKUP_REQUIRED.code | VSS_FSBT_LOG_BACKUP_REQUIRED.code),
    /**
     * Combined code: 0x100 | 0x200 | 0x400 | 0x800 = 0xF00.
     */
    VSS_FSBT_ALL_SNAPSHOT_REQUIRED(VSS_FSBT_FULL_SNAPSHOT_REQUIRED.code | VSS_FSBT_DIFFERENTIAL_SNAPSHOT_REQUIRED.code | VSS_FSBT_INCREMENTAL_SNAPSHOT_REQUIRED.code | VSS_FSBT_LOG_SNAPSHOT_REQUIRED.code);

    private final int code;

    private VssFileSpecBackupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean containedIn(int mask) {
        // True only when every bit of this code is set in mask. With mask 0x3,
        // FULL_BACKUP_REQUIRED (0x1) passes, but ALL_BACKUP_REQUIRED (0xF) fails because bits 0x4
        // and 0x8 are missing.
        return (this.code & mask) == this.code;
    }
}
