package com.jalvelio.ui.options.pages;

import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionsDialog;
import com.google.common.base.Preconditions;

import java.awt.Cursor;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.Timer;

/**
 * Tracks one save at a time; the dialog's page switching and OK button double as the busy flag.
 */
public class OptionPageSaver {
	private final Timer savingTimer;
	private final JTree optionsTree;
	private final JButton okButton;
	private final OptionsDialog.OptionsTreeSelectionListener pageChangeListener;
	
	public OptionPageSaver(JTree optionsTree, OptionsDialog.OptionsTreeSelectionListener pageChangeListener, JButton okButton) {
		this.optionsTree = optionsTree;
		this.okButton = okButton;
		this.pageChangeListener = pageChangeListener;
		
		// The wait cursor fires once, only if saving still runs 200 ms after start.
		savingTimer = new Timer(200, e -> optionsTree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
		savingTimer.setRepeats(false);
	}
	
	public void save(AbstractOptionsPage.Saver saver, final Runnable successHandler,
	               final Consumer<Throwable> errorHandler) {
		/*
	     *  The wait cursor is only shown when the saving takes longer than the timer period
	     *  (200 ms), so that an immediate response leaves the old cursor in place,
	     *  showing no change in UI state.
		 */
		Preconditions.checkState(!isSaving(), "save operation busy");
		// Mark busy before calling save so that a saver completing synchronously still ends with
		// the controls re-enabled.
		setSaving(true);
		saver.save(
				() -> {setSaving(false); successHandler.run(); },
				(Throwable e) -> {setSaving(false); errorHandler.accept(e); });
	}

	private boolean isSaving() {
		// Busy is derived from control state, so anything else that disables these controls also
		// blocks saving.
		return !pageChangeListener.isEnabled() || !okButton.isEnabled();
	}
	
	private void setSaving(boolean saving) {
        if (saving) {
            // start a timer to be able to decide of giving hour glass feedback earlier
            savingTimer.start();
            //disable page changing
            pageChangeListener.setEnabled(false);
            okButton.setEnabled(false);
        } else {
            savingTimer.stop();
            //re-enable page changing
            pageChangeListener.setEnabled(true);
            okButton.setEnabled(true);
            // Reset the cursor unconditionally, covering the case where the timer already showed
            // the wait cursor.
            optionsTree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
	}
}
