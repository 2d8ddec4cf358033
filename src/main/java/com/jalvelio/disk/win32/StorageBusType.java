/*
 * Storage bus kinds, each carrying the numeric code that fromCode maps back to its constant.
 */
package com.jalvelio.disk.win32;

public enum StorageBusType {
    UNKNOWN(0),
    SCSI(1),
    ATAPI(2),
    ATA(3),
    TYPE1394(4),
    SSA(5),
    FIBRE(6),
    USB(7),
    RAID(8),
    ISCSI(9),
    SAS(10),
    SATA(11),
    SD(12),
    MMC(13),
    VIRTUAL(14),
    FILEBACKEDVIRTUAL(15),
    SPACES(16),
    NVME(17),
    SCM(18),
    UFS(19),
    MAX(20),
    MAXRESERVED(0x7F)
    ;

    private final int code;

    StorageBusType(int code) {
        this.code = code;
    }

    /**
     * Linear search over the constants. For example, code 7 gives USB and 0x7F gives MAXRESERVED;
     * any unlisted code throws IllegalStateException.
     */
    public static StorageBusType fromCode(int code) {
        for (StorageBusType s: StorageBusType.values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalStateException("unknown vss restore method type: " + code);
    }
}
