/*
 * Finds screen bounds for a given point, or for the first screen when no point is given. When no
 * screen configuration is found, it falls back to a fixed-size rectangle at the origin.
 */
package com.jalvelio.ui.model;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UiGraphics {

	private static final Logger LOGGER = LoggerFactory.getLogger(UiGraphics.class);

	public UiGraphics() {

	}

	public Rectangle getGraphicsDeviceBounds(Point point) {
		// A null point is answered with the first screen's bounds.
		if (null == point) {
			return getGraphicsDeviceBounds();
		}

		GraphicsConfiguration gc = getGraphicsConfiguration(point);

		if (null != gc) {
			return gc.getBounds();
		}

		// Reached when no configuration is found. The rectangle is at least 640 by 480 and
		// stretches to reach the point, so point (1000, 300) gives 1000 by 480.
		return new Rectangle(Math.max(640, point.x), Math.max(480, point.y));

	}

	private Rectangle getGraphicsDeviceBounds() {
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if (null != gc) {
			return gc.getBounds();
		}
		return new Rectangle(640, 480);
	}

	private GraphicsConfiguration getGraphicsConfiguration(Point point) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		if (null == gs || gs.length == 0) {
			return null;
		}
		for (GraphicsDevice gd : gs) {
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			// The first device whose bounds contain the point wins. If none does, the first device
			// is used, so null comes back only when no device exists.
			if (gc.getBounds().contains(point)) {
				return gc;
			}
		}
		return gs[0].getDefaultConfiguration();
	}

	private GraphicsConfiguration getGraphicsConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		if (null == gs || gs.length == 0) {
			LOGGER.error("no graphics device found");
			return null;
		}
		return gs[0].getDefaultConfiguration();
	}
}
