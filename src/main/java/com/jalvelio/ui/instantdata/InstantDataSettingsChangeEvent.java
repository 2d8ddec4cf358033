/*
 * Immutable bus event saying whether instant data is usable; disabled events carry a reason
 * tooltip, while the enabled event carries none.
 */
package com.jalvelio.ui.instantdata;

import java.util.Optional;

public class InstantDataSettingsChangeEvent {
    private final boolean enable;
    private final String tooltip;

    InstantDataSettingsChangeEvent(boolean enable, String tooltip) {
        this.enable = enable;
        this.tooltip = tooltip;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Empty when the event was built with a null tooltip, as the enabled case is.
     */
    public Optional<String> getTooltip() {
        return Optional.ofNullable(tooltip);
    }
}
