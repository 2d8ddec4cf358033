/*
 * Builds the context menu for one Exchange tree entry by double dispatch. Each visit overload
 * calls apply, which adds include, exclude, clear and forget items bound to the controller. The
 * server overload also lets the VSS offline-mode layout add its retention items. The busy flag and
 * the entry's rule decide which items are enabled.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModePopupMenuLayout;
import com.talrotro.telemetry.TelemetryOperations;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Fills the popup menu for the tree entry it visits. Servers also get the offline retention
 * submenu.
 */
class ExchangeUiPopupMenuLayout implements ExchangeUiTreeEntryVisitor {

    private final StringResource strRes;
    private final PopupMenuView popupMenu;
    private final UiBusyProperty busy;
    private final ExchangeUiController controller;
    private final VssUiOfflineModePopupMenuLayout offlineModePopupMenuLayout;

    ExchangeUiPopupMenuLayout(StringResource strRes, TelemetryOperations telemetry, PopupMenuView popupMenu,
                              UiBusyProperty busy, ExchangeUiController controller) {
        this.strRes = strRes;
        this.popupMenu = popupMenu;
        this.busy = busy;
        this.controller = controller;
        // The offline-mode layout gets the same menu, busy flag and controller, so its items land
        // in the same popup and go to the same controller.
        this.offlineModePopupMenuLayout = new VssUiOfflineModePopupMenuLayout(strRes, popupMenu, busy,
                controller, UiText.resource("ui.exchange.offline.retention.menu"), telemetry);
    }

    private void apply(ExchangeUiTreeEntry entry) {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));
        TreeUiRule rule = entry.getRule();

        // Include and exclude act as toggles. Clicking the item that is already checked removes
        // the user's rule instead of adding it again.
        include.addActionListener(e -> {
            if (rule.isUserIncluded()) {
                controller.remove(entry);
            } else {
                controller.include(entry);
            }
        });
        exclude.addActionListener(e -> {
            if (rule.isUserExcluded()) {
                controller.remove(entry);
            } else {
                controller.exclude(entry);
            }
        });
        clear.addActionListener(e -> controller.clear(entry));
        forget.addActionListener(e -> controller.forget(entry));

        // While busy, every item is disabled. Otherwise an overruled rule blocks include, exclude
        // and clear, while forget still depends only on the controller.
        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            forget.setEnabled(false);
        } else {
            if (rule.isOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }
            forget.setEnabled(controller.mayForget(entry));
        }

        // The user's current choice is marked through the menu view before the items are added.
        if (rule.isUserIncluded()) {
            popupMenu.showIncluded(include);
        }
        if (rule.isUserExcluded()) {
            popupMenu.showExcluded(exclude);
        }

        popupMenu.add(include);
        popupMenu.add(exclude);
        // Clear appears only for entries that support it. Forget, with its separator, appears only
        // when the controller supports forgetting at all.
        if (entry.isClearSupported()) {
            popupMenu.add(clear);
        }
        if (controller.isForgetSupported()) {
            popupMenu.addSeparator();
            popupMenu.add(forget);
        }
    }

    @Override
    public void visit(ExchangeUiRoot root) {
        apply(root);
    }

    @Override
    public void visit(ExchangeUiServer server) {
        apply(server);
        offlineModePopupMenuLayout.layout(server);
    }

    @Override
    public void visit(ExchangeUiMailboxDatabase database) {
        apply(database);
    }
}
