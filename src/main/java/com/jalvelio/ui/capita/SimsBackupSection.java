/*
 * Shows a clickable backup-configuration title and, for SIMS, a two-line list saying whether the
 * shared directory and DMS are in the backup. It listens on CapitaViewController, and each
 * simsBackupCategories event replaces the list with one built from the event's directory ids.
 * Clicking the title fires showBackupConfig back through the same controller. When the module is
 * SIMS, build() seeds the list from an empty id list, so both lines start as not included.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModule;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Renders the SIMS backup summary section in the Capita dashboard: shows whether the shared directory and DMS are
 * included in the backup.
 */
class SimsBackupSection extends AbstractSectionPanel {

  private final CapitaViewController controller;
  private final StringResource strRes;
  private ListPanel backupCategoriesPanel;

  SimsBackupSection(StringResource strRes, CapitaViewController controller) {
    this.strRes = strRes;
    this.controller = controller;
    controller.addPropertyChangeListener(this);
    build();
  }

  @Override
  void build() {
    setLayout(new MigLayout("insets 0, fillx"));
    setBackground(Color.WHITE);
    final MouseListener listener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The click carries no data; it only fires showBackupConfig on the controller, changing
        // from false to true so that listeners are notified.
        controller.firePropertyChange("showBackupConfig", false, true);
      }
    };
    final SectionTitle sectionTitle = new SectionTitle(
            strRes,
            strRes.getString("capita.backup.configuration"),
            CapitaUI.COLOR_GREY,
            Color.WHITE,
            listener
    );
    // Only the SIMS module gets an editable title.
    sectionTitle.setEditable(controller.getCapitaModule() == CapitaModule.SIMS);
    add(sectionTitle, new CC().alignX("center")
            .spanX()
            .grow()
            .wrap());
    addSimsDefaults();
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if ("simsBackupCategories".equals(evt.getPropertyName())) {
      updateCategories(evt);
    }
  }

  private void updateCategories(PropertyChangeEvent evt) {
    updateLayout(getCategories(evt));
  }

  /**
   * Replaces the list rather than updating it: the old panel is removed, a new one is built, and
   * revalidate and repaint make the change visible.
   */
  private void updateLayout(List<String> list) {
    if (backupCategoriesPanel != null) {
      remove(backupCategoriesPanel);
    }
    backupCategoriesPanel = new ListPanel();
    backupCategoriesPanel.setList(list);
    if (!list.isEmpty()) {
      add(backupCategoriesPanel, "gapleft 20, grow, wrap");
    }
    revalidate();
    repaint();
  }

  private void addSimsDefaults() {
    if (controller.getCapitaModule() == CapitaModule.SIMS) {
      // An empty list contains neither SHARED nor DMS, so both lines read as not included.
      updateCategories(new PropertyChangeEvent(this, "simsBackupCategories", null, new ArrayList<>()));
    }
  }

  /**
   * Example: a new value of [SHARED] gives the shared-included line, then the DMS-not-included
   * line. The result always holds these two entries in this order. The event value must be a
   * non-null List, because a null fails at contains.
   */
  private List<String> getCategories(PropertyChangeEvent evt) {
    final List<CapitaDirectoryId> backedUpCategories = (List<CapitaDirectoryId>) evt.getNewValue();
    final List<String> list = new ArrayList<>();
    final boolean simsIncluded = backedUpCategories.contains(CapitaDirectoryId.SHARED);
    final boolean dmsIncluded = backedUpCategories.contains(CapitaDirectoryId.DMS);
    list.add(
            simsIncluded ? strRes.getString("capita" + ".sims" + ".shared" + ".included") :
                    strRes.getString("capita" + ".sims" + ".shared" + ".not" + ".included")
    );
    list.add(
            dmsIncluded ? strRes.getString("capita" + ".sims" + ".dms" + ".included") :
                    strRes.getString("capita" + ".sims" + ".dms" + ".not" + ".included")
    );
    return list;
  }
}
