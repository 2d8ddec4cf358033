/*
 * White panel that fills its space with a centred loading animation, with an optional message
 * beside it.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.ui.images.UiImages;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
class BusyPanel extends JPanel {
	private final UiImages uiImages;
	private JLabel busylabel;

	BusyPanel(final UiImages uiImages) {
		this.uiImages = uiImages;
		build();
	}

	private void build() {
		setLayout(new MigLayout("fill"));
		setBackground(Color.WHITE);

		final ImageIcon imageIcon = uiImages.loading();
		busylabel = new JLabel(imageIcon);
		// The label is registered as the image observer so an animated image repaints it as frames
		// arrive.
		imageIcon.setImageObserver(busylabel);
		add(busylabel, "al center, push, wrap");
	}

	/**
	 * The label exists from the constructor onward, so this may be called at any time.
	 */
	public void setMessage(final String message) {
		busylabel.setText(message);
	}
}
