package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class SystemStateUiView extends AbstractModeView {

	private final StringResource strRes;
	private final UiPreconditions uiPreconditions;
	private final SystemStateUiController controller;
	private final JPanel rootPanel;
	private final JPanel treeRootPanel;
	private final JTree tree;
	private final PopupMenuView popup;
	private final UiBusyProperty busy;
	private final UiInfoPanel infoPanel;
	private final JPanel warningPane;
	private final UiImages uiImages;

	/**
	 * Whichever component currently occupies the centre of rootPanel; switchPane compares against
	 * it.
	 */
	private JComponent activePane;
	private boolean rebootRequired;
	private boolean showVssWarning;

	private JLabel vssWarningLabel;
	private JLabel pendingRebootWarning;

	SystemStateUiView(
			StringResource strRes,
			UiImages uiImages,
			UiStyles styles,
			UiPreconditions uiPreconditions,
			SystemStateUiController controller) {
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.controller = controller;
		this.uiImages = uiImages;

		popup = new PopupMenuView(uiImages);

		tree = new JTree();
		// The tree stays disabled until setModel receives a model with at least one writer.
		tree.setEnabled(false);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		tree.setRowHeight(styles.getTreeRowHeight());
		tree.setCellRenderer(new SystemStateUiTreeEntryRenderer(
				new SystemStateUiTreeEntryRendererVisitor(
						new SystemStateUiRootRenderer(strRes, uiImages),
						new SystemStateUiWriterRenderer(strRes, uiImages))));
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// The closest row is used, so a click in empty space below the rows targets the
				// last row. Selection is set for every button, so a right-click acts on the row
				// under the pointer.
				int row = tree.getClosestRowForLocation(x, y);
				tree.setSelectionRow(row);
				TreePath path = tree.getPathForRow(row);
				if (SwingUtilities.isRightMouseButton(e)) {
					controller.showContextMenu(x, y, (SystemStateUiTreeEntry)path.getLastPathComponent());
				}
			}
		});
		ToolTipManager.sharedInstance().registerComponent(tree);

		infoPanel = new UiInfoPanel(strRes, uiImages);
		infoPanel.showLoading();

		JScrollPane treeScrollPane = new JScrollPane(tree);
		treeScrollPane.setBorder(BorderFactory.createEmptyBorder());

		vssWarningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
		vssWarningLabel.setForeground(Color.WHITE);
		pendingRebootWarning = new JLabel(strRes.getString("ui.systemstate.pending.reboot.warning"));
		pendingRebootWarning.setForeground(Color.WHITE);

		// setup a MigLayout panel and attach both warnings to it
		warningPane = new JPanel(new MigLayout());
		// The warning strip uses the style's warning colour as its background behind white label
		// text.
		warningPane.setBackground(styles.getWarningForeground());
		warningPane.setBorder(BorderFactory.createEmptyBorder());

		// label visibility is set later in updateGui
		warningPane.add(vssWarningLabel, "hidemode 3, dock center, wrap");
		warningPane.add(pendingRebootWarning, "hidemode 3, dock center, wrap");

		warningPane.setVisible(false);

		// add the warning panel and the treescrollpane to the treeroot panel ..
		treeRootPanel = new JPanel(new BorderLayout());
		treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
		treeRootPanel.add(warningPane, BorderLayout.NORTH);
		treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);

		// .. which is added to the root panel
		activePane = infoPanel.getUI();
		rootPanel = new JPanel(new BorderLayout());
		rootPanel.setBorder(BorderFactory.createEmptyBorder());
		rootPanel.add(activePane, BorderLayout.CENTER);

		// This input-map condition lets F5 work while focus is anywhere inside the panel, not only
		// on the panel itself.
		rootPanel.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		rootPanel.getActionMap().put("refresh", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshRequested();
			}
		});
		// The busy property needs rootPanel to exist. Registering with the controller comes last
		// so it receives a fully built view.
		this.busy = new UiBusyProperty(uiPreconditions, rootPanel);
		controller.setView(this);
	}

	private void refreshRequested() {
		// The wait cursor and disabled tree remain until setModel restores the default cursor.
		rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tree.setEnabled(false);
		controller.loadModel();
	}

	@Override
	public JComponent getUI() {
		return rootPanel;
	}

	public void setModel(SystemStateUiRoot model) {
		// The listener is added before init and before the tree model is built, so rule changes
		// caused by either already update the tab icon.
		model.addPropertyChangeListener(SystemStateUiRoot.RULE_PROPERTY_NAME, e -> {
			SystemStateUiRoot root = (SystemStateUiRoot)e.getSource();
			setTabIcon(uiImages.getIcon(root.getTabIcon()));
		});
		controller.init(model);
		SystemStateUiTreeModel treeModel = new SystemStateUiTreeModel(model);
		tree.setModel(treeModel);
		// Collapses row 0, which is the root row because the root is visible.
		if (model.noComponentsSelected()) {
			// collapse to root when nothing is selected
			tree.collapseRow(0);
		}
		// Check if there are writers for System State. If yes, replace UI with tree, otherwise with info pane.
		if (model.getChildren().isEmpty()) {
			tree.setEnabled(false);
			infoPanel.setProblem(UiText.resource("ui.systemstate.no.writers.found"));
			switchPane(infoPanel.getUI());
		}
		else {
			model.getChildren().forEach(child -> tree.expandPath(new TreePath(new Object[] { model, child })));
			tree.setEnabled(true);
			switchPane(treeRootPanel);
		}
		rootPanel.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Does nothing when the pane is already shown, which avoids removing and re-adding the same
	 * component.
	 */
	private void switchPane(JComponent pane) {
		if (pane == activePane) {
			return;
		}
		rootPanel.remove(activePane);
		activePane = pane;
		rootPanel.add(pane, BorderLayout.CENTER);
		// The container changed while on screen, so layout and painting are both requested again.
		rootPanel.revalidate();
		rootPanel.repaint();
	}

	void showContextMenu(int x, int y, SystemStateUiTreeEntry entry) {
		popup.removeAll();
		// The menu is cleared and rebuilt on each call because its items depend on the clicked
		// entry.
		SystemStateUiPopupMenuLayout layout = new SystemStateUiPopupMenuLayout(strRes, popup, busy, controller);
		layout.apply(entry);
		popup.show(tree, x, y);
	}

	public void setBusy(boolean busy) {
		this.busy.set(busy);
	}

	void reload() {
		// Only a repaint is needed: the renderers read each entry's current rule and icon when
		// painting.
		uiPreconditions.checkUiThread();
		tree.repaint();
	}

	void showVssWarning(boolean show) {
		uiPreconditions.checkUiThread();

		this.showVssWarning = show;
		updateGui();
	}

	/**
	 * The UI-thread check happens inside updateGui rather than here.
	 */
	void showRebootWarning(boolean rebootRequired) {

		this.rebootRequired = rebootRequired;
		updateGui();
	}

	private void updateGui() {
		uiPreconditions.checkUiThread();

		// just show panel when there is something to show
		warningPane.setVisible(showVssWarning || rebootRequired);

		vssWarningLabel.setVisible(showVssWarning);
		pendingRebootWarning.setVisible(rebootRequired);

		// Refreshes rootPanel after the label and strip visibility changes.
		rootPanel.updateUI();
	}
}
