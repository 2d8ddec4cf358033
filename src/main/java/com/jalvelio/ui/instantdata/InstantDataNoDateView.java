/*
 * Modal information dialog whose title, message and single button label all come from string
 * resources. InstantDataAction creates it, and it is shown through an InstantDataLaunchEvent.
 */
package com.jalvelio.ui.instantdata;

import com.jalvelio.common.StringResource;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@SuppressWarnings("WeakerAccess")
class InstantDataNoDateView {

    private final StringResource strRes;

    InstantDataNoDateView(StringResource strRes) {
        this.strRes = strRes;
    }

    public void show(JFrame owner) {
        // The custom options array replaces the YES_NO buttons with one OK button, which is also
        // the default; the chosen option is not read.
        JOptionPane.showOptionDialog(
                owner,
                strRes.getString("ui.instant.data.select.backup.restore"),
                strRes.getString("ui.instant.data.no.backup.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                new Object[]{strRes.getString("ui.ok")},
                strRes.getString("ui.ok"));
    }

}
