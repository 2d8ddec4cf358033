/*
 * Base for section panels that build their content and react to property changes. It provides a
 * title bar and a factory for link-like labels. SectionTitle puts the title on the left and an
 * edit link on the right. An optional remove link follows the edit link. Each link is built by
 * createClickableLabel and wired to the caller's MouseListener.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

abstract class AbstractSectionPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Non-static inner class, so it needs an enclosing section panel and can use its
	 * createClickableLabel.
	 */
	class SectionTitle extends JPanel {
		private JLabel editLabel;
		private JLabel removeLabel;
		private JLabel titleLabel;

		/**
		 * Builds a title with no remove link.
		 */
		SectionTitle(final StringResource strRes, final String title, final Color backroundColour, final Color textColor,
			final MouseListener editListener) {
			this(strRes, title, backroundColour, textColor, editListener, null);
		}

		SectionTitle(final StringResource strRes, final String title, final Color backroundColour, final Color textColor,
			final MouseListener editListener, final MouseListener removeListener) {
			createTitle(strRes, title, backroundColour, textColor, editListener, removeListener);
		}

		private void createTitle(final StringResource strRes, final String title, final Color backroundColour,
			final Color textColor, final MouseListener editListener, final MouseListener removeListener) {
			setLayout(new MigLayout(""));
			setBackground(Color.WHITE);

			titleLabel = new JLabel(title);
			titleLabel.setForeground(textColor);

			editLabel = createClickableLabel(strRes.getString("capita.action.edit"), textColor, false, editListener);
			// Replaces the white set above, so the panel ends up with the caller's background
			// colour.
			setBackground(backroundColour);
			add(titleLabel, "al left");
			// "push" takes the spare width so the links sit at the right edge. With "hidemode 3",
			// a hidden edit link takes no space and leaves no gap.
			add(editLabel, "gapleft 15, al right, push, hidemode 3");
			// Without a remove listener, removeLabel stays null and the row gets no "wrap".
			if (removeListener != null) {
				removeLabel = createClickableLabel(strRes.getString("capita.action.remove"), textColor, false,
					removeListener);
				add(removeLabel, "gapleft 5, al right, wrap");
			}
		}

		/**
		 * Affects only the edit link; a remove link stays visible.
		 */
		void setEditable(final boolean editable) {
			editLabel.setVisible(editable);
		}

		void setTitle(final String title) {
			titleLabel.setText(title);
		}

	}

	abstract void build();

	/**
	 * Bold is derived from the label's current font. A null listener gives a label with a hand
	 * cursor that reacts to no clicks, because addMouseListener ignores null.
	 */
	JLabel createClickableLabel(final String text, final Color color, final boolean bold, final MouseListener listener) {
		final JLabel clickableLabel = new JLabel(text);
		if (bold) {
			clickableLabel.setFont(clickableLabel.getFont().deriveFont(Font.BOLD));
		}
		clickableLabel.setForeground(color);
		clickableLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		clickableLabel.addMouseListener(listener);
		return clickableLabel;
	}

}
