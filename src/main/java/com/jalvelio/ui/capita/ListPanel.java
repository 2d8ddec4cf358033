package com.jalvelio.ui.capita;

import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A plain bulleted list of texts, one line each, on the white Capita background.
 */
class ListPanel extends JPanel {

    private static final String BULLET = "\u2022 ";

    ListPanel() {
        // No horizontal gap, and 2 px between lines.
        setLayout(new MigLayout("ins 0, gap 0 2"));
        setBackground(Color.WHITE);
    }

    /**
     * Replaces the shown lines with the given ones, in the given order.
     */
    void setList(List<String> items) {
        // Clears first, so an empty list leaves the panel blank.
        removeAll();
        for (String item : items) {
            add(new JLabel(BULLET + item), "wrap");
        }
        revalidate();
        repaint();
    }
}
