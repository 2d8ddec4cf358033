package com.jalvelio.vss.scan;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vsstypes.VssWriterId;

import java.util.Optional;

/**
 * Metadata reference for a writer component.
 */
public class VssWriterComponentInfo {
    /**
     * Immutable pairing of a writer id with one of its components.
     */
    private final VssWriterId writerId;
    private final VssWriterComponent component;

    /**
     * Constructor.
     *
     * @param writerId the ID of the writer.
     * @param component the {@link VssWriterComponent} in question.
     */
    public VssWriterComponentInfo(VssWriterId writerId, VssWriterComponent component) {
        this.writerId = writerId;
        this.component = component;
    }

    /**
     * Get the ID of the writer.
     *
     * @return the ID of the writer.
     */
    public VssWriterId getWriterId() {
        return writerId;
    }

    /**
     * Get the {@link VssWriterComponent}.
     *
     * @return the {@link VssWriterComponent}.
     */
    public VssWriterComponent getComponent() {
        return component;
    }

    /**
     * Tries to get the component logical path. Logical paths are a way of organising
     * component data into a hierarchy.
     *
     * @return The logical path associated with this component or an
     * empty Optional object if none is defined.
     */
    public Optional<String> getLogicalPath() {
        // Empty when the component has no logical path.
        return component.getLogicalPath();
    }

    /**
     * Tries to get the component name.
     *
     * @return The user readable name of the component.
     */
    public String getComponentName() {
        // Calls get on the Optional without a check, so this throws if the component has no name.
        return component.getComponentName().get();
    }
}
