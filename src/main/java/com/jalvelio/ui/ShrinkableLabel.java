package com.jalvelio.ui;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label that a layout may make narrower than its text: its minimum width is zero, and text that
 * does not fit is cut off with an ellipsis by the label UI. The full text is kept as tooltip so it
 * can still be read.
 */
public class ShrinkableLabel extends JLabel {

    public ShrinkableLabel() {
        super();
    }

    public ShrinkableLabel(String text) {
        super(text);
    }

    @Override
    public Dimension getMinimumSize() {
        // An explicitly set minimum size takes precedence over the zero width.
        if (isMinimumSizeSet()) {
            return super.getMinimumSize();
        }
        // The height stays at the preferred height, so only the width can shrink.
        return new Dimension(0, getPreferredSize().height);
    }

    @Override
    public void setText(String text) {
        // JLabel's constructors call setText, so text passed to a constructor also sets the
        // tooltip.
        super.setText(text);
        // A blank text is used as a placeholder keeping the row height; it needs no tooltip.
        setToolTipText(text == null || text.isBlank() ? null : text);
    }
}
