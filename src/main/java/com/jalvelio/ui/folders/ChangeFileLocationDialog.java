/*
 * A UiDialog that gives its content view itself as the target for height changes. It passes a grow
 * request to the shared container helper only while it is shorter than its preferred height, and a
 * shrink request only while it is taller.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;
import com.jalvelio.ui.components.ExpandableCollapsibleContainerByComponentHeight;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.images.UiImages;

import java.awt.Dialog;

import javax.swing.JComponent;

class ChangeFileLocationDialog extends UiDialog implements ExpandableCollapsibleByComponentHeight {
    /**
     * Helper that does the actual resizing; it is built around this dialog.
     */
    final ExpandableCollapsibleContainerByComponentHeight expandableCollapsibleContainerByComponentHeight = new ExpandableCollapsibleContainerByComponentHeight(this);

    @Override
    public void expandByHeight(JComponent component) {
        // Example: at height 300 with a preferred height of 350 the request is passed on; at
        // exactly 350 neither expand nor collapse does anything.
        int preferredHeight = getPreferredSize().height;
        int height = getHeight();
        if (height < preferredHeight) {
            expandableCollapsibleContainerByComponentHeight.expandByHeight(component);
        }
    }

    @Override
    public void collapseByHeight(JComponent component) {
        int preferredHeight = getPreferredSize().height;
        int height = getHeight();
        if (height > preferredHeight) {
            expandableCollapsibleContainerByComponentHeight.collapseByHeight(component);
        }
    }

    /**
     * The view is linked to the dialog only after the UiDialog constructor has run with that view.
     */
    ChangeFileLocationDialog(UiImages uiImages, ContentView contentView, Dialog parent) {
        super(parent, uiImages, contentView);
        contentView.setExpandableParent(this);
    }

    interface ContentView extends UiDialogContentView {
        void setExpandableParent(ExpandableCollapsibleByComponentHeight expandable);
    }
}
