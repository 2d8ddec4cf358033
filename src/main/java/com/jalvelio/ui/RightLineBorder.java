/*
 * Border that paints one vertical line in a given colour along the right edge and reserves 1 px of
 * right inset for it.
 */
package com.jalvelio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/* A border drawing a single vertical line on the right edge. */
public class RightLineBorder extends AbstractBorder {
	private final Color lineColor;

	public RightLineBorder(final Color lineColor) {
		this.lineColor = lineColor;
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
		// Any Graphics that is not a Graphics2D draws nothing.
		if (g instanceof Graphics2D) {
			final Graphics2D g2d = (Graphics2D) g;
			final  Color oldColor = g2d.getColor();

			g2d.setColor(lineColor);
			// x + width - 1 is the last pixel column inside the border area.
			g2d.drawLine((x + width) - 1, y, (x + width) - 1, height);

			// Restores the caller's colour so later painting with this Graphics is unaffected.
			g2d.setColor(oldColor);
		}
	}

	@Override
	public Insets getBorderInsets(final Component c, final Insets insets) {
		// Fills and returns the supplied Insets instead of allocating a new one.
		insets.set(0, 0, 0, 1);
		return insets;
	}
}
