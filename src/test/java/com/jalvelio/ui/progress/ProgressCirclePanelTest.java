package com.jalvelio.ui.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Paints the panel into an image, without a display.
 */
class ProgressCirclePanelTest {

    @Test
    void semicircleShowsAfterPainting() {
        ProgressCirclePanel panel = new ProgressCirclePanel(Color.RED);
        panel.setSize(100, 40);
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        panel.paint(g);
        g.dispose();
        // The middle of the upper half lies inside the filled semicircle.
        assertEquals(Color.RED.getRGB(), image.getRGB(50, 10));
    }
}
