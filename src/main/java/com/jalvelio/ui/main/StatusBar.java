/*
 * Horizontal status strip, 15 pixels tall, that lays out status cells left to right. Each cell
 * after the first gets a two-tone vertical divider, and filler panels can be added to take up
 * spare width.
 */
package com.jalvelio.ui.main;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

class StatusBar extends JPanel {

    private final Border border;

    StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setPreferredSize(new Dimension(10, 15));

        Border b1 = BorderFactory.createMatteBorder(0, 1, 0, 0, getBackground().darker());
        Border b2 = BorderFactory.createMatteBorder(0, 1, 0, 0, getBackground().brighter());
        border = BorderFactory.createCompoundBorder(b1, b2);
    }

    void addStatus(JLabel comp, int length) {
        JPanel p = new JPanel();
        // The first cell gets no border, so dividers appear only between cells.
        if (getComponentCount() != 0) {
            p.setBorder(border);
        }

        // Each cell is padded by 10 pixels, so a length of 100 gives a 110 by 15 cell.
        p.setMaximumSize(new Dimension(length + 10, 15));
        p.setPreferredSize(new Dimension(length + 10, 15));

        p.add(comp);
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
        add(p);
    }

    void addFiller() {

        JPanel p = new JPanel();
        add(p);
    }

}
