/*
 * Contract for content shown by UiDialog: it supplies its component, receives the hosting dialog
 * and lifecycle callbacks, and by default packs the dialog and then places it relative to its
 * owner.
 */
package com.jalvelio.ui.dialog;

import javax.swing.JComponent;

public interface UiDialogContentView {
	void setParentView(UiDialogView parentView);
	JComponent getUI();

	interface PositionHost {
		void pack();
		void setLocationRelativeToOwner();
		default void packAndPositionRelativeToOwner() {
			pack();
			setLocationRelativeToOwner();
		}
	}
	default void position(PositionHost host) {
		host.packAndPositionRelativeToOwner();
	}

	void opened();
	void closing();
}
