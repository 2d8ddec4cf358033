/*
 * Shows the controller's tree of writer and component entries in a Swing tree, or an info panel
 * while loading or when the tree is empty. Each change the controller reports runs refresh on the
 * event dispatch thread. Refresh rebuilds the tree model, expands every row, swaps in the matching
 * pane, updates the tab icon and posts the selection on the event bus. The context menu sends
 * include, exclude and clear to the controller, and the renderer asks the controller for each
 * row's inclusion when it paints.
 */
package com.jalvelio.ui.vss.generic;

import com.jalvelio.common.StringResource;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.TreeMouseListener;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The applications mode: VSS writers and their components in a tree. Each entry's icon shows
 * whether the selection includes it (green), partly includes it (black) or not. When the
 * controller is editable, the context menu includes, excludes or clears an entry.
 */
public class GenericVssUiView extends AbstractModeView {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    /**
     * Supplies the tree, the selection model and each entry's inclusion, and its change listener
     * drives refresh.
     */
    private final GenericVssUiController controller;
    private final EventBus eventBus;

    private final JPanel rootPanel;
    private final JScrollPane treePane;
    private final UiInfoPanel infoPanel;
    private final JTree tree;
    private final PopupMenuView popup;
    /**
     * Whichever of the info panel or the tree pane is currently in the root panel; switchPane
     * compares against it to decide whether to swap.
     */
    private JComponent activePane;

    public GenericVssUiView(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions,
                            GenericVssUiController controller, EventBus eventBus) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.controller = controller;
        this.eventBus = eventBus;

        // Placeholder root only; refresh replaces the whole model.
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // With the root hidden, writers show as top-level rows, and root handles still let them
        // collapse.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(styles.getTreeRowHeight());
        tree.setCellRenderer(new EntryRenderer());
        tree.addMouseListener(new TreeMouseListener(tree, (x, y, node) -> showContextMenu(x, y, node)));
        popup = new PopupMenuView(uiImages);

        treePane = new JScrollPane(tree);
        treePane.setBorder(BorderFactory.createEmptyBorder());
        infoPanel = new UiInfoPanel(strRes, uiImages);
        infoPanel.showLoading();

        activePane = infoPanel.getUI();
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(BorderFactory.createEmptyBorder());
        rootPanel.add(activePane, BorderLayout.CENTER);

        setTabIcon(uiImages.getIcon(UiImage.WRITERS_MODE));
        // The listener may be called off the event dispatch thread, and refresh checks for the UI
        // thread, so such calls are queued with invokeLater.
        controller.addChangeListener(() -> {
            if (SwingUtilities.isEventDispatchThread()) {
                refresh();
            } else {
                SwingUtilities.invokeLater(this::refresh);
            }
        });
        refresh();
    }

    @Override
    public JComponent getUI() {
        return rootPanel;
    }

    private void refresh() {
        uiPreconditions.checkUiThread();
        DefaultMutableTreeNode root = controller.buildTree();
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount is read on each pass and grows as rows expand, so the loop also reaches rows
        // that earlier expansions revealed. For example, two collapsed writers give 2 rows;
        // expanding row 0 with 3 components raises the count to 5, and the loop goes on through
        // rows 1 to 4.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        // With no writers, a problem message replaces the empty tree.
        if (root.getChildCount() == 0) {
            infoPanel.setProblem(UiText.resource("ui.vss.generic.no.applications.found"));
            switchPane(infoPanel.getUI());
        } else {
            switchPane(treePane);
        }
        BasicSelectionModel selection = controller.getSelectionModel();
        // The tab icon marks whether the selection includes anything at all.
        setTabIcon(uiImages.getIcon(selection.hasInclusionRoots() ? UiImage.WRITERS_MODE_CHILD_INCLUDED : UiImage.WRITERS_MODE));
        eventBus.post(new GenericVssUiSelectionChangedEvent(selection));
    }

    private void switchPane(JComponent pane) {
        // Returns early, so refreshing with the pane already shown does not remove it and add it
        // again.
        if (pane == activePane) {
            return;
        }
        rootPanel.remove(activePane);
        activePane = pane;
        rootPanel.add(pane, BorderLayout.CENTER);
        // The root panel's child has changed, so the layout must be recomputed and the panel
        // redrawn.
        rootPanel.revalidate();
        rootPanel.repaint();
    }

    private void showContextMenu(int x, int y, Object node) {
        // Menus appear only in editable mode and only for selectable entries; clicks on anything
        // else are ignored.
        if (!controller.isEditable() || !(node instanceof DefaultMutableTreeNode)) {
            return;
        }
        Object value = ((DefaultMutableTreeNode) node).getUserObject();
        if (!(value instanceof GenericVssUiEntry) || !((GenericVssUiEntry) value).isSelectable()) {
            return;
        }
        GenericVssUiEntry entry = (GenericVssUiEntry) value;
        InclusionResult inclusion = controller.getInclusion(entry);

        // The same popup is reused, so the previous items are cleared first.
        popup.removeAll();
        JMenuItem include = new JMenuItem(strRes.getString("ui.include"));
        include.addActionListener(e -> controller.include(entry));
        JMenuItem exclude = new JMenuItem(strRes.getString("ui.exclude"));
        exclude.addActionListener(e -> controller.exclude(entry));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        clear.addActionListener(e -> controller.clear(entry));
        // For a fully included entry, the include item is passed to showIncluded before it is
        // added.
        if (inclusion == InclusionResult.Yes) {
            popup.showIncluded(include);
        }
        popup.add(include);
        popup.add(exclude);
        popup.add(clear);
        popup.show(tree, x, y);
    }

    /**
     * Rows hold GenericVssUiEntry user objects; the icon follows the entry's inclusion.
     */
    private class EntryRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // Rows whose user object is not an entry keep the default icon.
            Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
            if (userObject instanceof GenericVssUiEntry) {
                setIcon(uiImages.getIcon(icon(controller.getInclusion((GenericVssUiEntry) userObject))));
            }
            return component;
        }

        private UiImage icon(InclusionResult inclusion) {
            // Maybe means partly included; No falls to the default writer icon.
            switch (inclusion) {
                case Yes:
                    return UiImage.CHECK_GREEN;
                case Maybe:
                    return UiImage.CHECK_BLACK;
                default:
                    return UiImage.SYSTEM_STATE_WRITER;
            }
        }
    }
}
