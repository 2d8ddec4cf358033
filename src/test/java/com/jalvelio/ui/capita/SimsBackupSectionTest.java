/*
 * Checks that a "simsBackupCategories" change fired on the controller makes the SIMS summary
 * section ask Swing for both a new layout and a repaint. On the event thread, a recording
 * RepaintManager is installed for the duration of the event. It collects the components passed to
 * addInvalidComponent and addDirtyRegion, and the test then looks for the section among them.
 */
package com.jalvelio.ui.capita;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The SIMS summary section in a panel, without a display: what it asks the repaint manager for.
 */
class SimsBackupSectionTest {

    @Test
    void categoriesChangeLaysOutAndRepaintsTheSection() throws Exception {
        CapitaViewController controller = new CapitaViewController(StringResource.UNUSED, CapitaModule.SIMS,
                null, null, null, null, null);
        List<JComponent> invalid = new ArrayList<>();
        List<JComponent> dirty = new ArrayList<>();
        // A one-element array lets the event-thread lambda hand the section back, since locals a
        // lambda captures must be effectively final.
        SimsBackupSection[] section = new SimsBackupSection[1];
        SwingUtilities.invokeAndWait(() -> {
            section[0] = new SimsBackupSection(StringResource.UNUSED, controller);
            // The section gets a parent, because revalidate on a component without one returns
            // before reaching the repaint manager.
            new JPanel().add(section[0]);
            // The current manager is global to Swing, so the one in place is kept and restored in
            // finally, whether or not the event throws.
            RepaintManager previous = RepaintManager.currentManager(section[0]);
            RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addInvalidComponent(JComponent c) {
                    invalid.add(c);
                }

                @Override
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                    dirty.add(c);
                }
            });
            try {
                // A null old value makes the property change fire whatever the new list is, since
                // equal old and new values would be suppressed.
                controller.firePropertyChange("simsBackupCategories", null, List.of(CapitaDirectoryId.SHARED));
            } finally {
                RepaintManager.setCurrentManager(previous);
            }
        });
        assertTrue(invalid.contains(section[0]), "layout asked for");
        assertTrue(dirty.contains(section[0]), "repaint asked for");
    }
}
