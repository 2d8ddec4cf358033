/*
 * Holds one dependency reference as three Optionals: component name, logical path and writer ID.
 * Each is empty when absent, and all are stored and returned as given, without checks.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vsstypes.VssWriterMetadataDependency;

import java.util.Optional;
import java.util.UUID;

public class BasicVssWriterMetadataDependency implements VssWriterMetadataDependency {

    private final Optional<String> componentName;
    private final Optional<String> logicalPath;
    /**
     * Held as a plain UUID, not as the VssWriterId type that VssWriterComponentId uses.
     */
    private final Optional<UUID> writerId;

    public BasicVssWriterMetadataDependency(
            Optional<String> componentName,
            Optional<String> logicalPath,
            Optional<UUID> writerId) {
        this.componentName = componentName;
        this.logicalPath = logicalPath;
        this.writerId = writerId;
    }

    public Optional<String> getComponentName() {
        return this.componentName;
    }

    public Optional<String> getLogicalPath() {
        return this.logicalPath;
    }

    public Optional<UUID> getWriterId() {
        return this.writerId;
    }
}
