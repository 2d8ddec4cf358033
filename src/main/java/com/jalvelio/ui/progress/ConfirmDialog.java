/*
 * Shows a modal yes/no confirmation whose title, message and button labels are resource keys
 * resolved through StringResource. show blocks in JOptionPane.showOptionDialog with the abort
 * label as the default choice and returns true only for the confirm choice. While the dialog is
 * open, confirmLabel holds the message component so that hide can find and dispose its window.
 * createMessageKeys builds a fixed set of keys from four strings.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.components.HtmlPane;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ConfirmDialog {

	public static interface MessageKeys {
		public String getTitleKey();

		public String getMessageKey();

		public String getConfirmKey();

		public String getAbortKey();
	}

	private final Window parentWindow;
	private final MessageKeys messageKeys;
	private final StringResource strRes;
	private final UiPreconditions uiPreconditions;
	private JComponent confirmLabel;

	ConfirmDialog(final Window parentWindow, final MessageKeys messageKeys,
			final StringResource strRes, final UiPreconditions uiPreconditions) {
		this.parentWindow = parentWindow;
		this.messageKeys = messageKeys;
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
	}

	public boolean show() {
		uiPreconditions.checkUiThread();
		final String title = strRes.getString(messageKeys.getTitleKey());
		final String message = strRes.getString(messageKeys.getMessageKey());
		final String confirm = strRes.getString(messageKeys.getConfirmKey());
		final String abort = strRes.getString(messageKeys.getAbortKey());
		// Kept so that hide can find the dialog window while show is blocked.
		confirmLabel = new HtmlPane(message);
		final int answer = JOptionPane.showOptionDialog(parentWindow, confirmLabel, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				new Object[] { confirm, abort }, abort);
		// Cleared once the dialog returns, so a later hide call does nothing.
		confirmLabel = null;
		return answer == JOptionPane.YES_OPTION;
	}

	public void hide() {
		uiPreconditions.checkUiThread();
		if (null != confirmLabel) {
			// The label's window ancestor is the option dialog. Disposing it ends the modal wait
			// in show without a confirm choice.
			final Window win = SwingUtilities.getWindowAncestor(confirmLabel);
			confirmLabel = null;
			if (null != win) {
				win.dispose();
			}
		}
	}

	public static MessageKeys createMessageKeys(final String titleKey, final String messageKey,
			final String confirmKey, final String abortKey) {
		return new MessageKeys() {

			@Override
			public String getTitleKey() {
				return titleKey;
			}

			@Override
			public String getMessageKey() {
				return messageKey;
			}

			@Override
			public String getConfirmKey() {
				return confirmKey;
			}

			@Override
			public String getAbortKey() {
				return abortKey;
			}
		};
	}

}
