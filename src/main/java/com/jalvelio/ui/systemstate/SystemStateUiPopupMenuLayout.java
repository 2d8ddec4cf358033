/*
 * Builds the context menu for one tree entry. It offers include and exclude checkbox items that
 * toggle the user's own rule, plus a clear item and a forget item, each routed to the controller.
 * Enablement follows the shared busy flag, the entry's rule and the controller's forget policy.
 * apply appends to the popup passed in at construction, so each call adds another full set of
 * items.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

class SystemStateUiPopupMenuLayout {

    private final StringResource strRes;
    private final PopupMenuView popupMenu;
    private final SystemStateUiController controller;
    private final UiBusyProperty busy;

    SystemStateUiPopupMenuLayout(
            StringResource strRes,
            PopupMenuView popupMenu,
            UiBusyProperty busy,
            SystemStateUiController controller
    ) {
        this.strRes = strRes;
        this.popupMenu = popupMenu;
        this.busy = busy;
        this.controller = controller;
    }

    public void apply(SystemStateUiTreeEntry entry) {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));

        TreeUiRule rule = entry.getRule();

        // Both checkboxes act as toggles: picking the state that is already the user's rule
        // removes that rule instead of applying it again, so a second click on a checked Include
        // undoes the inclusion.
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

        // While busy every item is disabled; otherwise an overruled rule blocks include, exclude
        // and clear, but forget still follows controller.mayForget, which the restore controller
        // always answers false.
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

        // The item matching the entry's current user rule is handed to the popup view before
        // either item is added.
        if (rule.isUserIncluded()) {
            popupMenu.showIncluded(include);
        }
        if (rule.isUserExcluded()) {
            popupMenu.showExcluded(exclude);
        }

        popupMenu.add(include);
        popupMenu.add(exclude);

        // Clear appears only for entries that support it, and forget, set off by a separator, only
        // when the controller supports forgetting at all.
        if (entry.isClearSupported()) {
            popupMenu.add(clear);
        }
        if (controller.isForgetSupported()) {
            popupMenu.addSeparator();
            popupMenu.add(forget);
        }
    }
}
