/*
 * Builds the popup menu for the current table selection. An empty selection adds nothing, a single
 * entry is handed to the per-entry layout, and a selection of several entries is first folded into
 * a ModelState summary. That summary then drives one shared menu whose actions apply to the whole
 * list. It decides the toggle behaviour and the enabled state: include or exclude removes rules
 * only when every entry already has that user choice. Forget is shown when any entry may be
 * forgotten but is enabled only when all may.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

class TablePopupMenuLayout {

    private final StringResource strRes;
    private final UiBusyProperty busy;
    private final FilesUiTableActionsController controller;
    private final PopupMenuView popup;
    private final TableEntryPopupMenuLayout entryLayout;

    TablePopupMenuLayout(StringResource strRes, UiBusyProperty busy, FilesUiTableActionsController controller,
                         PopupMenuView popup, TableEntryPopupMenuLayout entryLayout) {
        this.strRes = strRes;
        this.busy = busy;
        this.controller = controller;
        this.popup = popup;
        this.entryLayout = entryLayout;
    }

    void generate(List<? extends FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        // The loop runs once; it only dispatches the lone entry to the visitor so that a node or
        // an item gets its own menu.
        if (entries.size() == 1) {
            for (FilesUiTableEntry entry : entries) {
                entry.accept(entryLayout);
            }
        } else {
            ModelState state = calculateModelState(entries);
            generate(state, entries);
        }
    }

    /**
     * The state is computed once, when the menu opens; the action lambdas read that snapshot, not
     * the entries' rules at click time.
     */
    private void generate(ModelState state, List<? extends FilesUiTableEntry> entries) {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));

        include.addActionListener(e -> {
            // Example: two entries that are both user-included give allIncluded true, so include
            // removes both rules; if one is only excluded, allIncluded is false and include
            // applies to both.
            if (state.isAllIncluded()) {
                controller.remove(entries);
            } else {
                controller.include(entries);
            }
        });
        exclude.addActionListener(e -> {
            if (state.isAllExcluded()) {
                controller.remove(entries);
            } else {
                controller.exclude(entries);
            }
        });
        clear.addActionListener(e -> controller.clear(entries));
        forget.addActionListener(e -> controller.forget(entries));

        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            forget.setEnabled(false);
        } else {
            // isAnyOverruled also covers deleted or malware-disabled items, because build folds
            // anyDeleted into it.
            if (state.isAnyOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }

            forget.setEnabled(state.isMayForgetAll());
        }

        if (state.isAllIncluded()) {
            popup.showIncluded(include);
        }

        if (state.isAllExcluded()) {
            popup.showExcluded(exclude);
        }

        popup.add(include);
        popup.add(exclude);
        popup.add(clear);

        // Example: with three entries where only one may be forgotten, mayForgetAny is true, so
        // forget is added, but mayForgetAll is false, so it appears disabled; while busy it is
        // likewise added but disabled.
        if (controller.isForgetSupported() && state.isMayForgetAny()) {
            popup.addSeparator();
            popup.add(forget);
        }
    }

    private ModelState calculateModelState(List<? extends FilesUiTableEntry> entries) {
        ModelState.Builder builder = new ModelState.Builder();
        for (FilesUiTableEntry entry : entries) {
            // The anonymous visitor records each entry's rule flags and asks the controller
            // separately for each one, so one mayForget call is made for every selected entry.
            entry.accept(new FilesUiTableEntryVisitor() {
                @Override
                public void visit(FilesUiItem item) {
                    builder.item(item);
                    builder.mayForget(controller.mayForget(Collections.singletonList(item)));
                }

                @Override
                public void visit(FilesUiNode node) {
                    builder.node(node);
                    builder.mayForget(controller.mayForget(Collections.singletonList(node)));
                }
            });
        }
        return builder.build();
    }

    private static class ModelState {

        private final boolean allIncluded;
        private final boolean allExcluded;
        private final boolean mayForgetAll;
        private final boolean mayForgetAny;
        private final boolean anyOverruled;

        ModelState(boolean allIncluded, boolean allExcluded, boolean mayForgetAll, boolean mayForgetAny, boolean anyOverruled) {
            this.allIncluded = allIncluded;
            this.allExcluded = allExcluded;
            this.mayForgetAll = mayForgetAll;
            this.mayForgetAny = mayForgetAny;
            this.anyOverruled = anyOverruled;
        }

        boolean isAllIncluded() {
            return allIncluded;
        }

        boolean isAllExcluded() {
            return allExcluded;
        }

        boolean isMayForgetAll() {
            return mayForgetAll;
        }

        boolean isMayForgetAny() {
            return mayForgetAny;
        }

        boolean isAnyOverruled() {
            return anyOverruled;
        }

        /**
         * Starts from the identity value of each fold: true for the and-combined "all" flags and
         * false for the or-combined "any" flags. A builder given no entries would therefore report
         * all included and all excluded at once, which generate avoids by handling empty and
         * single selections itself.
         */
        static class Builder {
            boolean allIncluded = true;
            boolean allExcluded = true;
            boolean mayForgetAll = true;
            boolean mayForgetAny = false;
            boolean anyOverruled = false;
            boolean anyDeleted = false;

            void included(boolean included) {
                allIncluded &= included;
            }

            void excluded(boolean excluded) {
                allExcluded &= excluded;
            }

            void overruled(boolean overruled) {
                anyOverruled |= overruled;
            }

            void markDeleted(boolean deleted) {
                anyDeleted |= deleted;
            }

            public void item(FilesUiItem item) {
                TreeUiRule rule = item.getRule();
                included(rule.isUserIncluded());
                excluded(rule.isUserExcluded());
                overruled(rule.isOverruled());
                // Deleted and malware-disabled state exist only on items, so node() never touches
                // anyDeleted.
                markDeleted(item.isDeleted() || item.isMalwareDisabled());
            }

            public void node(FilesUiNode node) {
                TreeUiRule rule = node.getRule();
                included(rule.isUserIncluded());
                excluded(rule.isUserExcluded());
                overruled(rule.isOverruled());
            }

            void mayForget(boolean mayForget) {
                mayForgetAll &= mayForget;
                mayForgetAny |= mayForget;
            }

            ModelState build() {

                // anyDeleted has no field of its own in ModelState; it is merged into anyOverruled
                // here.
                return new ModelState(
                        allIncluded, allExcluded, mayForgetAll, mayForgetAny, (anyOverruled | anyDeleted)
                );
            }
        }
    }
}
