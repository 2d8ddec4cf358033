package com.jalvelio.ui.options;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

/**
 * Etched line along the top edge only, separating a button row from the content above it.
 */
class TopEtchedBorder extends EtchedBorder {

    TopEtchedBorder() {
        super(EtchedBorder.LOWERED);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Draw in border-relative coordinates; the matching translate back leaves the shared
        // Graphics as it was.
        g.translate(x, y);
        g.setColor(getShadowColor(c));
        g.drawLine(0, 0, width - 1, 0);
        g.setColor(getHighlightColor(c));
        g.drawLine(0, 1, width - 1, 1);
        g.translate(-x, -y);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Two top pixels, matching the two painted lines; the other sides take no space.
        insets.set(2, 0, 0, 0);
        return insets;
    }
}
