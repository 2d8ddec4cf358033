/*
 * Builds the frame each wizard page is shown in: a styled title strip on top, an image column on
 * the left, and a center area with a scrollable content panel above a right-aligned row of back,
 * next and cancel buttons. The buttons are created here with no text or listeners and are handed
 * out through the getters. setPage swaps what is shown: it clears the content panel, adds the
 * shared progress component set to the page's position if the page asks for progress, then adds
 * the page and lays the panel out again.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.ImagePanel;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import static javax.swing.BorderFactory.createCompoundBorder;
import static javax.swing.BorderFactory.createMatteBorder;

import net.miginfocom.swing.MigLayout;

class WizardPageTemplate extends JPanel {

	private final JLabel title = new JLabel();
	/**
	 * Insets are 0 on top and 20 on the other sides; flowy stacks children down one centered
	 * column, so the progress component lands in the first, content-sized row and the page in the
	 * second row, which fills and grows.
	 */
	private final JPanel contentPanel = new JPanel(new MigLayout("fillx, flowy, ins 0 20 20 20", "[center]", "[][fill,grow]"));
	/**
	 * One progress component is reused for every page; setPage only moves its position.
	 */
	private final WizardProgressComponent wizardProgress;
	private final JButton backButton;
	private final JButton nextButton;
	private final JButton cancelButton;

	WizardPageTemplate(UiStyles.WizardStyle style, ImageIcon imageOnLeft, WizardProgressComponent progressComponent) {
		this.wizardProgress = progressComponent;
		
		this.setLayout(new BorderLayout());

		// TOP
		JPanel northPanel = new JPanel(new BorderLayout());

		JPanel titlePanel = new JPanel();
		
		int height = style.getPageTitleHeight();
		// The height comes from the style; the -1 width is ignored because BorderLayout.NORTH
		// stretches the strip to the frame's width.
		titlePanel.setMinimumSize(new Dimension(-1, height));
		titlePanel.setPreferredSize(new Dimension(-1, height));

		titlePanel.add(title);
		titlePanel.setBackground(style.getPageTitleBackground());
		
		// Two one-pixel bottom lines, one lighter and one darker than this panel's background,
		// give the title strip an etched edge.
		Border b = createCompoundBorder(
				createMatteBorder(0, 0, 1, 0, getBackground().brighter()),
				createMatteBorder(0, 0, 1, 0, getBackground().darker())
			);
		
		titlePanel.setBorder(b);

		northPanel.add(titlePanel, BorderLayout.NORTH);
		this.add(northPanel, BorderLayout.NORTH);

		// WEST
		ImagePanel imagePanel = new ImagePanel(imageOnLeft);
		
		// The minimum matches the icon, and the maximum caps the width at the icon width while
		// leaving the height unbounded.
		imagePanel.setMinimumSize(new Dimension(imageOnLeft.getIconWidth(), imageOnLeft.getIconHeight()));
		imagePanel.setMaximumSize(new Dimension(imageOnLeft.getIconWidth(), Integer.MAX_VALUE));

		// Same etched look as the title strip, here on the bottom and right edges.
		b = createCompoundBorder(
				createMatteBorder(0, 0, 1, 1, getBackground().brighter()),
				createMatteBorder(0, 0, 1, 1, getBackground().darker())
				);
		imagePanel.setBorder(b);

		this.add(imagePanel, BorderLayout.WEST);

		this.title.setFont(style.getTitleFont());
		this.title.setForeground(Color.WHITE);

		// CENTER		
		
		JPanel centerPane = new JPanel(new BorderLayout());
		// Only vertical scrolling is offered; content wider than the viewport gets no horizontal
		// scrollbar.
		JScrollPane scrollPane = new JScrollPane(contentPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		centerPane.add(scrollPane, BorderLayout.CENTER);

		// SIMPLE BOTTOM NAVIGATION

		JPanel buttonPanel = new JPanel();
		
		backButton = new JButton();
		nextButton = new JButton();
		cancelButton = new JButton();
		
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));

		// The leading glue takes all spare width, which pushes the buttons to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(backButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(nextButton);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(cancelButton);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
		
		centerPane.add(buttonPanel, BorderLayout.SOUTH);
		this.add(centerPane, BorderLayout.CENTER);

 	}

	/**
	 * The actual content component - not part of the template
	 *
	 * @param page
	 *            The content view
	 */
	public void setPage(final WizardPage page) {
		title.setText(page.getTitle());
		contentPanel.invalidate();
		// Removing everything drops the previous page and the progress component, so they are
		// added back in order below.
		contentPanel.removeAll();
		if (page.needsProgress()) {
			// A page that needs progress must have had setPosition called, or position is null and
			// this throws.
			int[] position = page.getPosition();
			// position[0] is the page number and position[1] the page count, in the order
			// setPosition stores them.
			wizardProgress.setPosition(position[0], position[1]);
			contentPanel.add(wizardProgress, "gaptop 10, gapbottom 10");
		}
		contentPanel.add(page, "growx");		
		// validate lays out the newly added children; repaint then refreshes the title and
		// content.
		contentPanel.validate();
		repaint();
	}

	JButton getBackButton() {
		return backButton;
	}

	JButton getNextButton() {
		return nextButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}
}
