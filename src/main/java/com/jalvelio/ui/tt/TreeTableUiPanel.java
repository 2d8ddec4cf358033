/*
 * Builds a Swing master-detail view over a tree of entries and passes user actions to a
 * controller, which answers through the methods of the view interface. setModel loads a root into
 * the tree and calls controller.init. A tree selection then runs activate, which records
 * activeEntry, shows its detail, updates the navigation bar and sets the button states.
 * activeEntry drives navigation, refresh and add, while editEntry, set by showEditPanel, drives
 * edit and remove. The methods that check the UI thread throw when called from any other thread.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Master-detail panel of the tree-table: a navigation bar, the tree of containers and folders on
 * the left and, on the right, the detail of the active tree entry (the table of its children or a
 * detail view chosen by the entry's detail key) with the edit controls of the entry below it.
 *
 * @param <View>           the view type the controller is written against (implemented by the subclass)
 * @param <ContainerEntry> root entry type
 * @param <BaseEntry>      abstract entry type
 * @param <TreeEntry>      tree-pane entry type
 * @param <TableEntry>     table-view entry type
 */
public abstract class TreeTableUiPanel<View extends TreeTableUiMasterDetailView<BaseEntry, TreeEntry, TableEntry>,
                                       ContainerEntry extends TreeTableUiContainer,
                                       BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends AbstractModeView
        implements TreeTableUiMasterDetailView<BaseEntry, TreeEntry, TableEntry> {

    /**
     * Card names in controlsPanel: the first shows a blank panel, the second shows the edit and
     * remove buttons.
     */
    private static final String EMPTY_CONTROLS = "empty";
    private static final String EDIT_CONTROLS = "edit";

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    private final TreeTableUiTable<BaseEntry, TreeEntry, TableEntry> table;
    private final TreeTableUiCustomView<ContainerEntry, TreeEntry, TableEntry> customView;
    private final TreeTableUiController<View, ContainerEntry, BaseEntry, TreeEntry, TableEntry> controller;
    /**
     * Detail views keyed by view name, filled once in the constructor. If two views share a name,
     * the later one replaces the earlier in this map.
     */
    private final Map<String, TreeTableUiDetailView> detailViews = Maps.newHashMap();

    private final JPanel rootPanel;
    private final JPanel navigationBar;
    private final JButton upButton;
    private final JButton refreshButton;
    private final JButton addButton;
    private final JTree tree;
    private final JPanel detailPanel;
    private final CardLayout detailLayout;
    private final JLabel detailTitle;
    private final JPanel controlsPanel;
    private final CardLayout controlsLayout;
    private final JButton editButton;
    private final JButton removeButton;
    private final PopupMenuView popup;
    private final UiBusyProperty busy;

    /**
     * Stays null until setModel is called; navigateTo does nothing and isEntryExpanded returns
     * false while it is null.
     */
    private TreeTableUiTreeModel<BaseEntry, TreeEntry, TableEntry> treeModel;
    private ContainerEntry root;
    /**
     * The entry whose detail is shown. Only activate sets it, and setModel clears it; setDetail
     * ignores every other entry.
     */
    private TreeEntry activeEntry;
    /**
     * The entry the edit and remove buttons act on. It can differ from activeEntry and is cleared
     * by showEmptyPanel and setModel.
     */
    private TreeEntry editEntry;

    /**
     * The only unchecked cast is (View) this at the end of the constructor, so a subclass has to
     * implement View.
     */
    @SuppressWarnings("unchecked")
    protected TreeTableUiPanel(StringResource strRes,
                               UiStyles styles,
                               UiImages uiImages,
                               UiPreconditions uiPreconditions,
                               TreeTableUiTable<BaseEntry, TreeEntry, TableEntry> table,
                               TreeTableUiCustomView<ContainerEntry, TreeEntry, TableEntry> customView,
                               TreeTableUiController<View, ContainerEntry, BaseEntry, TreeEntry, TableEntry> controller,
                               TreeTableUiDetailView... detailViews) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.table = table;
        this.customView = customView;
        this.controller = controller;

        rootPanel = new JPanel(new MigLayout("ins 0, fill", "[fill]", "[][fill, grow]"));
        busy = new UiBusyProperty(uiPreconditions, rootPanel);
        popup = new PopupMenuView(uiImages);

        // Navigation bar: the buttons first, then one node button per entry on the active path.
        navigationBar = new JPanel(new TreeTableUiNavigationBarLayout());
        upButton = new JButton(strRes.getString("ui.tt.navigation.up"));
        upButton.addActionListener(e -> navigateToParent());
        refreshButton = new JButton(strRes.getString("ui.tt.navigation.refresh"));
        refreshButton.addActionListener(e -> {
            if (activeEntry != null) {
                controller.refresh(activeEntry);
            }
        });
        // The refresh button's visibility is decided once here; updateButtons only changes whether
        // it is enabled.
        refreshButton.setVisible(controller.isRefreshSupported());
        addButton = new JButton(customView.getAddButtonText().toText(strRes));
        addButton.addActionListener(e -> {
            if (activeEntry != null) {
                controller.add(activeEntry);
            }
        });
        navigationBar.add(upButton, TreeTableUiNavigationBarLayout.BUTTON);
        navigationBar.add(refreshButton, TreeTableUiNavigationBarLayout.BUTTON);
        navigationBar.add(addButton, TreeTableUiNavigationBarLayout.BUTTON);

        // Tree of the containers and folders.
        tree = new JTree(new DefaultTreeModel(null));
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(styles.getTreeRowHeight());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(customView.createCellRenderer());
        // Only a non-null new lead path activates an entry, so clearing the selection leaves
        // activeEntry as it was.
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                activate((TreeEntry) path.getLastPathComponent());
            }
        });
        // treeWillExpand runs before expansion. A veto here means treeExpanded, and so
        // controller.expand, is never called for that node.
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                TreeEntry entry = (TreeEntry) event.getPath().getLastPathComponent();
                if (!controller.canExpand(entry)) {
                    // Children not known yet: start loading them and expand on a later click.
                    controller.select(entry);
                    throw new ExpandVetoException(event);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                controller.expand((TreeEntry) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                controller.collapse((TreeEntry) event.getPath().getLastPathComponent());
            }
        });
        // The popup trigger comes on mouse press on some platforms and on release on others, so
        // both events are passed to showTreePopup.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showTreePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showTreePopup(e);
            }
        });

        // Detail area: the table, an empty card and one card per detail view.
        detailLayout = new CardLayout();
        detailPanel = new JPanel(detailLayout);
        // The table card is registered under the FILE_TABLE_VIEW name itself, while the other
        // cards use getViewName; setDetail shows cards by those same names.
        detailPanel.add(new JScrollPane(table), TreeTableUiDetailKey.FILE_TABLE_VIEW);
        detailPanel.add(new JPanel(), TreeTableUiDetailKey.EMPTY_DETAIL_KEY.getViewName());
        for (TreeTableUiDetailView detailView : detailViews) {
            String name = detailView.getKey().getViewName();
            this.detailViews.put(name, detailView);
            detailPanel.add(detailView.getUI(), name);
        }
        detailTitle = new JLabel();
        detailTitle.setFont(styles.getBoldFont());

        // Edit controls of the active entry, hidden unless showEditPanel is called.
        editButton = new JButton(strRes.getString("ui.tt.edit"));
        editButton.addActionListener(e -> {
            if (editEntry != null) {
                controller.edit(editEntry);
            }
        });
        removeButton = new JButton(strRes.getString("ui.tt.remove"));
        removeButton.addActionListener(e -> removeEditEntry());
        JPanel editControls = new JPanel(new MigLayout("ins 4", "[][]push", "[]"));
        editControls.add(editButton);
        editControls.add(removeButton);
        controlsLayout = new CardLayout();
        controlsPanel = new JPanel(controlsLayout);
        controlsPanel.add(new JPanel(), EMPTY_CONTROLS);
        controlsPanel.add(editControls, EDIT_CONTROLS);

        JPanel rightPanel = new JPanel(new MigLayout("ins 0, fill", "[fill]", "[][fill, grow][]"));
        // Hidemode 3 makes the hidden title take no space, so the detail panel moves up to fill
        // it.
        rightPanel.add(detailTitle, "wrap, hidemode 3");
        rightPanel.add(detailPanel, "wrap");
        rightPanel.add(controlsPanel);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), rightPanel);
        // When the split pane is resized, the tree side gets 30% of the extra width and the detail
        // side gets the rest.
        splitPane.setResizeWeight(0.3);
        splitPane.setContinuousLayout(true);

        rootPanel.add(navigationBar, "wrap");
        rootPanel.add(splitPane);

        // Order matters here: the table and the buttons are put into their no-entry state first
        // (up and refresh disabled, add hidden), and the controller is given the view last, once
        // every component it may call back into exists.
        table.setEmptyDataModel();
        updateButtons();
        controller.setView((View) this);
    }

    @Override
    public JComponent getUI() {
        return rootPanel;
    }

    /**
     * Shows the given root in the tree and hands it to the controller, which loads it and picks
     * the first active entry.
     */
    public void setModel(ContainerEntry root) {
        uiPreconditions.checkUiThread();
        // The old entries are dropped before controller.init, so no callback made during init can
        // act on entries from the previous root.
        this.root = root;
        this.activeEntry = null;
        this.editEntry = null;
        table.setEmptyDataModel();
        treeModel = customView.createModel(root);
        tree.setModel(treeModel);
        updateTabIcon();
        // The tab icon follows the root's rule property: each change to it asks the controller for
        // a new icon.
        root.addPropertyChangeListener(TreeTableUiContainer.RULE_PROPERTY_NAME, e -> updateTabIcon());
        controller.init(root);
    }

    private void updateTabIcon() {
        if (root != null) {
            setTabIcon(uiImages.getIcon(controller.getTabIcon(root)));
        }
    }

    /**
     * activeEntry has to be set before setDetail, because setDetail returns early for any entry
     * that is not the active one.
     */
    private void activate(TreeEntry entry) {
        activeEntry = entry;
        controller.select(entry);
        setDetail(entry);
        controller.setControls(entry);
        updateNavigationBar();
        updateButtons();
    }

    private void navigateToParent() {
        if (activeEntry != null && activeEntry.getParent() != null) {
            navigateTo(activeEntry.getParent());
        }
    }

    private void removeEditEntry() {
        if (editEntry == null) {
            return;
        }
        // Column 0's class in the table model decides whether editEntry is also a table entry.
        // Only in that case is it handed to controller.forget as a one-element list; otherwise the
        // click does nothing.
        Class<?> tableEntryClass = table.getModel().getColumnClass(0);
        if (tableEntryClass.isInstance(editEntry)) {
            @SuppressWarnings("unchecked")
            TableEntry entry = (TableEntry) editEntry;
            controller.forget(Collections.singletonList(entry));
        }
    }

    private void showTreePopup(MouseEvent e) {
        // Goes on only for a platform popup trigger or a right-button press. A right-button
        // release that is not a popup trigger is ignored.
        if (!e.isPopupTrigger() && !(SwingUtilities.isRightMouseButton(e) && e.getID() == MouseEvent.MOUSE_PRESSED)) {
            return;
        }
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        // The clicked row is selected first, so through the selection listener it becomes the
        // active entry before the menu is built.
        tree.setSelectionPath(path);
        @SuppressWarnings("unchecked")
        TreeEntry entry = (TreeEntry) path.getLastPathComponent();
        controller.showTreeContextMenu(e.getX(), e.getY(), entry);
    }

    private void updateNavigationBar() {
        // Removes the node buttons of the previous path; the buttons stay.
        for (java.awt.Component component : navigationBar.getComponents()) {
            if (component != upButton && component != refreshButton && component != addButton) {
                navigationBar.remove(component);
            }
        }
        List<TreeEntry> path = Lists.newArrayList();
        // Walks from the active entry up through its parents, inserting each at the front; for
        // root, folder, sub the buttons come out in the order root, folder, sub.
        for (TreeEntry entry = activeEntry; entry != null; entry = entry.getParent()) {
            path.add(0, entry);
        }
        for (TreeEntry entry : path) {
            JButton node = new JButton(entry.getName().toText(strRes));
            node.setBorder(new TreeTableUiNavigationNodeBorder());
            node.setContentAreaFilled(false);
            node.addActionListener(e -> navigateTo(entry));
            navigationBar.add(node, TreeTableUiNavigationBarLayout.NODE);
        }
        navigationBar.revalidate();
        navigationBar.repaint();
    }

    private void updateButtons() {
        upButton.setEnabled(activeEntry != null && activeEntry.getParent() != null);
        refreshButton.setEnabled(activeEntry != null);
        // With no active entry, or when the controller does not support editing entries, the add
        // button is hidden. Otherwise the controller's mode decides: HIDDEN hides it, ENABLED
        // enables it, and any other mode shows it disabled.
        UiShowMode addMode = (activeEntry == null || !controller.isEditEntrySupported())
                ? UiShowMode.HIDDEN
                : controller.canAdd(activeEntry);
        addButton.setVisible(addMode != UiShowMode.HIDDEN);
        addButton.setEnabled(addMode == UiShowMode.ENABLED);
    }

    @Override
    public void setDetail(TreeEntry entry) {
        uiPreconditions.checkUiThread();
        // A call for an entry that is no longer active changes nothing, so it cannot replace the
        // detail of the current selection.
        if (entry != activeEntry) {
            return;
        }
        TreeTableUiDetailKey key = entry.getDetail();
        String viewName = key.getViewName();
        // There are three outcomes: a registered detail view for the key, the file table, or the
        // empty card. The table is emptied whenever it is not the card shown.
        TreeTableUiDetailView detailView = detailViews.get(viewName);
        if (detailView != null) {
            table.setEmptyDataModel();
            detailView.setModel(entry);
            detailTitle.setText(detailView.getTitle().toText(strRes));
            detailTitle.setVisible(true);
            detailLayout.show(detailPanel, viewName);
        } else if (TreeTableUiDetailKey.FILE_TABLE_VIEW.equals(viewName)) {
            // Only COMPACT_DETAIL_KEY gets the compact table model; any other key that names the
            // table view gets the full model.
            if (key == TreeTableUiDetailKey.COMPACT_DETAIL_KEY) {
                table.setCompactDataModel(entry);
            } else {
                table.setFullDataModel(entry);
            }
            detailTitle.setText(key.isShowPath() ? entry.getPath().getDisplayName() : "");
            detailTitle.setVisible(key.isShowPath());
            detailLayout.show(detailPanel, TreeTableUiDetailKey.FILE_TABLE_VIEW);
        } else {
            table.setEmptyDataModel();
            detailTitle.setVisible(false);
            detailLayout.show(detailPanel, TreeTableUiDetailKey.EMPTY_DETAIL_KEY.getViewName());
        }
        updateButtons();
    }

    @Override
    public void navigateTo(TreeEntry entry) {
        uiPreconditions.checkUiThread();
        if (treeModel == null || entry == null) {
            return;
        }
        TreePath path = treeModel.getEntryPath(entry);
        // The parent is expanded first so that the entry's row exists in the tree before it is
        // selected and scrolled to.
        if (path.getParentPath() != null) {
            tree.expandPath(path.getParentPath());
        }
        if (entry == activeEntry) {
            // Selecting the same path again fires no event, so the detail is refreshed here.
            activate(entry);
        } else {
            tree.setSelectionPath(path);
        }
        tree.scrollPathToVisible(path);
    }

    @Override
    public TreeEntry getActiveTreeEntry() {
        return activeEntry;
    }

    @Override
    public void reload() {
        uiPreconditions.checkUiThread();
        // Rebuilds the active entry's detail from its current state, then repaints the tree and
        // table so changed entries are drawn again.
        if (activeEntry != null) {
            setDetail(activeEntry);
        }
        tree.repaint();
        table.repaint();
    }

    @Override
    public boolean isEntryExpanded(TreeEntry unit) {
        // Returns false before any model is set.
        return treeModel != null && tree.isExpanded(treeModel.getEntryPath(unit));
    }

    @Override
    public EditFiltersRequestEvent createEditFiltersRequestEvent() {
        return new EditFiltersRequestEvent(rootPanel);
    }

    @Override
    public void showTableContextMenu(int x, int y, List<? extends TableEntry> items) {
        popup.removeAll();
        customView.createTableContextMenu(items, popup, busy);
        // The menu is shown only if the custom view added at least one item, so an empty popup
        // never appears.
        if (popup.getComponentCount() > 0) {
            popup.show(table, x, y);
        }
    }

    @Override
    public void showTreeContextMenu(int x, int y, TreeEntry treeNode) {
        popup.removeAll();
        customView.createTreeContextMenu(treeNode, popup, busy);
        if (popup.getComponentCount() > 0) {
            popup.show(tree, x, y);
        }
    }

    @Override
    public boolean confirmAction(TreeTableUiConfirmation confirmation) {
        int answer = JOptionPane.showConfirmDialog(rootPanel,
                confirmation.getMessageText().toText(strRes),
                confirmation.getTitleText().toText(strRes),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only YES returns true; NO or closing the dialog returns false.
        return answer == JOptionPane.YES_OPTION;
    }

    @Override
    public void showEmptyPanel() {
        editEntry = null;
        controlsLayout.show(controlsPanel, EMPTY_CONTROLS);
    }

    @Override
    public void showEditPanel(TreeEntry newEntry) {
        editEntry = newEntry;
        // The controller's modes are applied the same way as for the add button: HIDDEN hides a
        // button, ENABLED enables it, and any other mode leaves it visible but disabled.
        UiShowMode editMode = controller.canEdit(newEntry);
        UiShowMode removeMode = controller.canRemove(newEntry);
        editButton.setVisible(editMode != UiShowMode.HIDDEN);
        editButton.setEnabled(editMode == UiShowMode.ENABLED);
        removeButton.setVisible(removeMode != UiShowMode.HIDDEN);
        removeButton.setEnabled(removeMode == UiShowMode.ENABLED);
        controlsLayout.show(controlsPanel, EDIT_CONTROLS);
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy.set(busy);
        // Only the tree and the table are disabled while busy; the buttons keep their state.
        tree.setEnabled(!busy);
        table.setEnabled(!busy);
    }
}
