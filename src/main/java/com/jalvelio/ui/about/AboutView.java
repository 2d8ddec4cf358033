/*
 * Holds the finished about panel together with the button the dialog uses as its default and
 * focuses when it opens.
 */
package com.jalvelio.ui.about;

import javax.swing.JButton;
import javax.swing.JPanel;

class AboutView {

    private final JPanel content;
    private final JButton defaultButton;

    AboutView(JPanel content, JButton defaultButton) {
        this.content = content;
        this.defaultButton = defaultButton;
    }

    JPanel getUI() {
        return content;
    }

    JButton getDefaultButton() {
        return defaultButton;
    }
}
