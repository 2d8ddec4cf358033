/*
 * Shows an image pinned to the bottom-left of the panel. The colour of the image's top-left pixel
 * is read once in the constructor and used as the opaque background, and paintComponent fills the
 * band above the image with it. If that pixel cannot be read, the panel stays transparent.
 */
package com.jalvelio.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePanel extends JPanel {
	private final Logger LOGGER = LoggerFactory.getLogger(ImagePanel.class);
	private final int imageHeight;
	private final int imageWidth;
	private final Image image;

	public ImagePanel(final ImageIcon imageIcon) {
		this.image = imageIcon.getImage();
		this.imageHeight = imageIcon.getIconHeight();
		this.imageWidth = imageIcon.getIconWidth();

		final Optional<Color> color = tryToGrabTopLeftPixel();
		if (color.isPresent()) {
			// Using the color of the top-left pixel to be able to fill with the same color the space which won't be printed over by image
			setOpaque(true);
			setBackground(color.get());
		} else {
			setOpaque(false);
		}
	}

	private Optional<Color> tryToGrabTopLeftPixel() {
		final int[] pixels = new int[1];
		// Grabs just the 1x1 region at (0,0) into the one-element array, with a scan size of 1.
		final PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, pixels, 0, 1);
		try {
			pg.grabPixels();
			if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
				LOGGER.error("Image loading was aborted");
			}
			// Color(int) takes the packed RGB and ignores the alpha byte, so the fill is always
			// fully opaque.
			return Optional.of(new Color(pixels[0]));
		} catch (final InterruptedException ie) {
			LOGGER.error("Could not grab image pixels, because loading was interrupted", ie);
			return Optional.empty();
		}
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		g.setColor(getBackground());

		// For a 300 px tall panel and a 200 px image, h is 100. The top 100 px are filled and the
		// image is drawn from y=100. When the panel is shorter than the image, h becomes 0 and the
		// image overflows the bottom.
		int h = getHeight() - imageHeight;
		if (h < 0) {
			h = 0;
		}

		g.fillRect(0, 0, imageWidth, h);
		g.drawImage(image, 0, h, imageWidth, imageHeight, this);
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension dim = super.getPreferredSize();
		// Only the width is forced to the image's width; the height is left to the superclass and
		// layout.
		dim.width = imageWidth;
		return dim;
	}
}
