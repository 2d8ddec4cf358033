/*
 * Lists one section panel per configured server, listening to the view controller for add, remove
 * and reload events. Panels are kept in a map keyed by server name, so adding a server that is
 * already shown replaces its old panel. Each change re-lays out the view and asks the controller
 * to repaint the left panel.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaUserServerModel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class DatabaseView extends JPanel implements PropertyChangeListener {
    private final CapitaViewController controller;
    private final HashMap<String, DatabaseSectionPanel> dbPanels = new HashMap<>();
    private final StringResource strRes;

    DatabaseView(StringResource strRes, CapitaViewController controller) {
        this.strRes = strRes;
        this.controller = controller;
        build();
    }

    private void build() {
        controller.addPropertyChangeListener(this);
        setLayout(new MigLayout("insets 0, fillx"));
        setBackground(Color.WHITE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Add and remove events carry a CapitaUserServerModel as the new value; reload ignores the
        // value and clears everything.
        if ("addSimsServer".equals(evt.getPropertyName())) {
            addServerPanel(evt);
        } else if ("removeSimsServer".equals(evt.getPropertyName())) {
            removeServerPanel(evt);
        } else if ("reload".equals(evt.getPropertyName())) {
            removeAllPanels();
        }
    }

    private void removeAllPanels() {
        // Only panels stored in the map are removed, so a panel whose model had no server name is
        // not touched here.
        dbPanels.values().forEach(this::remove);
        dbPanels.clear();
        fireRepaint();
    }

    private void removeServerPanel(PropertyChangeEvent evt) {
        CapitaUserServerModel model = (CapitaUserServerModel) evt.getNewValue();
        if (model != null) {
            model.getServer()
                .ifPresent(server -> {
                    // Expects a panel for this server; the map entry is dropped after the
                    // component is removed.
                    remove(dbPanels.get(server));
                    dbPanels.remove(server);
                });
        }
        fireRepaint();
    }

    private void addServerPanel(PropertyChangeEvent evt) {
        CapitaUserServerModel model = (CapitaUserServerModel) evt.getNewValue();
        ServerConfigController serverConfigController = controller.createServerConfigController();
        DatabaseSectionPanel panel = new DatabaseSectionPanel(strRes, serverConfigController);
        // The panel is placed in the map and layout only from the callback given to setModel, not
        // right away.
        serverConfigController.setModel(model, () -> {
            model.getServer()
                .ifPresent(server -> {
                    DatabaseSectionPanel databaseSectionPanel = dbPanels.get(server);
                    if (databaseSectionPanel != null) {
                        remove(databaseSectionPanel);
                    }
                    // A server already shown loses its old panel, so at most one panel per server
                    // name is in the map.
                    dbPanels.put(server, panel);
                });
            // Added even when the model has no server name, in which case it is not stored in the
            // map.
            add(panel, "gaptop 5, grow, wrap");
            fireRepaint();
        });
    }

    private void fireRepaint() {
        revalidate();
        repaint();
        controller.firePropertyChange("repaintLeftPanel", false, true);
    }
}
