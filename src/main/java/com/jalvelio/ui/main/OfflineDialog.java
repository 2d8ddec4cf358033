/*
 * Modal, non-resizable dialog that tells the user the connection is lost and offers a single
 * button that ends the application. The window's close control does nothing, so the button is the
 * way out; its text depends on whether the UI runs remotely.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class OfflineDialog extends JDialog {
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final StringResource strRes;
    private final boolean remoteUI;

    OfflineDialog(Window owner, UiStyles uiStyles, UiImages uiImages, boolean remoteUI, StringResource strRes) {
        super(owner);
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.remoteUI = remoteUI;
        this.strRes = strRes;
        buildDialog();
    }

    private void buildDialog() {
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Goes through the override below; the dialog is not yet visible, so this call changes
        // nothing.
        setVisible(false);
        setResizable(false);
        setModal(true);
        setIconImage(uiImages.getImage(UiImage.ICON));
        setTitle(strRes.getString("ui.offline.dialog.title"));
        addComponents();
        pack();
    }

    private void addComponents() {
        JLabel msgLabel = new JLabel(strRes.getString("ui.offline.dialog.message"), uiImages.loadingMedium(), JLabel.CENTER);

        msgLabel.setVerticalTextPosition(JLabel.TOP);
        msgLabel.setHorizontalTextPosition(JLabel.CENTER);
        msgLabel.setForeground(uiStyles.getWarningForeground());
        msgLabel.setFont(uiStyles.getWarningFont());
        // The text sits above the centred loading icon, 15 pixels apart.
        msgLabel.setIconTextGap(15);

        JButton exitButton = new JButton(remoteUI ? strRes.getString("ui.offline.dialog.end.session.text") : strRes.getString("ui.offline.dialog.close.text"));
        // Exits the whole JVM with status 0 in both local and remote modes.
        exitButton.addActionListener(l -> System.exit(0));

        setLayout(new MigLayout());
        add(msgLabel, "gaptop 10, wrap");
        add(exitButton, "gaptop 10, al center");
    }

    @Override
    public void setVisible(boolean visible) {
        // Skips redundant calls, so the dialog is re-centred on its owner only when it actually
        // changes from hidden to shown.
        if (isVisible() != visible) {
            if (visible) {
                setLocationRelativeTo(getOwner());
            }
            super.setVisible(visible);
        }
    }
}
