package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * A titled section of an options page: a header row with the bold heading (a string resource key)
 * and a separator, above a content panel. Once constructed, components added to the section (and
 * removeAll) go to the content panel, so pages add their controls with layout constraints of the
 * content layout; subclasses may change that layout with setContentPanelLayout.
 */
public class SectionPanel extends JPanel {

    private final JPanel headerPanel;

    private final JPanel contentPanel;

    /**
     * Stays false until the constructor has placed both panels. Until then add, remove and
     * removeAll act on this panel itself, since contentPanel is not yet assigned.
     */
    private final boolean initialised;

    public SectionPanel(StringResource strRes, String headingKey) {
        this(strRes, headingKey, new MigLayout("fillx, ins 0"));
    }

    public SectionPanel(StringResource strRes, String headingKey, LayoutManager contentLayout) {
        // The 5 pixel vertical gap separates the header row from the content.
        super(new BorderLayout(0, 5));
        setOpaque(false);

        JLabel headingLabel = new JLabel(strRes.getString(headingKey));
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD));

        JPanel titleRow = new JPanel(new MigLayout("fillx, ins 0", "[pref!][grow, fill]"));
        titleRow.setOpaque(false);
        titleRow.add(headingLabel);
        titleRow.add(new JSeparator(), "growx, gapleft 5");

        headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);
        headerPanel.add(titleRow, BorderLayout.CENTER);

        contentPanel = new JPanel(contentLayout);
        contentPanel.setOpaque(false);
        // Indents the content 10 pixels from the heading and leaves 5 pixels below the section.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));

        // Goes straight to the superclass, so the header and content panels are always children of
        // this panel and never of contentPanel.
        super.addImpl(headerPanel, BorderLayout.NORTH, -1);
        super.addImpl(contentPanel, BorderLayout.CENTER, -1);
        // Set last, so every later add goes to the content panel.
        initialised = true;
    }

    /**
     * Adds a component to the header row, next to the heading, e.g. a link at BorderLayout.EAST.
     */
    public void addToHeaderPanel(Component component, Object constraints) {
        headerPanel.add(component, constraints);
        // Revalidates so the header lays out again when a component is added after the section is
        // shown.
        headerPanel.revalidate();
    }

    public void setContentPanelLayout(LayoutManager layout) {
        contentPanel.setLayout(layout);
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (initialised) {
            contentPanel.add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    @Override
    public void remove(Component comp) {
        // Only direct children of the content panel are removed from it. Anything else, including
        // the header and content panels, goes to the superclass.
        if (initialised && comp.getParent() == contentPanel) {
            contentPanel.remove(comp);
        } else {
            super.remove(comp);
        }
    }

    /**
     * Clears the section's content; the heading stays.
     */
    @Override
    public void removeAll() {
        if (initialised) {
            contentPanel.removeAll();
        } else {
            super.removeAll();
        }
    }
}
