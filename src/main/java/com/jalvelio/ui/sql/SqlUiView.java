/*
 * Swing view of the SQL selection tree. It shows either an info panel (loading, or a problem when
 * there are no servers) or the tree with a warning strip, switching between them in setModel. User
 * actions go to the controller: a right-click asks it for a context menu, which it hands back
 * through showContextMenu, and F5 asks it to reload, which it answers through setModel. The
 * constructor registers this view with the controller, and the tree stays disabled until a model
 * with servers arrives.
 */
package com.jalvelio.ui.sql;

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

public class SqlUiView extends AbstractModeView {

  private final UiPreconditions uiPreconditions;
  private final SqlUiServerController controller;
  private final JPanel rootPanel;
  private final JPanel treeRootPanel;
  private final JTree tree;
  private final PopupMenuView popup;
  private final UiBusyProperty busy;
  private final UiInfoPanel infoPanel;
  private final JPanel warningPane;
  private final UiImages uiImages;
  private JComponent activePane;
  private SqlUiPopupMenuLayoutFactory sqlUiPopupMenuLayoutFactory;

  SqlUiView(
      StringResource strRes,
      UiStyles styles,
      UiImages uiImages,
      UiPreconditions uiPreconditions,
      SqlUiServerController controller,
      SqlUiPopupMenuLayoutFactory sqlUiPopupMenuLayoutFactory) {
    this.uiPreconditions = uiPreconditions;
    this.controller = controller;
    this.uiImages = uiImages;
    this.popup = new PopupMenuView(uiImages);
    this.sqlUiPopupMenuLayoutFactory = sqlUiPopupMenuLayoutFactory;
    this.tree = new JTree();
    // The tree stays disabled until setModel receives at least one server, and it is disabled
    // again during a refresh.
    this.tree.setEnabled(false);
    this.tree.setRootVisible(true);
    this.tree.setShowsRootHandles(false);
    this.tree.setRowHeight(styles.getTreeRowHeight());
    this.tree.setCellRenderer(new SqlUiTreeEntryRenderer(new SqlUiTreeEntryRendererVisitor(
        new SqlUiRootRenderer(strRes, uiImages),
        new SqlUiServerRenderer(strRes, uiImages),
        new SqlUiInstanceRenderer(strRes, uiImages),
        new SqlUiDatabaseRenderer(strRes, uiImages)
    )));
    // TreeMouseListener reports the clicked position and entry. The controller decides whether a
    // menu appears; the restore controller, for example, shows none when the model is read-only.
    this.tree.addMouseListener(new TreeMouseListener(tree, (x, y, entry) ->
        controller.showContextMenu(x, y, (SqlUiTreeEntry) entry)));
    // A JTree must be registered with the ToolTipManager for tooltips set by its cell renderers to
    // appear.
    ToolTipManager.sharedInstance().registerComponent(this.tree);
    
    this.infoPanel = new UiInfoPanel(strRes, uiImages);
    this.infoPanel.showLoading();
    JScrollPane treeScrollPane = new JScrollPane(tree);
    treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
    final JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
    warningLabel.setForeground(Color.WHITE);
    warningPane = new JPanel(new MigLayout());
    warningPane.setBackground(styles.getWarningForeground());
    warningPane.setBorder(BorderFactory.createEmptyBorder());
    warningPane.add(warningLabel, "dock center");
    warningPane.setVisible(false);
    treeRootPanel = new JPanel(new BorderLayout());
    treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
    treeRootPanel.add(warningPane, BorderLayout.NORTH);
    treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);
    // The view starts on the info panel in its loading state, and setModel later swaps it out.
    activePane = infoPanel.getUI();
    rootPanel = new JPanel(new BorderLayout());
    rootPanel.setBorder(BorderFactory.createEmptyBorder());
    rootPanel.add(activePane, BorderLayout.CENTER);
    // F5 is bound whenever focus is anywhere inside rootPanel, not only on the tree.
    rootPanel
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
    rootPanel
        .getActionMap()
        .put(
            "refresh",
            new AbstractAction() {

              @Override
              public void actionPerformed(ActionEvent e) {
                refreshRequested();
              }
            });
    // The busy state is tied to rootPanel and uses the same UI preconditions as the view's thread
    // checks.
    this.busy = new UiBusyProperty(uiPreconditions, rootPanel);
    controller.setView(this);
  }

  /**
   * Shows a wait cursor and disables the tree. setModel restores the default cursor once the
   * controller delivers a model.
   */
  private void refreshRequested() {
    rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    tree.setEnabled(false);
    controller.loadModel();
  }

  @Override
  public JComponent getUI() {
    return rootPanel;
  }

  /**
   * The controller calls this with a new root. It listens for rule changes to update the tab icon,
   * passes the root to controller.init, replaces the Swing model, and then chooses which pane to
   * show.
   */
  public void setModel(final SqlUiRoot model) {
    model.addPropertyChangeListener("rule", e -> {
      SqlUiRoot root = (SqlUiRoot) e.getSource();
      setTabIcon(uiImages.getIcon(root.getTabIcon()));
    });
    controller.init(model);
    SqlUiTreeModel treeModel = new SqlUiTreeModel(model);
    tree.setModel(treeModel);
    // A root without servers shows a "no databases" problem in the info panel instead of an empty
    // tree.
    if (model.getChildren().isEmpty()) {
      tree.setEnabled(false);
      infoPanel.setProblem(UiText.resource("ui.sql.no.databases.found"));
      switchPane(infoPanel.getUI());
    } else {
      // Expands every server and instance pair so databases are visible at once. Each path is
      // built as [root, server, instance], matching the paths SqlUiTreeModel produces.
      model.getChildren().forEach(server -> server.getChildren().forEach(instance ->
          tree.expandPath(new TreePath(new Object[] { model, server, instance }))));
      tree.setEnabled(true);
      switchPane(treeRootPanel);
    }
    rootPanel.setCursor(Cursor.getDefaultCursor());
  }

  private void switchPane(JComponent pane) {
    // Returns early when the pane is already shown. Otherwise it removes the old pane before
    // adding the new one, and the swap needs revalidate and repaint to appear.
    if (pane == activePane) {
      return;
    }
    rootPanel.remove(activePane);
    activePane = pane;
    rootPanel.add(pane, BorderLayout.CENTER);
    rootPanel.revalidate();
    rootPanel.repaint();
  }
  
  private SqlUiPopupMenuLayout createPopupMenuLayout() {
    return sqlUiPopupMenuLayoutFactory.create(popup, busy, controller);
  }

  /**
   * The menu is rebuilt on each call: it is cleared, then the entry visits a fresh layout that
   * adds the items for its type.
   */
  void showContextMenu(int x, int y, SqlUiTreeEntry entry) {
    popup.removeAll();
    entry.accept(createPopupMenuLayout());
    popup.show(tree, x, y);
  }

  public void setBusy(boolean busy) {
    this.busy.set(busy);
  }

  /**
   * Only repaints, so changes to entry state show without replacing the model. It must run on the
   * UI thread.
   */
  void reload() {
    uiPreconditions.checkUiThread();
    tree.repaint();
  }

  void showWarning(boolean show) {
    uiPreconditions.checkUiThread();
    warningPane.setVisible(show);
    // updateUI re-applies the look and feel to the panel tree after the warning strip's visibility
    // changes.
    rootPanel.updateUI();
  }

}
