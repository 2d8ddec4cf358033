package com.jalvelio.vsstypes;

import java.util.Optional;
import java.util.UUID;

/**
 * The metadata a writer instance reports (IVssExamineWriterMetadata). Components and exclude files
 * are read by index, from 0 to their count - 1.
 */
public interface VssWriterMetadata {

    String getName();

    UUID getClassId();

    UUID getInstanceId();

    VssUsageType getUsageType();

    /**
     * This is the writer's VSS_BACKUP_SCHEMA flag bits.
     */
    int getBackupSchema();

    int getComponentCount();

    VssWriterMetadataComponent getComponent(int index);

    int getExcludeFileCount();

    VssWriterMetadataFileDescriptor getExcludeFile(int index);

    /**
     * Empty when the writer declares no restore method.
     */
    Optional<VssWriterMetadataRestoreMethod> getRestoreMethod();

    /**
     * There is no count method for mappings here. The only count this model carries is
     * getAlternateMappingCount of the restore method.
     */
    VssWriterMetadataFileDescriptor getAlternateLocationMapping(int index);

    /**
     * The metadata as the XML document VSS produces, which can be stored and read back.
     */
    String saveAsXML();
}
