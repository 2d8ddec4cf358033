package com.jalvelio.ui.progress;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProgressCirclePanel extends JPanel {

    private static final int HORIZONTAL_GAP = 20;

    private final Color color;

    public ProgressCirclePanel(Color color) {
        super(new MigLayout("wrap, fill", "[center]", "[center]"));
        this.color = color;
        // Not opaque, so super.paint does not fill the background over the semicircle.
        setOpaque(false);
    }

    @Override
    public Dimension getMinimumSize() {
        // min size of this component to render the arc in full size - it is basically an oval in
        // which we have max diameter of width or height given by super.getMinimumSize
        Dimension superMinSize = super.getMinimumSize();
        // Example: a minimum of 30x50 gives diam 50 and a result of 90x50.
        int diam = (int)Math.max(superMinSize.getWidth(), superMinSize.getHeight());
        // and here we add horizontal gap from both sides to get an oval instead of a perfect circle
        return new Dimension(diam + 2 * HORIZONTAL_GAP, diam);
    }

    @Override
    public void paint(Graphics g) {
        // Drawing uses a copy so the hints and colour don't leak into the children painted by
        // super.paint.
        Graphics2D g2D = (Graphics2D)g.create();
        Dimension size = getSize();

        // turn on AA
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setColor(color);

        // fill an arc (semicircle) with full circle's diameter which x offset moved
        g2D.fillArc(HORIZONTAL_GAP, 0, size.width - 1 - 2 * HORIZONTAL_GAP, size.height - 1, 0, 180);
        // draw the contour, again with offset in x
        g2D.drawOval(HORIZONTAL_GAP, 0, size.width - 1 - 2 * HORIZONTAL_GAP, size.height - 1);

        g2D.dispose();

        // Children are painted last so they appear on top of the semicircle.
        super.paint(g);
    }


}
