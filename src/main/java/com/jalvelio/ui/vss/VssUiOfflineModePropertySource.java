package com.jalvelio.ui.vss;

import java.util.Optional;

/**
 * A tree entry that carries the offline retention mode of its feature; empty where the mode does
 * not apply (restore trees).
 */
public interface VssUiOfflineModePropertySource {
    /**
     * Empty means the entry gets no offline retention submenu.
     */
    Optional<VssUiOfflineModeProperty.ToSettable> getOfflineModeProperty();
}
