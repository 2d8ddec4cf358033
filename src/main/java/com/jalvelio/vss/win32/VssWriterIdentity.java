package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssUsageType;

import java.util.UUID;

/**
 * Container class for writer metadata.
 */
class VssWriterIdentity {
    /**
     * Instance and class IDs are separate: several instances may share one class ID, so the
     * instance ID is what tells two writers apart.
     */
    private final UUID instanceId;
    private final UUID classId;
    private final String name;
    private final VssUsageType usage;
    private final VssSourceType source;

    /**
     * Constructs a new {@link VssWriterIdentity} object.
     * @param instanceId the instance ID assigned to the writer
     * @param classId the class ID assigned to the writer (shared by multiple instance IDs)
     * @param name the name of the writer
     * @param usage the {@link VssUsageType} of the writer
     * @param source the {@link VssSourceType} of the writer
     */
    public VssWriterIdentity(UUID instanceId,
                             UUID classId,
                             String name,
                             VssUsageType usage,
                             VssSourceType source) {
        // No null checks are made here, unlike the status class, so any field may come back as
        // null.
        this.instanceId = instanceId;
        this.classId = classId;
        this.name = name;
        this.usage = usage;
        this.source = source;
    }

    /**
     * Gets the instance ID of the writer.
     * @return the instance ID
     */
    public UUID getInstanceId() {
        return instanceId;
    }

    /**
     * Gets the class ID of the writer.
     * @return the class ID
     */
    public UUID getClassId() {
        return classId;
    }

    /**
     * Gets the name of the writer.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the usage type of the writer.
     * @return the usage type
     */
    public VssUsageType getUsage() {
        return usage;
    }

    /**
     * Gets the source type of the writer.
     * @return the source type
     */
    public VssSourceType getSource() {
        return source;
    }
}
