package com.jalvelio.vsstypes;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Identifies one writer instance: the writer class id together with the instance id, since
 * several instances may share one class id.
 */
public final class VssWriterId {

    private final UUID classId;
    private final UUID instanceId;

    public VssWriterId(UUID classId, UUID instanceId) {
        // Both ids are non-null, which lets equals and hashCode use them without null checks.
        this.classId = Preconditions.checkNotNull(classId, "classId");
        this.instanceId = Preconditions.checkNotNull(instanceId, "instanceId");
    }

    /**
     * The id of the writer instance that the metadata describes.
     */
    public VssWriterId(VssWriterMetadata metadata) {
        // The metadata is checked before its ids are read, so a null fails with the name
        // "metadata".
        this(Preconditions.checkNotNull(metadata, "metadata").getClassId(), metadata.getInstanceId());
    }

    public UUID getClassId() {
        return classId;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so this getClass test acts as an instanceof test.
        if (o == null || getClass() != o.getClass()) return false;

        VssWriterId that = (VssWriterId) o;

        return classId.equals(that.classId) && instanceId.equals(that.instanceId);
    }

    @Override
    public int hashCode() {
        // The hash mixes both ids, so instances that share one class id still spread out.
        return 31 * classId.hashCode() + instanceId.hashCode();
    }

    @Override
    public String toString() {
        return classId + ":" + instanceId;
    }
}
