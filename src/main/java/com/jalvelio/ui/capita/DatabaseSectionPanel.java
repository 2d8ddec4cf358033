/*
 * Shows one server's section: a title bar with the server name and configure and remove actions, a
 * bold caption over the list of selected databases, and a clickable add/remove link. It listens to
 * a ServerConfigController and reacts to its "serverName" and "databaseList" events, and clicks
 * call back into that controller, with removal gated by a yes/no dialog.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

class DatabaseSectionPanel extends AbstractSectionPanel {

    private final ServerConfigController controller;
    private final StringResource strRes;
    private SectionTitle sectionTitle;
    private ListPanel listPanel;
    private JLabel addRemoveDatabasesLbl;
    private JLabel dbsLabel;

    /**
     * Fields are assigned before build runs, because build registers with the controller and reads
     * strings.
     */
    DatabaseSectionPanel(StringResource strRes, ServerConfigController controller){
        this.strRes = strRes;
        this.controller = controller;
        build();
    }

    @Override
    void build() {
        // Registers this panel for the controller's events; propertyChange then updates the
        // components created below.
        controller.addPropertyChangeListener(this);
        setLayout(new MigLayout("ins 0, fillx"));
        setBackground(Color.WHITE);
        dbsLabel = new JLabel(strRes.getString("capita.title.selected.databases"));
        dbsLabel.setFont(dbsLabel.getFont().deriveFont(Font.BOLD, 14F));
        MouseListener configureServerListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                controller.showServerConfig();
            }
        };
        MouseListener addRemoveDbListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                controller.showServerDatabaseSelection();
            }
        };
        final MouseListener removeListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                confirmAndRemove();
            }
        };

        // The title starts empty until a "serverName" event arrives; the configure and remove
        // listeners are attached to the title bar.
        sectionTitle = new SectionTitle(strRes, "", CapitaUI.COLOR_LIGHT_GREY, Color.BLACK, configureServerListener, removeListener);
        add(sectionTitle, "grow, wrap");
        // With hidemode 3 MigLayout gives the hidden caption no space, which happens when the
        // database list is empty.
        add(dbsLabel, "gapleft 10, gaptop 5, hidemode 3, wrap");
        listPanel = new ListPanel();
        add(listPanel, "gapleft 20, grow, wrap");

        addRemoveDatabasesLbl = createClickableLabel(
                strRes.getString("capita.action.addremove.databases"),
                CapitaUI.COLOR_GREEN, true, addRemoveDbListener);
        add(addRemoveDatabasesLbl, "gaptop 7, gapleft 30, wrap");
    }

    /**
     * Deletes only on YES; choosing NO or closing the dialog leaves the server unchanged.
     */
    private void confirmAndRemove() {
        int answer = JOptionPane.showConfirmDialog(this,
                strRes.getString("capita.confirmation.remove.server"),
                strRes.getString("capita.yes.no.confirmation.title"), JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            controller.deleteServer();
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("serverName".equals(evt.getPropertyName())) {
            sectionTitle.setTitle((String) evt.getNewValue());
        } else if ("databaseList".equals(evt.getPropertyName())) {
            // The list from the event is sorted and reordered in place, so it must be mutable, and
            // the sender's list changes too.
            List<String> databases = (List<String>) evt.getNewValue();
            dbsLabel.setVisible(!databases.isEmpty());
            if (!databases.isEmpty()) {
                // Sorted case-insensitively, then "master" moves to the front; for example,
                // [sales, master, Archive] becomes [Archive, master, sales] and then [master,
                // Archive, sales].
                databases.sort(String::compareToIgnoreCase);
                // keep the master database at the top of the list
                if (containsDatabase(databases, "master")) {
                    databases.remove("master");
                    databases.add(0, "master");
                }
                listPanel.setList(databases);
                addRemoveDatabasesLbl.setText(strRes.getString("capita.action.addremove.databases"));

            } else {
                // The label text is switched to "add" and the list panel is cleared when the list
                // is empty.
                listPanel.setList(databases);
                // The empty list still goes to listPanel so that earlier entries are cleared.
                addRemoveDatabasesLbl.setText(strRes.getString("capita.action.add.database"));
            }
        }
    }

    /**
     * Membership test that ignores case and returns on the first match.
     */
    private boolean containsDatabase(List<String> databases, String name) {
        for (String db : databases) {
            if (db.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
