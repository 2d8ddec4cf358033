package com.jalvelio.vsstypes;

import java.util.Optional;
import java.util.UUID;

/**
 * A component that another component depends on (IVssWMDependency), possibly of another writer.
 */
public interface VssWriterMetadataDependency {

    /**
     * Each part may be absent. The writer is identified by class id, not instance.
     */
    Optional<String> getComponentName();

    Optional<String> getLogicalPath();

    /**
     * The class id of the writer that holds the component.
     */
    Optional<UUID> getWriterId();
}
