/*
 * Lays out a fixed two-column view: a 300 pixel summary column on the left and a growing content
 * area on the right, whose single child showContent swaps. The controller's property events drive
 * that swap: reload replaces the loading panel with the overview, each show event builds a fresh
 * editor panel, and hide or discard return to the overview. activeContent is the only view state;
 * isEditing reads it and vetoableChange, run before the tab is left, uses it to decide whether to
 * ask. The constructor registers as listener before asking the controller to load, so events from
 * the first load are heard.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * The tab of one Capita module (SIMS, FMS, Discover). The left side summarises the module: the
 * SIMS backup categories, the configured SQL servers with their databases and the actions. The
 * right side shows the editor the user opened (backup categories, server, database selection), or
 * a hint while none is open. Leaving the tab with an editor open asks whether to discard it.
 */
public class SimsView implements PropertyChangeListener, VetoableChangeListener {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final CapitaViewController controller;
    private final FileChooserFactory fileChooserFactory;
    private final CredentialsUiFactory credentialsUiFactory;

    private final JPanel rootPanel;
    private final JPanel leftPanel;
    private final JPanel contentPanel;
    private final JComponent overview;
    private final JLabel licenceLabel;
    private final BusyPanel busyPanel;
    /**
     * Current child of contentPanel: busyPanel at first, then the overview or whichever editor was
     * shown last.
     */
    private JComponent activeContent;

    public SimsView(StringResource strRes, UiImages uiImages, CapitaViewController controller,
                    FileChooserFactory fileChooserFactory, CredentialsUiFactory credentialsUiFactory, UiStyles uiStyles) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.controller = controller;
        this.fileChooserFactory = fileChooserFactory;
        this.credentialsUiFactory = credentialsUiFactory;

        // Hidden until a PROP_HAS_LICENCE event arrives with a value other than TRUE.
        licenceLabel = new JLabel(strRes.getString("capita.not.licenced"));
        licenceLabel.setForeground(uiStyles.getWarningForeground());
        licenceLabel.setVisible(false);

        leftPanel = buildLeftPanel();
        JScrollPane leftScroll = new JScrollPane(leftPanel);
        // A one-pixel right border divides the two columns.
        leftScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, CapitaUI.COLOR_LIGHT_GREY));
        // Makes one wheel or arrow step scroll 16 pixels.
        leftScroll.getVerticalScrollBar().setUnitIncrement(16);

        overview = buildOverview();
        busyPanel = new BusyPanel(uiImages);
        busyPanel.setMessage(strRes.getString("capita.loading.message"));
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Color.WHITE);
        // The loading panel stays until the controller fires its first reload event.
        activeContent = busyPanel;
        contentPanel.add(activeContent, BorderLayout.CENTER);
        JScrollPane contentScroll = new JScrollPane(contentPanel);
        contentScroll.setBorder(BorderFactory.createEmptyBorder());
        contentScroll.getVerticalScrollBar().setUnitIncrement(16);

        // "[300!]" fixes the left column at 300 pixels; the right column takes the remaining
        // width.
        rootPanel = new JPanel(new MigLayout("ins 0, fill", "[300!][grow, fill]", "[grow, fill]"));
        rootPanel.setBackground(Color.WHITE);
        rootPanel.add(leftScroll, "grow");
        rootPanel.add(contentScroll, "grow");

        controller.addPropertyChangeListener(this);
        // Must follow addPropertyChangeListener, or the events fired while loading would be
        // missed.
        controller.loadModel();
    }

    private JPanel buildLeftPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 5, fillx", "[grow, fill]"));
        panel.setBackground(Color.WHITE);
        // With hidemode 3 the hidden label takes no space in the layout.
        panel.add(licenceLabel, "hidemode 3, wrap");
        // The backup categories section exists only on the SIMS tab; other modules start with the
        // server list.
        if (controller.getCapitaModule() == CapitaModule.SIMS) {
            panel.add(new SimsBackupSection(strRes, controller), "grow, wrap");
        }

        JLabel serversLabel = new JLabel(strRes.getString("capita.title.sql.servers"));
        serversLabel.setFont(serversLabel.getFont().deriveFont(Font.BOLD, 14F));
        panel.add(serversLabel, "gaptop 15, wrap");
        panel.add(new JSeparator(), "grow, wrap");
        panel.add(new DatabaseView(strRes, controller), "grow, wrap");
        panel.add(link(strRes.getString("capita.action.add.server"), this::addServer), "gaptop 10, wrap");
        panel.add(new JSeparator(), "gaptop 20, grow, wrap");
        panel.add(link(strRes.getString("capita.action.remove.configuration"), this::confirmRemoveConfiguration),
                "gaptop 5, wrap");
        return panel;
    }

    private JLabel link(String text, Runnable action) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setForeground(CapitaUI.COLOR_GREEN);
        // The hand cursor marks the label as clickable, since it is a plain JLabel acting as a
        // link.
        label.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                action.run();
            }
        });
        return label;
    }

    private JComponent buildOverview() {
        JPanel panel = new JPanel(new MigLayout("ins 20, fillx"));
        panel.setBackground(Color.WHITE);
        // MessageFormat fills the title's first placeholder with the module's getLogMsg text.
        JLabel heading = new JLabel(MessageFormat.format(strRes.getString("capita.overview.title.0"),
                controller.getCapitaModule().getLogMsg()));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16F));
        panel.add(heading, "wrap");
        panel.add(new JSeparator(), "grow, wrap");
        panel.add(new JLabel(strRes.getString("capita.overview.hint")), "gaptop 10, wrap");
        return panel;
    }

    public JComponent getUI() {
        return rootPanel;
    }

    private void addServer() {
        // A fresh controller and panel per click; the panel exists before setModel fires the empty
        // fields and is shown from its callback afterwards.
        ServerConfigController serverController = controller.createServerConfigController();
        ServerConfigurationPanel panel = createServerPanel(serverController);
        serverController.setModel(null, () -> showContent(panel));
    }

    private ServerConfigurationPanel createServerPanel(ServerConfigController serverController) {
        return new ServerConfigurationPanel(strRes, uiImages, serverController, controller.getCapitaModule(),
                fileChooserFactory, credentialsUiFactory);
    }

    private void confirmRemoveConfiguration() {
        int answer = JOptionPane.showConfirmDialog(rootPanel,
                strRes.getString("capita.confirmation.remove.configuration"),
                strRes.getString("capita.yes.no.confirmation.title"), JOptionPane.YES_NO_OPTION);
        // Only an explicit yes removes the configuration; no or closing the dialog does nothing.
        if (answer == JOptionPane.YES_OPTION) {
            controller.removeCapitaConfiguration();
        }
    }

    private void showContent(JComponent content) {
        // Showing the current component again skips the remove and add, and so the relayout.
        if (content == activeContent) {
            return;
        }
        // The old child is removed first because the centre of a BorderLayout holds one component.
        contentPanel.remove(activeContent);
        activeContent = content;
        contentPanel.add(content, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    private boolean isEditing() {
        // The overview and the loading panel count as idle; any other content is an open editor.
        return activeContent != overview && activeContent != busyPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (CapitaUI.PROP_RELOAD.equals(name)) {
            // A reload only replaces the loading panel; an open editor or the overview stays as it
            // is.
            if (activeContent == busyPanel) {
                showContent(overview);
            }
        } else if (CapitaUI.PROP_SHOW_SIMS_BACKUP_CONFIG.equals(name)) {
            if (Boolean.TRUE.equals(evt.getNewValue())) {
                SimsConfigurationPanel panel = new SimsConfigurationPanel(strRes, controller, fileChooserFactory);
                // The new panel only hears later changes, so the current values are read again.
                controller.readSimsDataConfiguration();
                showContent(panel);
            } else {
                showContent(overview);
            }
        } else if (CapitaUI.PROP_SHOW_SERVER_CONFIG.equals(name)) {
            // The new value is the controller passed by showServerConfig; a fresh panel is built
            // on it, then its values are fired again for that panel.
            ServerConfigController serverController = (ServerConfigController) evt.getNewValue();
            showContent(createServerPanel(serverController));
            serverController.showCurrentValues();
        } else if (CapitaUI.PROP_SHOW_DATABASE_SELECTION.equals(name)) {
            CapitaUserServerModel model = (CapitaUserServerModel) evt.getNewValue();
            DatabaseSelectionController selectionController = controller.createDatabaseSelectionController();
            DatabaseSelectionPanel panel = new DatabaseSelectionPanel(strRes, selectionController, fileChooserFactory);
            // The model is set after the panel is built; it is null for a server not saved yet.
            selectionController.setModel(model);
            showContent(panel);
        } else if (CapitaUI.HIDE_VIEW.equals(name) || CapitaUI.DISCARD.equals(name)) {
            // Both events return to the overview whichever editor is open.
            showContent(overview);
        } else if (CapitaUI.PROP_REPAINT_LEFT_PANEL.equals(name)) {
            leftPanel.revalidate();
            leftPanel.repaint();
        } else if (CapitaUI.PROP_HAS_LICENCE.equals(name)) {
            // The warning shows for any value other than TRUE, null included.
            licenceLabel.setVisible(!Boolean.TRUE.equals(evt.getNewValue()));
        }
    }

    /**
     * Asked before the user leaves this tab: an open editor is either discarded or keeps the tab.
     */
    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // With no editor open the tab change goes ahead without a question.
        if (!isEditing()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(rootPanel,
                strRes.getString("capita.confirmation.discard.changes"),
                strRes.getString("capita.yes.no.confirmation.title"), JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION) {
            // The veto keeps this tab selected and leaves the open editor as it is.
            throw new PropertyVetoException("capita changes not discarded", evt);
        }
        // On yes both calls run, in this order, whichever editor is open.
        controller.discardChanges();
        controller.cancelSimsConfiguration();
    }
}
