/*
 * Builds the Hyper-V mode panel: a tree of servers, hosts and virtual machines inside a
 * border-layout root panel, with an info panel shown while loading or when nothing is found. The
 * controller drives the view. The constructor registers this view with the controller, and F5 asks
 * the controller to load again. The controller later hands back a model through setModel, which
 * swaps the info panel for the tree. Context menus are built on each click by visiting the clicked
 * entry with a fresh layout.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.TreeMouseListener;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.app.UiDeveloperMode;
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
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class HyperVUiView extends AbstractModeView {

  private final UiImages uiImages;
  private final UiPreconditions uiPreconditions;
  private final HyperVUiController controller;
  private final JPanel rootPanel;
  private final JPanel treeRootPanel;
  private final JTree tree;
  private final PopupMenuView popup;
  private final HyperVUiPopupMenuLayoutFactory hyperVUiPopupMenuLayoutFactory;
  private final UiBusyProperty busy;
  private final UiInfoPanel infoPanel;
  private final JPanel warningPane;

  /**
   * Whichever of the info panel or the tree panel currently sits in the centre of rootPanel;
   * switchPane keeps this field in step with the panel.
   */
  private JComponent activePane;

  HyperVUiView(StringResource strRes,
               UiImages uiImages,
               UiStyles uiStyles,
               UiPreconditions uiPreconditions,
               UiDeveloperMode featureFlags,
               HyperVUiController controller,
               HyperVUiPopupMenuLayoutFactory hyperVUiPopupMenuLayoutFactory) {
    this.uiImages = uiImages;
    this.uiPreconditions = uiPreconditions;
    this.controller = controller;
    popup = new PopupMenuView(uiImages);
    this.hyperVUiPopupMenuLayoutFactory = hyperVUiPopupMenuLayoutFactory;

    tree = new JTree();
    // An empty model and a disabled tree are used until setModel supplies real data.
    tree.setModel(new DefaultTreeModel(null));
    tree.setEnabled(false);
    // The root stays hidden, so servers appear as the top-level nodes with expand handles.
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new HyperVUiTreeEntryRenderer(new HyperVUiTreeEntryRendererVisitor
            (new HyperVUiRootRenderer(strRes, uiImages),
                    new HyperVUiServerRenderer(strRes, uiImages),
                    new HyperVUiHostRenderer(strRes, uiImages),
                    new HyperVUiVirtualMachineRenderer(strRes,
                            uiImages,
                            featureFlags)
            )
    ));
    // Clicks on a tree entry pass the coordinates and the entry to the controller.
    tree.addMouseListener(new TreeMouseListener(tree, (x, y, entry) ->
            controller.showContextMenu(x, y, (HyperVUiTreeEntry) entry)));
    // A JTree must be registered with the tooltip manager before cell tooltips can appear.
    ToolTipManager.sharedInstance().registerComponent(tree);

    infoPanel = new UiInfoPanel(strRes, uiImages);
    infoPanel.showLoading();

    JScrollPane treeScrollPane = new JScrollPane(tree);
    treeScrollPane.setBorder(BorderFactory.createEmptyBorder());

    JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
    warningLabel.setForeground(Color.WHITE);
    warningPane = new JPanel(new MigLayout());
    warningPane.setBackground(uiStyles.getWarningForeground());
    warningPane.setBorder(BorderFactory.createEmptyBorder());
    warningPane.add(warningLabel, "dock center");
    // Hidden until showWarning(true) is called.
    warningPane.setVisible(false);

    treeRootPanel = new JPanel(new BorderLayout());
    treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
    treeRootPanel.add(warningPane, BorderLayout.NORTH);
    treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);

    // Starts on the loading info panel set up above.
    activePane = infoPanel.getUI();

    rootPanel = new JPanel(new BorderLayout());
    rootPanel.setBorder(BorderFactory.createEmptyBorder());
    rootPanel.add(activePane, BorderLayout.CENTER);

    // Bind F5 to our refresh method
    rootPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");

    rootPanel.getActionMap().put("refresh", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        refreshRequested();
      }
    });

    busy = new UiBusyProperty(uiPreconditions, rootPanel);
    // Registration comes last, so the controller receives a fully built view.
    controller.setView(this);
  }

  //Event-handler
  private void refreshRequested() {
    // The wait cursor and the disabled tree stay in place until setModel restores them after the
    // controller loads.
    rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    tree.setEnabled(false);
    controller.loadModel();
  }

  @Override
  public JComponent getUI() {
    return rootPanel;
  }

  public void setModel(HyperVUiRoot model) {
    // Keeps the tab icon in step with changes to the root's rule.
    model.addPropertyChangeListener("rule", e -> {
      HyperVUiRoot root = (HyperVUiRoot) e.getSource();
      setTabIcon(uiImages.getIcon(root.getTabIcon()));
    });
    // The controller is initialised before the tree model attaches its callback to the root.
    controller.init(model);
    HyperVUiTreeModel treeModel = new HyperVUiTreeModel(model);
    tree.setModel(treeModel);
    // With no servers, the "no components" problem is shown instead of an empty tree, and the tree
    // stays disabled.
    if (model.getChildren().isEmpty()) {
      tree.setEnabled(false);
      infoPanel.setProblem(UiText.resource("ui.hyperv.no.components.found"));
      switchPane(infoPanel.getUI());
    } else {
      model.getChildren().forEach(server ->
          tree.expandPath(new TreePath(new Object[]{model, server}))
      );
      tree.setEnabled(true);
      switchPane(treeRootPanel);
    }
    // Restores the cursor set by refreshRequested, on both branches.
    rootPanel.setCursor(Cursor.getDefaultCursor());
  }

  private void switchPane(JComponent pane) {
    // When the pane is already showing, the remove, add and relayout steps are skipped.
    if (pane == activePane) {
      return;
    }
    rootPanel.remove(activePane);
    activePane = pane;
    rootPanel.add(pane, BorderLayout.CENTER);
    rootPanel.revalidate();
    rootPanel.repaint();
  }

  private HyperVUiPopupMenuLayout createPopupMenuLayout() {
    return hyperVUiPopupMenuLayoutFactory.create(controller, popup, busy);
  }

  public void showContextMenu(int x, int y, HyperVUiTreeEntry entry) {
    popup.removeAll();
    // The layout acts as a visitor and fills the cleared popup with items for the entry's type.
    entry.accept(createPopupMenuLayout());
    popup.show(tree, x, y);
  }

  public void setBusy(boolean busy) {
    this.busy.set(busy);
  }

  void reload() {
    // Guarded by uiPreconditions.checkUiThread, like showWarning.
    uiPreconditions.checkUiThread();
    tree.repaint();
  }

  void showWarning(boolean show) {
    uiPreconditions.checkUiThread();
    warningPane.setVisible(show);
    // updateUI makes the panel lay out again with the warning bar's new visibility.
    rootPanel.updateUI();
  }
}
