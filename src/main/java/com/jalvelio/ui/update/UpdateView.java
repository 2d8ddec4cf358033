package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;
import com.google.common.base.Strings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Messages and the install progress window of the update check and install. All methods run on
 * the UI thread.
 */
public class UpdateView {
    private final JFrame owner;
    private final StringResource strRes;

    /**
     * The open install window, null when none is open; kept so installFinished can close it.
     */
    private JDialog installDialog;

    public UpdateView(JFrame owner, StringResource strRes) {
        this.owner = owner;
        this.strRes = strRes;
    }

    /** Shows the wait cursor over the main window while a check runs. */
    void checkStarted() {
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    void checkFinished() {
        // Ends the wait cursor that checkStarted set.
        owner.setCursor(Cursor.getDefaultCursor());
    }

    void showUpToDate(String currentVersion) {
        // The current version fills placeholder {0} of the text.
        JOptionPane.showMessageDialog(owner,
                MessageFormat.format(strRes.getString("ui.update.up.to.date"), currentVersion),
                strRes.getString("ui.update"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @return whether the user chose to download and install the new version
     */
    boolean showUpdateAvailable(String currentVersion, String newVersion) {
        // The current version fills {0} and the new one {1}. Closing the dialog counts as no.
        return JOptionPane.showConfirmDialog(owner,
                MessageFormat.format(strRes.getString("ui.update.available"), currentVersion, newVersion),
                strRes.getString("ui.update"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * @param message the reason, or null when there is none to show
     */
    void showCheckFailed(String message) {
        // With a null or empty message only the fixed text is shown.
        showError("ui.update.check.failed", message);
    }

    void installStarted(Optional<String> version) {
        // Closes any earlier install window first, so a second start does not leave one open.
        installFinished();
        String text = version
                .map(v -> MessageFormat.format(strRes.getString("ui.update.installing.version"), v))
                .orElseGet(() -> strRes.getString("ui.update.installing"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(new JLabel(text), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        // Non-modal, so this call returns and the UI thread is not blocked while the install runs.
        installDialog = new JDialog(owner, strRes.getString("ui.update"), false);
        // The install cannot be stopped from here; the window only reports it.
        installDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        installDialog.setContentPane(panel);
        installDialog.pack();
        installDialog.setLocationRelativeTo(owner);
        installDialog.setVisible(true);
    }

    void installFinished() {
        if (installDialog != null) {
            installDialog.dispose();
            // Cleared so a repeated call does nothing.
            installDialog = null;
        }
    }

    void showInstallCompleted() {
        JOptionPane.showMessageDialog(owner, strRes.getString("ui.update.install.completed"),
                strRes.getString("ui.update"), JOptionPane.INFORMATION_MESSAGE);
    }

    void showInstallFailed(String message) {
        showError("ui.update.install.failed", message);
    }

    void showInstallCancelled() {
        JOptionPane.showMessageDialog(owner, strRes.getString("ui.update.install.cancelled"),
                strRes.getString("ui.update"), JOptionPane.WARNING_MESSAGE);
    }

    /** The service went away during the install, which is what a restart for the update does. */
    void showInstallConnectionLost() {
        // Shown as information because this ending is expected during an install.
        JOptionPane.showMessageDialog(owner, strRes.getString("ui.update.install.connection.lost"),
                strRes.getString("ui.update"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void showError(String key, String message) {
        String text = strRes.getString(key);
        if (!Strings.isNullOrEmpty(message)) {
            // The reason goes on its own line below the fixed text.
            text = text + System.lineSeparator() + message;
        }
        JOptionPane.showMessageDialog(owner, text, strRes.getString("ui.update"), JOptionPane.ERROR_MESSAGE);
    }
}
