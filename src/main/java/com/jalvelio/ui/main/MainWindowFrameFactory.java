/*
 * Builds the startup frame on the Swing event thread and hands it to callers through a
 * MainWindowHolder. The frame shows a wait cursor and a centered startup image, and ignores the
 * close button. It takes its title, icon, size, position and extended state from settings. When
 * the stored placement is under 100 pixels tall, a centered placement at 80% of the screen is
 * computed and saved first. create returns the holder at once, and the holder's getFrame blocks
 * until the frame has been set.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class MainWindowFrameFactory {
	private final StringResource strRes;
	private final UiImages uiImages;
	private final UiAppSettings settings;

	MainWindowFrameFactory(final StringResource strRes, final UiImages uiImages, UiAppSettings settings) {
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.settings = settings;
	}

	public MainWindowHolder create(final UiBrand brand) {
		MainWindowHolder mainWindowHolder = new MainWindowHolder();

		// The frame is created on the event dispatching thread; the holder's latch makes
		// callers wait until it has been set.
		SwingUtilities.invokeLater(() -> {
			String windowTitle = WindowTitleFactory.getWindowTitle(strRes, brand);
			JFrame frame = new JFrame();
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setTitle(windowTitle);

			Optional.ofNullable(uiImages.getIcon(UiImage.ICON))
					.ifPresent(icon -> frame.setIconImage(icon.getImage()));

			// Set sensible values for new installs, and when the stored placement is too small
			if (settings.getPlacement().height < 100) {
				Toolkit toolkit = frame.getToolkit();
				int w = (int) toolkit.getScreenSize().getWidth();
				int h = (int) toolkit.getScreenSize().getHeight();
				// For example, a 1920x1080 screen gives sw 1536 and sh 864, and the saved
				// placement becomes (192, 108, 1536, 864).
				int sh = h * 80 / 100;
				int sw = w * 80 / 100;
				if (sw + w / 10 > w || sh + h / 8 > h) {
					sh = h - (h / 8);
					sw = w - (w / 10);
				}
				settings.setPlacement((w - sw) / 2, (h - sh) / 2, sw, sh);
			}

			// Apply the stored placement
			Rectangle placement = settings.getPlacement();
			Dimension size = new Dimension(placement.width, placement.height);
			frame.setPreferredSize(size);
			frame.setSize(size);

			// Compensate for any difference between the requested and the actual frame size
			Dimension actualSize = frame.getSize();
			// Doubles the requested size and subtracts the actual one, so any shortfall is added
			// back. Asking for 800x600 and getting 790x600 yields 810x600.
			Dimension newSize = new Dimension(2 * size.width - actualSize.width, 2 * size.height - actualSize.height);
			// When the frame took the requested size exactly, newSize equals size and nothing is
			// reapplied.
			if (!newSize.equals(size)) {
				frame.setPreferredSize(newSize);
				frame.setSize(newSize);
			}

			frame.setLocation(placement.x, placement.y);
			frame.setExtendedState(settings.getExtendedState());

			ImageIcon image = uiImages.startup();
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().add(new JLabel("", image, JLabel.CENTER), BorderLayout.CENTER); /*$NON-NLS-1$*/

			frame.setVisible(true);

			// The frame is published only after it is visible, which releases any thread waiting
			// in getFrame.
			mainWindowHolder.setFrame(frame);
		});

		// This is returned before the queued lambda runs, so the holder may not have a frame yet.
		return mainWindowHolder;
	}
}
