/*
 * Hosts a UiDialogContentView in a Swing dialog. The constructor installs the content's component
 * as the content pane and routes window open, close request and Escape to the content. It then
 * registers the dialog as the content's parent view and lets the content pack and place it.
 * Closing is left to the content, and once the window has closed the content's parent link is
 * cleared.
 */
package com.jalvelio.ui.dialog;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class UiDialog extends JDialog implements UiDialogView {
    private final UiDialogContentView contentView;

	public UiDialog(Window owner, UiImages uiImages, UiDialogContentView contentView) {
		super(owner);

		this.contentView = contentView;

		setIconImage(uiImages.getIcon(UiImage.ICON).getImage());

		JComponent contentPane = contentView.getUI();
		contentPane.registerKeyboardAction(e -> closing(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// The close button and Escape only call closing() on the content, so the content must
		// dispose the dialog itself or the window stays open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setContentPane(contentPane);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {UiDialog.this.opened();}
			@Override
			public void windowClosing(WindowEvent e) {UiDialog.this.closing();}
			@Override
			public void windowClosed(WindowEvent e) {UiDialog.this.closed();}
		});

		// This runs before position(), so content can already use its parent view while it is
		// being packed and placed.
		this.contentView.setParentView(this);
		this.contentView.position(new UiDialogContentView.PositionHost() {
			@Override
			public void pack() {
				UiDialog.this.pack();
			}
			@Override
			public void setLocationRelativeToOwner() {
				UiDialog.this.setLocationRelativeTo(owner);
			}
		});
	}

	@Override
	public void setDefaultButton(JButton defaultButton) {
		getRootPane().setDefaultButton(defaultButton);
	}

    private void opened() {
        contentView.opened();
    }

    private void closing() {
        contentView.closing();
    }

    /**
     * A null parent view tells the content that no dialog hosts it any more.
     */
    private void closed() {
        contentView.setParentView(null);
    }

    @Override
    public void restrictMinimumSize() {
        // Uses the preferred size at call time, so call it after the content has been laid out or
        // packed.
        setMinimumSize(getPreferredSize());
    }
}
