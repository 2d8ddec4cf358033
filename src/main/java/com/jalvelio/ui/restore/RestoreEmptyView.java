/*
 * Modal information dialog, parented on the owner frame, telling the user that no files are
 * selected. The local and network restore panels show it when restore is requested with an empty
 * selection.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class RestoreEmptyView {
    private final JFrame owner;
    private final StringResource strRes;

    RestoreEmptyView(JFrame owner, StringResource strRes) {
        this.owner = owner;
        this.strRes = strRes;
    }

    public void show() {
        // A single custom OK option replaces the yes and no buttons, and the returned choice is
        // ignored.
        JOptionPane.showOptionDialog(
                owner,
                strRes.getString("ui.select.the.files.you.want.to.restore"),
                strRes.getString("ui.no.files.selected"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                new Object[]{strRes.getString("ui.ok")},
                strRes.getString("ui.ok")
        );
    }
}
