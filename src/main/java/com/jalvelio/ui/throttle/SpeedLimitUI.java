/*
 * Wraps one speed-limit row of the options UI: a colour swatch used to pick the limit, and a
 * spinner that shows it in kilobytes per second. The setLimit method switches both controls
 * between an editable state and a read-only profiled state.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.components.CustomJSpinner;

import java.awt.Cursor;

import javax.swing.JPanel;
import javax.swing.JSpinner;

class SpeedLimitUI
{
    private final StringResource strRes;
    private final int            id;
    private final JPanel         color;
    private final CustomJSpinner<Number> limit;

    SpeedLimitUI(StringResource strRes, int id, JPanel color, CustomJSpinner<Number> limit)
    {
        this.strRes = strRes;
        this.id = id;
        this.color = color;
        this.limit = limit;
    }

    public JPanel getColor()
    {
        return color;
    }

    public CustomJSpinner<Number> getLimit()
    {
        return limit;
    }

    /**
     * When a profile is active, both controls are disabled and show the profiled tooltip. Only
     * limit 0 shows the profiled value; the other limits show 0. When no profile is active, the
     * controls are enabled and show this limit's own value.
     */
    void setLimit(long limitInBytes, boolean on, long profiledLimitInBytes)
    {
        JSpinner limitComponent = limit.getComponent();
        if (on)
        {
            // The swatch's default cursor signals it can no longer be clicked; the hand cursor
            // below restores that cue.
            color.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            color.setEnabled(false);
            color.setToolTipText(strRes.getString("ui.option.profiled"));

            limitComponent.setEnabled(false);
            limitComponent.setValue(id == 0 ? bytesToKiloBytes(profiledLimitInBytes) : 0);
            limitComponent.setToolTipText(strRes.getString("ui.option.profiled"));
        }
        else
        {
            color.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            color.setEnabled(true);
            color.setToolTipText(strRes.getString("ui.throttlemap.click.to.select.speedlimit"));

            limitComponent.setEnabled(true);
            limitComponent.setValue(bytesToKiloBytes(limitInBytes));
            limitComponent.setToolTipText(null);
        }
    }

    /**
     * Uses integer division, so 1536 bytes shows as 1 KB and anything under 1024 bytes shows as 0.
     */
    private int bytesToKiloBytes(long bytes)
    {
        return (int) (bytes / 1024);
    }
}
