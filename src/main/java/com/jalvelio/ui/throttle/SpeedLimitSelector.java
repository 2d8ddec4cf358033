package com.jalvelio.ui.throttle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

/**
 * Makes a speed limit's colour swatch a button: clicking it selects that limit for painting, as
 * long as the swatch is enabled.
 */
class SpeedLimitSelector extends MouseAdapter
{
    private final int limit;
    private final UiThrottlePage page;
    private final BooleanSupplier enabled;

    SpeedLimitSelector(int limit, UiThrottlePage page, BooleanSupplier enabled)
    {
        this.limit = limit;
        this.page = page;
        this.enabled = enabled;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Enabled is checked at click time, so the swatch follows later state changes without
        // re-registering the listener.
        if (enabled.getAsBoolean())
        {
            page.setSelectedLimit(limit);
        }
    }
}
