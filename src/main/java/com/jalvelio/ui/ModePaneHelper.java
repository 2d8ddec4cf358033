/*
 * Adds mode components as tabs to a JTabbedPane. Each tab header is a JLabel with an icon above
 * centred text, using the mode font and an inset border from UiStyles.
 */
package com.jalvelio.ui;

import com.jalvelio.ui.model.UiStyles;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ModePaneHelper {
	private final JTabbedPane pane;
	private final UiStyles styles;

	public ModePaneHelper(final JTabbedPane pane, final UiStyles styles) {
		this.pane = pane;
		this.styles = styles;
	}

	private Border getModeInset() {
		final int inset = styles.getModeInset();
		return new EmptyBorder(inset, inset, inset, inset);
	}

	private JLabel createTabComponent(final String name, final String text, final Icon icon) {
		final JLabel label = new JLabel(text);
		final Font font = styles.getModeFont();
		label.setName(name);
		label.setIcon(icon);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setFont(font);
		label.setBorder(getModeInset());
		return label;
	}

	public JLabel add(final String name, final String text, final Icon icon, final JComponent modeUI) {
		final int idx = pane.getTabCount();
		// The title is null because the custom label set next takes the place of the tab title.
		pane.addTab(null, modeUI);
		final JLabel tabLabel = createTabComponent(name, text, icon);
		// idx was read before addTab, so it is exactly the index of the tab just appended.
		pane.setTabComponentAt(idx, tabLabel);
		return tabLabel;
	}

	public JLabel insert(final int index, final String name, final String text, final Icon icon, final JComponent modeUI) {
		// An index past the end appends instead. For a pane with 3 tabs, index 5 becomes add(),
		// while index 3 goes to insertTab and also lands last.
		if (index > pane.getTabCount()) {
			return add(name, text, icon, modeUI);
		} else {
			pane.insertTab(null, null, modeUI, null, index);
			final JLabel tabLabel = createTabComponent(name, text, icon);
			pane.setTabComponentAt(index, tabLabel);
			return tabLabel;
		}
	}
}
