/*
 * Maps a system state writer or component to an optional result.
 */
package com.jalvelio.service.systemstate;

import java.util.Optional;

public interface SystemStateEntityTransform {
    Optional<Writer> apply(Writer writer);
    Optional<Component> apply(Component component);
}
