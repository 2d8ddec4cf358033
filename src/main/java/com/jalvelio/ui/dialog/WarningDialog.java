/*
 * Shows a list of warning texts in a modal dialog with a close link. The list model and panel are
 * built once in the constructor and reused, while each show() asks the factory for a new UiDialog
 * around that panel, titled with the warning count. The dialog reports itself through
 * setParentView, and both the window's close request and the close link dispose that parent view,
 * failing fast with an exception when none is attached. setWarnings swaps the backing list and
 * notifies the model so the visible list refreshes.
 */
package com.jalvelio.ui.dialog;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class WarningDialog {
	public interface Factory {
		UiDialog create(UiDialogContentView contentView);
	}
	public interface Data {
		Color getBackground();
		Icon warningIcon();
	}

	private final StringResource stringResource;
	private final Factory factory;
	private final Data uiData;
	private final JPanel contentPane;
	/**
	 * Set by UiDialog when it is constructed and reset to null after its window closes.
	 */
	private UiDialogView parentView;

	public WarningDialog(StringResource stringResource, Factory factory, Data uiData) {
		this.stringResource = stringResource;
		this.factory = factory;
		this.uiData = uiData;

		// This must run before createContents, which places warningList in the scroll pane;
		// warningListModel already exists because field initialisers run before the constructor
		// body.
		warningList = createWarningList();
		contentPane = createContents();
	}

	public void show() {
		UiDialog dialog = this.factory.create(new UiDialogContentView() {
			@Override
			public void setParentView(UiDialogView view) {
				parentView = view;
			}

			@Override
			public JComponent getUI() {
				return contentPane;
			}

			@Override
			public void opened() {
				// nothing to do
			}

			@Override
			public void closing() {
				Preconditions.checkNotNull(parentView).dispose();
			}
		});
		dialog.setModal(true);
		dialog.setIconImage(((ImageIcon) uiData.warningIcon()).getImage());
		// The count is read at show time; for example, three warnings format the title with 3.
		dialog.setTitle(stringResource.format("ui.warning.dialog.title.n.notices", warnings.size()));
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}

	/**
	 * The list is held by reference, and the model reports every row of it as changed.
	 */
	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
		warningListModel.update();
	}

	/**
	 * Shared with the list model; it starts empty, so getSize returns 0 until setWarnings is
	 * called.
	 */
	List<String> warnings = Collections.emptyList();

	private class WarningAdapter extends AbstractListModel<String> {
		@Override
		public int getSize() {
			return warnings.size();
		}

		@Override
		public String getElementAt(int index) {
			return warnings.get(index);
		}

		public void update() {
			fireContentsChanged(this, 0, warnings.size() - 1);
		}
	}

	private final WarningAdapter warningListModel = new WarningAdapter();
	private final JList<String> warningList;

	private JList<String> createWarningList() {
		JList<String> list = new JList<>(warningListModel);
		list.setBackground(UIManager.getColor("Panel.background"));
		list.setSelectionBackground(list.getBackground().brighter());
		list.setSelectionForeground(list.getForeground().brighter());
		list.setSize(new Dimension(300, 200));
		list.setFont(list.getFont().deriveFont(Font.BOLD));
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final String HTML_1 = "<html><body style='width: ";
			private static final String HTML_2 = "'>";
			private static final String HTML_3 = "</html>";

			final Border border = BorderFactory.createEmptyBorder(5, 0, 5, 0);

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Wraps each entry in HTML whose body width equals the list's current width, so
				// long warnings wrap rather than widen the list; for example, a list 300 pixels
				// wide gives style='width: 300'.
				String text = HTML_1 + (list.getSize().width) + HTML_2 + value.toString()  + HTML_3;
				Component result = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				setBorder(border);
				return result;
			}
		});
		return list;
	}

	private JPanel createContents() {
		JPanel panel = new JPanel(new MigLayout("fill, flowy"));

		JScrollPane scrollPane = new JScrollPane(warningList);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		panel.add(scrollPane, "grow");

		panel.add(new JXHyperlink(new AbstractAction(stringResource.format("ui.warning.dialog.close")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This follows the same path as closing(): it disposes whichever dialog currently
				// hosts this content.
				Preconditions.checkNotNull(parentView).dispose();
			}
		}) {{
			setFont(getFont().deriveFont(Font.BOLD));
			setForeground(uiData.getBackground().darker());
		}}, "gap 0 10 10 10, span, pushx, ax r");

		return panel;
	}
}
