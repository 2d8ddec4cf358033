/*
 * Swing panel that shows one server's databases as check boxes and forwards each change to
 * DatabaseSelectionController. It registers itself as the controller's listener, updating the
 * heading on server-name events and rebuilding the rows on database-list events. The master
 * database gets its own fixed check box and labels, created once, while every other database gets
 * a row that is removed and recreated on each list update. Select-all and deselect-all change the
 * boxes directly, and each box's change listener pushes the new state to the controller, which
 * save later reads.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.filechooser.FileChooserFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

class DatabaseSelectionPanel extends AbstractConfigurationPanel implements PropertyChangeListener {
    private final DatabaseSelectionController controller;
    private final StringResource strRes;
    private JLabel headingLabel;
    /**
     * Keyed by database name, so two rows with the same name keep only the later box in the map.
     */
    private Map<String, JCheckBox> selections = new HashMap<>();
    /**
     * Every component added for a non-master row, tracked so the next update can remove exactly
     * these from dbPanel.
     */
    private final List<Component> dbRows = new ArrayList<>();
    private JCheckBox masterDbChkbox;
    private JLabel masterDbLabel;
    /**
     * Id of the master entry from the last list update, or null when none was present.
     */
    private UUID masterID;
    private JLabel recommendedLabel;
    private JPanel dbPanel;
    /**
     * Fixed at build time: in the DISCOVER module the master row is never added to the layout.
     */
    private boolean hideMasterDb;
    private JLabel warningLabel;
    private JLabel warningText;

    DatabaseSelectionPanel(StringResource strRes, DatabaseSelectionController controller, FileChooserFactory fileChooserFactory) {
        super(fileChooserFactory);
        this.strRes = strRes;
        this.controller = controller;
        build();
    }

    @Override
    void build() {
        // Registered before any component exists, so an event fired during construction would
        // reach propertyChange with null labels.
        controller.addPropertyChangeListener(this);

        setLayout(new MigLayout("ins 0, fillx"));
        setBackground(Color.WHITE);

        headingLabel = new JLabel();
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 16F));

        recommendedLabel = new JLabel(strRes.getString("capita.lbl.sql.recommended"));
        recommendedLabel.setFont(recommendedLabel.getFont().deriveFont(Font.BOLD));

        // Must be set before createSelectionPanel, which reads it to decide whether the master row
        // is added.
        hideMasterDb = controller.getModule() == CapitaModule.DISCOVER;

        add(headingLabel, "gaptop 10, gapleft 5, span, wrap");
        add(new JSeparator(), "gapleft 5, gapright 5, span, grow, wrap");
        add(createSelectionPanel(), "gapleft 100, gapright 10, grow, wrap");
    }

    private JLabel createOrangeLabel(boolean visible, String text) {
        JLabel label = new JLabel(text);
        label.setForeground(CapitaUI.COLOR_ERROR);
        label.setVisible(visible);
        return label;
    }

    private JPanel createSelectionPanel() {
        JLabel label = new JLabel(strRes.getString("capita.title.select.databases") );
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14F));

        // The message pattern is filled with the names of every other module, one argument per
        // module.
        JLabel warningNoteLabel = createOrangeLabel(true,
            MessageFormat.format(strRes.getString("capita.select.databases.warning"), getModulePeers()));
        warningNoteLabel.setFont(warningNoteLabel.getFont().deriveFont(Font.PLAIN, 12F));

        masterDbChkbox = new JCheckBox("master");
        masterDbChkbox.setBackground(Color.WHITE);
        // The listener sends the master box's state under masterID; while masterID is null the
        // controller ignores it.
        addChangeListener(masterDbChkbox, c -> controller.setDbSelection(masterID, masterDbChkbox.isSelected()));  // need to update controller
        masterDbLabel = createOrangeLabel(true, strRes.getString("capita.lbl.sql.server.offline"));

        dbPanel = new JPanel(new MigLayout("ins 0, fillx"));
        dbPanel.setBackground(Color.WHITE);

        JLabel selectAll = new JLabel(strRes.getString("capita.action.select.all"));
        selectAll.setFont(selectAll.getFont().deriveFont(Font.BOLD));
        selectAll.setCursor(new Cursor(Cursor.HAND_CURSOR));
        selectAll.setForeground(CapitaUI.COLOR_GREEN);
        selectAll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setSelected(true);
            }
        });

        JLabel selectNone = new JLabel(strRes.getString("capita.action.deselect.all"));
        selectNone.setFont(selectNone.getFont().deriveFont(Font.BOLD));
        selectNone.setCursor(new Cursor(Cursor.HAND_CURSOR));
        selectNone.setForeground(CapitaUI.COLOR_GREEN);
        selectNone.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setSelected(false);
            }
        });

        JPanel actionPanel = new JPanel(new MigLayout("insets 0"));
        actionPanel.setBackground(Color.WHITE);
        actionPanel.add(selectAll, "");
        actionPanel.add(new JLabel("|"), "");
        actionPanel.add(selectNone, "wrap");

        warningLabel = createOrangeLabel(true, strRes.getString("capita.lbl.warning"));
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD, 16F));

        warningText = createOrangeLabel(true, strRes.getString("capita.validation.server.connect"));
        warningText.setFont(warningText.getFont().deriveFont(Font.PLAIN, 12F));

        // hidemode 3 removes the warning labels from the layout entirely while they are hidden, so
        // no empty gap remains above the heading.
        dbPanel.add(warningLabel, "gaptop 20, hidemode 3, wrap");
        dbPanel.add(warningText, "gapbottom 20, hidemode 3, wrap");
        dbPanel.add(label, "gaptop 20, gapbottom 10, wrap");
        dbPanel.add(warningNoteLabel, "gapbottom 10, wrap");
        dbPanel.add(new JSeparator(), " grow, wrap");
        dbPanel.add(actionPanel, " grow, wrap");
        dbPanel.add(new JSeparator(), " grow, wrap");

        // Database rows added later land below these components, after the master row when it is
        // shown.
        if (!hideMasterDb) {
            dbPanel.add(masterDbChkbox, "gapleft 10, al left, split 3");
            // hidemode 1 gives a hidden label zero size, so the row collapses to just the check
            // box.
            dbPanel.add(masterDbLabel, "al left, hidemode 1");
            dbPanel.add(recommendedLabel, "al left, hidemode 1, wrap");
        }

        JButton saveBtn = new JButton("Save");
        saveBtn.setMinimumSize(preferredButtonSize);
        saveBtn.addActionListener(c -> controller.save(this));

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.setMinimumSize(preferredButtonSize);
        cancelBtn.addActionListener(c -> controller.cancel(this));

        JScrollPane scrollPanel = new JScrollPane(dbPanel);
        scrollPanel.setBorder(null);

        JPanel anotherPanel = new JPanel(new MigLayout("ins 0, fillx"));
        anotherPanel.setBackground(Color.WHITE);
        anotherPanel.add(scrollPanel, "grow, wrap");
        anotherPanel.add(new JSeparator(), "gaptop 15, grow, wrap");
        anotherPanel.add(cancelBtn, "al right, split 2");
        anotherPanel.add(saveBtn, "al right, gapleft 25, wrap");
        // Caps the width at 600 pixels; the very large height leaves vertical growth effectively
        // unlimited.
        anotherPanel.setMaximumSize(new Dimension(600, 10000));

        return anotherPanel;
    }

    /**
     * Example: with FMS as the current module, the array holds the names of the other modules,
     * such as DISCOVER and SIMS, in enum order.
     */
    private Object[] getModulePeers() {
        List<CapitaModule> peers = Stream.of(CapitaModule.values())
            .filter(m -> m != controller.getModule())
            .collect(Collectors.toList());
        Object[] result = new Object[peers.size()];
        for (int i = 0; i < peers.size(); i++) {
            CapitaModule capitaModule = peers.get(i);
            result[i] = capitaModule.toString();
        }
        return result;
    }

    /**
     * The master box is only checked when it is shown, so select-all in DISCOVER leaves it
     * unchecked; every other box changes, and each change reaches the controller through its
     * listener.
     */
    private void setSelected(boolean selected) {
        masterDbChkbox.setSelected(selected && !hideMasterDb);
        for (JCheckBox checkBox : selections.values()) {
            checkBox.setSelected(selected);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (DatabaseSelectionController.PROPERTY_SERVER_NAME.equals(evt.getPropertyName())) {
            String serverName = (String) evt.getNewValue();
            headingLabel.setText(MessageFormat.format(strRes.getString("capita.title.addremove.databases"), serverName));
        } else if (DatabaseSelectionController.PROPERTY_SERVER_DATABASES.equals(evt.getPropertyName())) {
            // The event carries the controller's own list instance, so the in-place sort below
            // also reorders the controller's list.
            List<DatabaseSelectionModel> databases = (List<DatabaseSelectionModel>) evt.getNewValue();
            updateDatabaseList(databases);
        }
    }

    private void updateDatabaseList(List<DatabaseSelectionModel> databases) {
        // Case-insensitive order: "alpha", "Beta", "gamma" sort in that order despite the capital
        // letter.
        databases.sort((o1, o2) -> o1.getDatabaseName().compareToIgnoreCase(o2.getDatabaseName()));
        // An empty list shows both warning labels; any database hides them.
        warningLabel.setVisible(databases.isEmpty());
        warningText.setVisible(databases.isEmpty());
        // Earlier rows are removed before new ones are added, and the selections map is
        // keyed by name, so a repeated name replaces the map entry.
        dbRows.forEach(dbPanel::remove);
        dbRows.clear();
        selections.clear();
        // Cleared so a list without a master entry leaves the master box sending nothing to the
        // controller.
        masterID = null;
        databases.forEach(this::createDatabaseCheckBoxes);
        // Components were added and removed outside normal layout, so the panel must be re-laid
        // out and repainted to show the new rows.
        dbPanel.revalidate();
        dbPanel.repaint();
    }

    private void createDatabaseCheckBoxes(DatabaseSelectionModel database) {
        // Any casing of "master" takes this branch; its state goes to the fixed master components
        // instead of a new row.
        if (database.getDatabaseName().equalsIgnoreCase("master")) { // master
            masterID = database.getId();
            masterDbChkbox.setSelected(database.isSelected());
            masterDbLabel.setVisible(database.isOffline());
            // The recommended label appears only for an online master in the SIMS module.
            recommendedLabel.setVisible(!database.isOffline() && (controller.getModule() == CapitaModule.SIMS));
        } else {
            addDatabaseCheckboxes(database);
        }
    }

    /**
     * The check box and its offline label share one line through split 2; the label is always
     * added but only visible for offline databases.
     */
    private void addDatabaseCheckboxes(DatabaseSelectionModel model) {
        JCheckBox checkbox = createCheckbox(model);
        dbPanel.add(checkbox, "gapleft 10, split 2");
        selections.put(model.getDatabaseName(), checkbox);

        JLabel offlineLabel = createOrangeLabel(model.isOffline(), strRes.getString("capita.lbl.sql.server.offline"));
        dbPanel.add(offlineLabel, "al left, wrap");
        dbRows.add(checkbox);
        dbRows.add(offlineLabel);
    }

    private JCheckBox createCheckbox(DatabaseSelectionModel model) {
        JCheckBox box = new JCheckBox(model.getDatabaseName());
        box.setBackground(Color.WHITE);
        box.setSelected(model.isSelected());
        box.setName(model.getDatabaseName());
        // Each box sends its own state to the controller under the row's id whenever it changes.
        addChangeListener(box, c -> controller.setDbSelection(model.getId(), box.isSelected()) );
        return box;
    }
}
