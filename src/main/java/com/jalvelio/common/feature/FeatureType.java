/*
 * Maps each feature to a numeric id and a display name. Features are looked up by either one
 * through a linear scan of values() that throws IllegalArgumentException when nothing matches.
 */
package com.jalvelio.common.feature;

public enum FeatureType {
    WINDOWS_IMAGE_BACKUP(71, "WINDOWS_IMAGE_BACKUP"),
    SQL(72, "MICROSOFT_SQL_VSS"),
    HYPERV(73, "MICROSOFT_HYPERV_VSS"),
    EXCHANGE(74, "MICROSOFT_EXCHANGE_VSS"),
    INSTANT_DATA(75, "INSTANT_DATA"),
    SCRIPT(76, "SCRIPT"),
    CAPITA(77, "CAPITA"),
    /** FULL_SYSTEM_RECOVERY */
    FSR(79, "FULL_SYSTEM_RECOVERY"),
    LOCAL_COPY(80, "LOCAL_COPY"),
    ARCHIVE(82, "ARCHIVING"),
    REMOTE_TUNNEL(83, "REMOTE_TUNNEL"),
    STAGE(84, "TRANSFER DE-DUPLICATION"),
    STREAM(85, "STREAM"),
    SNAPSHOT(86, "SNAPSHOT"),
    SYSTEM_STATE(87, "SYSTEM_STATE"),
    ORACLE_RMAN(88, "ORACLE_RMAN"),
    NETWORK_SHARES(89, "NETWORK_SHARES"),
    INSIGHT(93, "INSIGHT"),
    LVM_SNAPSHOTS(95, "LVM_SNAPSHOTS"),
    CBT_VSS(96, "CBTVSS"),
    LOCAL_FILES(97, "LOCAL_FILES"),
    GENERIC_VSS(98, "GENERIC_VSS"),
    MOBILE_ACCESS(99, "MOBILE_ACCESS"),
    VOLUME_SNAPSHOT(102, "VOLUME_SNAPSHOT"),
    INTERNAL_FEATURE(-1, "INTERNAL_FEATURE");

    private final int id;
    /**
     * This field differs from Enum.name(): STAGE.name() is STAGE, but getName() returns TRANSFER
     * DE-DUPLICATION, and fromName matches only these strings.
     */
    private final String name;

    FeatureType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * A null name matches nothing, since equals(null) is false, and so throws
     * IllegalArgumentException.
     */
    public static FeatureType fromName(String name) {
        for (FeatureType feature: FeatureType.values()) {
            if (feature.name.equals(name)) {
                return feature;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Ids skip some numbers, so fromId(78) throws while fromId(-1) returns INTERNAL_FEATURE; every
     * id listed is distinct, so the first match is the only one.
     */
    public static FeatureType fromId(int id) {
        for (FeatureType feature : FeatureType.values()) {
            if (feature.id == id) {
                return feature;
            }
        }
        throw new IllegalArgumentException("Invalid feature id supplied");
    }
}
