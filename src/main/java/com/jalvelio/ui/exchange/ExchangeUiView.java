/*
 * Builds the Exchange mode panel: a root panel that shows either an info panel (loading, or a
 * problem message) or the entry tree with a warning bar above it. The controller receives this
 * view at the end of construction. Pressing F5 disables the tree, sets a wait cursor and asks the
 * controller to load. setModel then installs the loaded root, chooses which pane to show and
 * restores the cursor. A tree click goes to the controller, and showContextMenu fills the popup by
 * letting the clicked entry visit a freshly created layout.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.TreeMouseListener;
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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ExchangeUiView extends AbstractModeView {
    private final UiPreconditions uiPreconditions;
    private final ExchangeUiController controller;
    private final JPanel rootPanel;
    private final JPanel treeRootPanel;
    private final JTree tree;
    private final PopupMenuView popup;
    private final ExchangeUiPopupMenuLayoutFactory exchangeUiPopupMenuLayoutFactory;
    private final UiBusyProperty busy;
    private final UiInfoPanel infoPanel;
    private final JPanel warningPane;
    private final UiImages uiImages;
    /**
     * Whichever pane currently fills the centre of rootPanel; switchPane keeps this field in step
     * with the panel.
     */
    private JComponent activePane;

    public ExchangeUiView(StringResource strRes, UiImages uiImages, UiStyles styles, UiPreconditions uiPreconditions,
                          ExchangeUiController controller,
                          ExchangeUiPopupMenuLayoutFactory exchangeUiPopupMenuLayoutFactory) {
        this.uiPreconditions = uiPreconditions;
        this.controller = controller;
        this.uiImages = uiImages;

        popup = new PopupMenuView(uiImages);
        this.exchangeUiPopupMenuLayoutFactory = exchangeUiPopupMenuLayoutFactory;
        tree = new JTree();
        // The tree stays disabled until setModel finds at least one child entry.
        tree.setEnabled(false);
        // With the root hidden and no root handles, the top visible rows are the root's children.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setRowHeight(styles.getTreeRowHeight());

        // The renderer dispatches through a visitor to one of three renderers, one for each kind
        // of entry.
        tree.setCellRenderer(new ExchangeUiTreeEntryRenderer(new ExchangeUiTreeEntryRendererVisitor(
                new ExchangeUiRootRenderer(strRes, uiImages),
                new ExchangeUiServerRenderer(strRes, uiImages),
                new ExchangeUiMailboxDatabaseRenderer(strRes, uiImages))));

        tree.addMouseListener(new TreeMouseListener(tree,
                (x, y, entry) -> controller.showContextMenu(x, y, (ExchangeUiTreeEntry) entry)));

        // A JTree shows its renderer's tooltips only after it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        infoPanel = new UiInfoPanel(strRes, uiImages);
        // The loading message stays visible from construction until setModel swaps the pane.
        infoPanel.showLoading();

        JScrollPane treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setBorder(BorderFactory.createEmptyBorder());

        JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
        warningLabel.setForeground(Color.WHITE);

        warningPane = new JPanel(new MigLayout());
        // The warning bar uses the style's warning colour as its background behind white text, and
        // it stays hidden until showWarning(true).
        warningPane.setBackground(styles.getWarningForeground());
        warningPane.setBorder(BorderFactory.createEmptyBorder());
        warningPane.add(warningLabel, "dock center");
        warningPane.setVisible(false);
        treeRootPanel = new JPanel(new BorderLayout());
        treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
        treeRootPanel.add(warningPane, BorderLayout.NORTH);
        treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);

        activePane = infoPanel.getUI();

        rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(BorderFactory.createEmptyBorder());
        rootPanel.add(activePane, BorderLayout.CENTER);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets F5 fire while focus is on the tree or any other
        // descendant of rootPanel.
        rootPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        rootPanel.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshRequested();
            }
        });

        busy = new UiBusyProperty(uiPreconditions, rootPanel);

        // Done last so the controller receives a fully built view.
        controller.setView(this);
    }

    private void refreshRequested() {
        // The wait cursor and the disabled tree remain until setModel resets them.
        rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        tree.setEnabled(false);
        controller.loadModel();
    }

    @Override
    public JComponent getUI() {
        return rootPanel;
    }

    public void setModel(final ExchangeUiRoot model) {
        // Each "rule" property change refreshes the tab icon from the root's current getTabIcon.
        model.addPropertyChangeListener("rule", e -> {
            ExchangeUiRoot root = (ExchangeUiRoot) e.getSource();
            setTabIcon(uiImages.getIcon(root.getTabIcon()));
        });
        controller.init(model);
        // Creating the tree model attaches its callback to the root, so later entry changes reach
        // the JTree.
        ExchangeUiTreeModel treeModel = new ExchangeUiTreeModel(model);
        tree.setModel(treeModel);

        // An empty root shows a problem message instead of an empty tree.
        if (model.getChildren().isEmpty()) {
            tree.setEnabled(false);
            infoPanel.setProblem(UiText.resource("ui.exchange.no.mailbox.databases.found"));
            switchPane(infoPanel.getUI());
        } else {
            // Expands every top-level entry so its children are visible right away; each path is
            // the root followed by that entry.
            model.getChildren().forEach(server ->
                    tree.expandPath(new TreePath(new Object[]{model, server})));
            tree.setEnabled(true);
            switchPane(treeRootPanel);
        }
        // Runs on both branches, ending the wait cursor that refreshRequested set.
        rootPanel.setCursor(Cursor.getDefaultCursor());
    }

    private void switchPane(JComponent pane) {
        // Asking for the pane already shown does nothing. Otherwise the old pane is removed first
        // so BorderLayout.CENTER holds one child, and revalidate plus repaint make the swap appear
        // on a panel that is already displayed.
        if (pane == activePane) {
            return;
        }
        rootPanel.remove(activePane);
        activePane = pane;
        rootPanel.add(pane, BorderLayout.CENTER);
        rootPanel.revalidate();
        rootPanel.repaint();
    }

    private ExchangeUiPopupMenuLayout createPopupMenuLayout() {
        return exchangeUiPopupMenuLayoutFactory.create(popup, busy, controller);
    }

    void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
        // Clears items left from the previous menu before the clicked entry adds its own through
        // the layout it accepts.
        popup.removeAll();
        entry.accept(createPopupMenuLayout());
        // x and y are in the tree's coordinate space.
        popup.show(tree, x, y);
    }

    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    void reload() {
        // Only repaints; the tree model is not rebuilt.
        uiPreconditions.checkUiThread();
        tree.repaint();
    }

    /**
     * Shows or hides the warning bar above the tree, and must run on the UI thread.
     */
    void showWarning(boolean show) {
        uiPreconditions.checkUiThread();
        warningPane.setVisible(show);
        rootPanel.updateUI();
    }
}
