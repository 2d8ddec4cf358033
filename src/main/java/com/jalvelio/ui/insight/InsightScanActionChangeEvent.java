/*
 * Immutable message telling listeners how the Insight scan button should change: visibility is
 * always set, while the enabled flag and tooltip stay null when they are not being changed.
 */
package com.jalvelio.ui.insight;

import java.util.Optional;

public class InsightScanActionChangeEvent {
    private final boolean visible;
    private final Boolean enabled;
    private final String tooltip;

    InsightScanActionChangeEvent(boolean visible, Boolean enabled, String tooltip) {
        this.visible = visible;
        this.enabled = enabled;
        this.tooltip = tooltip;
    }

    public InsightScanActionChangeEvent(boolean visible) {
        this(visible, null, null);
    }

    /**
     * Events built here always keep the button visible; a null enabled flag or tooltip reads back
     * as an empty Optional.
     */
    public InsightScanActionChangeEvent(Boolean enabled, String tooltip) {
        this(true, enabled, tooltip);
    }

    public boolean isVisible() {
        return visible;
    }

    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    public Optional<String> getTooltip() {
        return Optional.ofNullable(tooltip);
    }
}
