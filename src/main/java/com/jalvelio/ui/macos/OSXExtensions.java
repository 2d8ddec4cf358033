/*
 * Sets up macOS desktop integration in a fixed order. initPlatform first sets Apple-specific
 * system properties, using the brand name as the application and About-menu name and turning text
 * antialiasing on. It then installs the PNG application icon through the AWT Taskbar.
 */
package com.jalvelio.ui.macos;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;

import java.awt.Image;
import java.awt.Taskbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSXExtensions {

	private static final Logger LOGGER = LoggerFactory.getLogger(OSXExtensions.class);

	public static void initPlatform(UiImages images, UiBrand brand) {
		initSystemProperties(brand);
		initDockIcon(images);
	}

	private static void initSystemProperties(UiBrand brand) {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", brand.getBrandName());
		System.setProperty("apple.awt.application.name", brand.getBrandName());
		System.setProperty("apple.awt.textantialiasing", "true");
	}

	private static void initDockIcon(UiImages images) {
		Image image = images.getIcon(UiImage.ICON_PNG).getImage();
		Taskbar taskbar = Taskbar.getTaskbar();

		try {
			// Only the icon call is guarded. An unsupported or denied request is logged as a
			// warning, and startup continues with the default icon.
			taskbar.setIconImage(image);
		} catch (UnsupportedOperationException e) {
			LOGGER.warn("The os does not support: 'taskbar.setIconImage'");
		} catch (SecurityException e) {
			LOGGER.warn("There was a security exception for: 'taskbar.setIconImage'");
		}
	}
}
