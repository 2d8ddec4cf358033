/*
 * Dialog operations that hosted content may call on its window; UiDialog gets most of them from
 * JDialog and adds default-button and minimum-size handling.
 */
package com.jalvelio.ui.dialog;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JButton;

public interface UiDialogView {
	void setTitle(String title);
	void setModal(boolean modal);
    void setResizable(boolean resizable);
	void setDefaultButton(JButton okButton);
	void setMinimumSize(Dimension dimension);
	void setSize(Dimension size);
	void pack();
	void restrictMinimumSize();
	void dispose();
	void setIconImage(Image iconImage);
}
