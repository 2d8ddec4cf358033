package com.jalvelio.vsstypes;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A component of a writer's metadata (IVssWMComponent). Files, database files, database log files
 * and dependencies are each read by index, from 0 to their count - 1.
 */
public interface VssWriterMetadataComponent {

    VssComponentType getType();

    String getName();

    Optional<String> getLogicalPath();

    Optional<String> getCaption();

    /**
     * The two selectable flags are separate: a component can be selectable for backup but not for
     * restore.
     */
    boolean isSelectableForBackup();

    boolean isSelectableForRestore();

    int getFileCount();

    /**
     * The index runs from 0 to getFileCount() - 1. Database files and log files use their own
     * counts and indices.
     */
    VssWriterMetadataFileDescriptor getFile(int index);

    /**
     * The plain files only, without database and log files.
     */
    Stream<VssWriterMetadataFileDescriptor> getFiles();

    int getDatabaseFileCount();

    VssWriterMetadataFileDescriptor getDatabaseFile(int index);

    int getDatabaseLogFileCount();

    VssWriterMetadataFileDescriptor getDatabaseLogFile(int index);

    int getDependencyCount();

    VssWriterMetadataDependency getDependency(int index);
}
