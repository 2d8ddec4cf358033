/*
 * Fills a context menu for one Hyper-V tree entry, as a visitor dispatched by entry type. Every
 * entry gets include and exclude check items, plus clear when the entry supports it and forget
 * when the controller does. A server also gets the offline-retention items from the shared VSS
 * layout. Clicks go straight to the controller, and the busy flag and the entry's rule decide
 * which items are enabled.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModePopupMenuLayout;
import com.talrotro.telemetry.TelemetryOperations;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

class HyperVUiPopupMenuLayout implements HyperVUiTreeEntryVisitor {

  private final StringResource strRes;
  private final PopupMenuView popupMenu;
  private final HyperVUiController controller;
  private final UiBusyProperty busy;
  private final VssUiOfflineModePopupMenuLayout offlineModePopupMenuLayout;

  HyperVUiPopupMenuLayout(StringResource strRes, TelemetryOperations telemetry,
                          HyperVUiController controller, PopupMenuView popupMenu,
                          UiBusyProperty busy) {
    this.strRes = strRes;
    this.popupMenu = popupMenu;
    this.busy = busy;
    this.controller = controller;
    this.offlineModePopupMenuLayout = new VssUiOfflineModePopupMenuLayout(strRes, popupMenu, busy,
                                                                          controller, UiText.resource("ui.hyperv.offline.retention.menu"), telemetry);
  }

  private void apply(HyperVUiTreeEntry entry) {
    JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
    JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
    JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
    JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));

    TreeUiRule rule = entry.getRule();

    // The rule is captured when the menu is built, so clicking include on an already user-included
    // entry removes that rule instead of adding it again; include acts as a toggle.
    include.addActionListener(e -> {
      if (rule.isUserIncluded()) {
        controller.remove(entry);
      }
      else {
        controller.include(entry);
      }
    });

    // Exclude toggles the same way: an existing user exclusion is removed, otherwise the entry is
    // excluded.
    exclude.addActionListener(e -> {
      if (rule.isUserExcluded()) {
        controller.remove(entry);
      }
      else {
        controller.exclude(entry);
      }
    });

    clear.addActionListener(e -> controller.clear(entry));

    forget.addActionListener(e -> controller.forget(entry));

    // While busy, every item is disabled, including forget; mayForget is consulted only when not
    // busy.
    if (busy.get()) {
      include.setEnabled(false);
      exclude.setEnabled(false);
      clear.setEnabled(false);
      forget.setEnabled(false);
    }
    else {
      // An overruled rule cannot be changed from here, so include, exclude and clear are disabled,
      // while forget still follows mayForget.
      if (rule.isOverruled()) {
        include.setEnabled(false);
        exclude.setEnabled(false);
        clear.setEnabled(false);
      }
      forget.setEnabled(controller.mayForget(entry));
    }

    // Hands the check item for the entry's current user state to the menu view before the items
    // are added.
    if (rule.isUserIncluded()) {
      popupMenu.showIncluded(include);
    }
    if (rule.isUserExcluded()) {
      popupMenu.showExcluded(exclude);
    }

    popupMenu.add(include);
    popupMenu.add(exclude);
    if (entry.isClearSupported()) {
      popupMenu.add(clear);
    }
    // The separator is added only together with forget, so controllers without forget get no
    // trailing separator.
    if (controller.isForgetSupported()) {
      popupMenu.addSeparator();
      popupMenu.add(forget);
    }
  }

  @Override
  public void visit(HyperVUiRoot root) {
    apply(root);
  }

  @Override
  public void visit(HyperVUiServer server) {
    apply(server);
    // Runs after apply, so the offline-mode items appear below the standard ones.
    offlineModePopupMenuLayout.layout(server);
  }

  @Override
  public void visit(HyperVUiHost host) {
    apply(host);
  }

  @Override
  public void visit(HyperVUiVirtualMachine vm) {
    apply(vm);
  }
}
