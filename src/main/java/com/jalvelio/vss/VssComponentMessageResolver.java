/*
 * Looks up an optional message for each writer component. empty() yields no message for any
 * component.
 */
package com.jalvelio.vss;

import java.util.Optional;

public interface VssComponentMessageResolver {
    Optional<String> resolve(VssWriterComponentId componentId);

    static VssComponentMessageResolver empty() {
        return componentId -> Optional.empty();
    }
}
