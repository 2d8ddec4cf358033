/*
 * Holds the general facts about one VSS writer component as values set once in the constructor and
 * returned unchanged by the VssWriterComponent getters. Nothing is validated: a null Optional is
 * stored and later returned as null, and the three counts accept any int, negative included,
 * because nothing clamps them.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vsstypes.VssComponentType;

import java.util.Optional;

public class BasicVssWriterComponent implements VssWriterComponent {

    private final VssComponentType componentType;
    private final Optional<String> componentName;
    private final Optional<String> logicalPath;
    /**
     * Empty means the property is not valid on this client; Optional.of(false) is a real failed
     * result, so callers must not treat empty as false.
     */
    private final Optional<Boolean> backupSucceeded;
    /**
     * Taken as given, with no check against any file list, so it can disagree with other data
     * about the same component.
     */
    private final int partialFileCount;
    private final int alternateLocationMappingCount;
    private final int directedTargetCount;

    /**
     * The last three parameters are adjacent ints, so passing them in the wrong order still
     * compiles and silently swaps the counts.
     */
    public BasicVssWriterComponent(
            VssComponentType componentType,
            Optional<String> componentName,
            Optional<String> logicalPath,
            Optional<Boolean> backupSucceeded,
            int partialFileCount,
            int alternateLocationMappingCount,
            int directedTargetCount) {
        this.componentType = componentType;
        this.componentName = componentName;
        this.logicalPath = logicalPath;
        this.backupSucceeded = backupSucceeded;
        this.partialFileCount = partialFileCount;
        this.alternateLocationMappingCount = alternateLocationMappingCount;
        this.directedTargetCount = directedTargetCount;
    }

    @Override
    public VssComponentType getComponentType() {
        return this.componentType;
    }

    @Override
    public Optional<String> getComponentName() {
        return this.componentName;
    }

    @Override
    public Optional<String> getLogicalPath() {
        return this.logicalPath;
    }

    @Override
    public Optional<Boolean> getBackupSucceeded() {
        return this.backupSucceeded;
    }

    @Override
    public int getPartialFileCount() {
        return this.partialFileCount;
    }

    @Override
    public int getAlternateLocationMappingCount() {
        return this.alternateLocationMappingCount;
    }

    @Override
    public int getDirectedTargetCount() {
        return this.directedTargetCount;
    }
}
