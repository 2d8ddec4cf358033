/*
 * A Spring-managed Swing action whose name comes from the "ui.legend" string resource. Each time
 * it runs, it builds a two-column panel from a fixed, ordered table of icon and meaning key, and
 * shows that panel in a plain message dialog. The table is filled once in a static block, while
 * the icons and the localised meanings are looked up again on every run.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Help menu action that explains the selection state icons of the backup and restore trees: one
 * row per icon with its meaning.
 */
@org.springframework.stereotype.Component
class IconLegend extends AbstractAction {

    /**
     * Icons in the order shown, with the resource key of their meaning.
     */
    private static final Map<UiImage, String> LEGEND = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so the order of these puts is the order of the
        // dialog's rows; a new put adds a row and needs no other change.
        LEGEND.put(UiImage.NODE, "ui.legend.not.selected");
        LEGEND.put(UiImage.NODE_USER_INCLUDED, "ui.legend.user.included");
        LEGEND.put(UiImage.NODE_USER_EXCLUDED, "ui.legend.user.excluded");
        LEGEND.put(UiImage.NODE_CHILD_INCLUDED, "ui.legend.child.included");
        LEGEND.put(UiImage.NODE_USER_INCLUDED_CHILD_EXCLUDED, "ui.legend.user.included.child.excluded");
        LEGEND.put(UiImage.NODE_DEFAULT_INCLUDED, "ui.legend.default.included");
        LEGEND.put(UiImage.NODE_DEFAULT_EXCLUDED, "ui.legend.default.excluded");
        LEGEND.put(UiImage.NODE_USER_FILTER_INCLUDED, "ui.legend.filter.included");
        LEGEND.put(UiImage.NODE_USER_FILTER_EXCLUDED, "ui.legend.filter.excluded");
        LEGEND.put(UiImage.NODE_USER_GLOBAL_EXCLUDED, "ui.legend.global.excluded");
        LEGEND.put(UiImage.NODE_PROFILE_INCLUDED, "ui.legend.profile.included");
        LEGEND.put(UiImage.NODE_PROFILE_EXCLUDED, "ui.legend.profile.excluded");
        LEGEND.put(UiImage.NODE_SYSTEM_GLOBAL_EXCLUDED, "ui.legend.system.excluded");
        LEGEND.put(UiImage.ITEM_DELETED, "ui.legend.deleted");
    }

    private final StringResource strRes;
    private final UiImages uiImages;

    @Autowired
    IconLegend(StringResource strRes, UiImages uiImages) {
        // The action's display name is resolved once, here at construction, unlike the row texts,
        // which are read on each run.
        super(strRes.getString("ui.legend"));
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // "wrap 2" starts a new row after every second component, so each icon label and its text
        // share a row; the first column centres the icons and the second left-aligns the texts,
        // giving one row per table entry.
        JPanel legend = new JPanel(new MigLayout("ins 10, wrap 2", "[center][left]"));
        for (Map.Entry<UiImage, String> entry : LEGEND.entrySet()) {
            legend.add(new JLabel(uiImages.getIcon(entry.getKey())));
            legend.add(new JLabel(strRes.getString(entry.getValue())));
        }
        // The dialog gets a parent window only when the event source is a Component; otherwise
        // null is passed and JOptionPane uses its default frame.
        Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        JOptionPane.showMessageDialog(source == null ? null : UiUtilities.getWindowAncestor(source), legend,
                strRes.getString("ui.legend.title"), JOptionPane.PLAIN_MESSAGE);
    }
}
