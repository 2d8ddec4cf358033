package com.jalvelio.ui.components;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu of the selection trees and tables. Besides the plain menu, it marks the items that
 * match the state already in force: a green tick for included, a red tick for excluded and a black
 * tick for a sub-menu holding a set state.
 */
public class PopupMenuView extends JPopupMenu {

    private final Icon includedIcon;
    private final Icon excludedIcon;
    private final Icon selectedIcon;

    /**
     * The icons are looked up once per menu and shared by all of its items.
     */
    public PopupMenuView(UiImages uiImages) {
        this.includedIcon = uiImages.getIcon(UiImage.CHECK_GREEN);
        this.excludedIcon = uiImages.getIcon(UiImage.CHECK_RED);
        this.selectedIcon = uiImages.getIcon(UiImage.CHECK_BLACK);
    }

    public void showIncluded(JMenuItem item) {
        mark(item, includedIcon);
    }

    public void showExcluded(JMenuItem item) {
        mark(item, excludedIcon);
    }

    public void showSelected(JMenuItem item) {
        mark(item, selectedIcon);
    }

    /**
     * A check box item is also ticked, so the look and feel shows its own mark where it paints
     * check boxes rather than icons.
     */
    private void mark(JMenuItem item, Icon icon) {
        // Replaces any icon the item already had.
        item.setIcon(icon);
        item.setSelected(true);
    }
}
