/*
 * Fills a popup menu for one selected table entry, acting as a visitor so that folder-like nodes
 * and leaf items each get their own menu. Each visit builds the menu items and wires their actions
 * to the controller with a one-element list. It disables items while the busy flag is set or the
 * rule is overruled and marks the user's current include or exclude choice through the popup. It
 * then adds the items in a fixed order, with optional sections guarded by controller capability
 * checks. Include and exclude act as toggles: choosing the one that is already the user's choice
 * removes the rule instead.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;
import com.sun.jna.Platform;

import java.util.Collections;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class TableEntryPopupMenuLayout implements FilesUiTableEntryVisitor {

    private final StringResource strRes;
    private final PopupMenuView popup;
    private final UiBusyProperty busy;
    private final FilesUiTableActionsController controller;

    TableEntryPopupMenuLayout(StringResource strRes, PopupMenuView popup, UiBusyProperty busy, FilesUiTableActionsController controller) {
        this.strRes = strRes;
        this.popup = popup;
        this.busy = busy;
        this.controller = controller;
    }

    /**
     * As written this yields an empty menu, so isFilterMenuPopulated is false and the filters
     * submenu is skipped; an override can supply entries.
     */
    JMenu createFiltersMenu(FilesUiNode node, boolean overruled) {
        return new JMenu();
    }

    private boolean isFilterMenuPopulated(JMenu filters) {
        return controller.isFiltersSupported() && filters.getMenuComponentCount() > 0;
    }

    @Override
    public void visit(FilesUiNode node) {
        TreeUiRule rule = node.getRule();

        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenu filters = createFiltersMenu(node, rule.isOverruled());
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
        // The label key depends on the OS as JNA reports it: a Windows-specific key on Windows and
        // a file-manager key elsewhere.
        JMenuItem show = new JMenuItem(strRes.getString(Platform.isWindows() ? "ui.show.in.explorer" : "ui.show.in.files"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));
        JMenuItem edit = new JMenuItem(strRes.getString("ui.edit"));

        // Toggle: if the user already included this node, clicking again removes the rule rather
        // than including it a second time.
        include.addActionListener(e -> {
            if (rule.isUserIncluded()) {
                controller.remove(Collections.singletonList(node));
            } else {
                controller.include(Collections.singletonList(node));
            }
        });
        exclude.addActionListener(e -> {
            if (rule.isUserExcluded()) {
                controller.remove(Collections.singletonList(node));
            } else {
                controller.exclude(Collections.singletonList(node));
            }
        });
        clear.addActionListener(e -> controller.clear(Collections.singletonList(node)));
        forget.addActionListener(e -> controller.forget(Collections.singletonList(node)));
        refresh.addActionListener(e -> controller.refresh(node));
        show.addActionListener(e -> controller.show(node));
        edit.addActionListener(e -> controller.edit(node));

        // Declared outside the busy branch because it also decides, further down, whether the
        // forget item is added at all; while busy it is false, so forget is hidden rather than
        // just disabled.
        boolean mayForgetAny;
        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            show.setEnabled(false);
            clear.setEnabled(false);
            refresh.setEnabled(false);

            mayForgetAny = false;
            forget.setEnabled(false);
        } else {
            // An overruled rule disables include, exclude and clear but leaves refresh and show
            // enabled.
            if (rule.isOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }

            // Asked only when not busy, with the same one-element list that the forget action uses
            // later.
            mayForgetAny = controller.mayForget(Collections.singletonList(node));
            forget.setEnabled(mayForgetAny);
        }

        // Lets the popup mark the include item as the user's current choice before it is added.
        if (rule.isUserIncluded()) {
            popup.showIncluded(include);
        }

        if (rule.isUserExcluded()) {
            popup.showExcluded(exclude);
        }

        popup.add(include);
        popup.add(exclude);
        if (isFilterMenuPopulated(filters)) {
            popup.add(filters);
        }
        popup.addSeparator();
        popup.add(clear);

        // Each optional section brings its own leading separator, so a section that is left out
        // leaves no stray divider.
        if (controller.isRefreshSupported()) {
            popup.addSeparator();
            popup.add(refresh);
        }

        if (controller.isShowSupported(node)) {
            popup.addSeparator();
            popup.add(show);
        }

        FilesUiNode.Type type = node.getType();
        if (type.equals(FilesUiNode.Type.NETWORK)
                && controller.isEditSupported()) {
            popup.addSeparator();
            popup.add(edit);
        }

        if (controller.isForgetSupported()
                && mayForgetAny) {
            popup.addSeparator();
            popup.add(forget);
        }
    }

    @Override
    public void visit(FilesUiItem item) {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));
        JMenuItem show = new JMenuItem(strRes.getString(Platform.isWindows() ? "ui.show.in.explorer" : "ui.show.in.files"));

        TreeUiRule rule = item.getRule();

        include.addActionListener(e -> {
            if (rule.isUserIncluded()) {
                controller.remove(Collections.singletonList(item));
            } else {
                controller.include(Collections.singletonList(item));
            }
        });
        exclude.addActionListener(e -> {
            if (rule.isUserExcluded()) {
                controller.remove(Collections.singletonList(item));
            } else {
                controller.exclude(Collections.singletonList(item));
            }
        });
        // Unlike the node menu, clear on an item calls remove, not clear.
        clear.addActionListener(e -> controller.remove(Collections.singletonList(item)));
        forget.addActionListener(e -> controller.forget(Collections.singletonList(item)));
        show.addActionListener(e -> controller.show(item));

        boolean mayForgetAny;
        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            show.setEnabled(false);
            clear.setEnabled(false);

            mayForgetAny = false;
            forget.setEnabled(false);
        } else {
            // Deleted or malware-disabled items are treated like overruled ones: their rule
            // actions are disabled, though forget still depends on mayForget.
            if (rule.isOverruled() || item.isDeleted() || item.isMalwareDisabled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }

            mayForgetAny = controller.mayForget(Collections.singletonList(item));
            forget.setEnabled(mayForgetAny);
        }

        if (rule.isUserIncluded()) {
            popup.showIncluded(include);
        }

        if (rule.isUserExcluded()) {
            popup.showExcluded(exclude);
        }

        popup.add(include);
        popup.add(exclude);
        popup.add(clear);

        // Item menus place forget before show, the reverse of the node menu's order.
        if (controller.isForgetSupported() && mayForgetAny) {
            popup.addSeparator();
            popup.add(forget);
        }

        if (controller.isShowSupported(item)) {
            popup.addSeparator();
            popup.add(show);
        }
    }
}
