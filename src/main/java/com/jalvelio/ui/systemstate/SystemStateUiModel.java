/*
 * Defines the small model the system-state tree UI reads: whether edits are allowed, which writers
 * are shown, whether nothing is selected, and a reset hook. empty() supplies a model to use before
 * any backup is loaded.
 */
package com.jalvelio.ui.systemstate;

import java.util.Collections;
import java.util.List;

public interface SystemStateUiModel {

    void resetState();

    boolean isReadOnly();

    List<SystemStateUiWriter> getChildren();

    boolean noComponentsSelected();

    /**
     * The returned model is read-only, has no children and reports nothing selected, so callers
     * that check isReadOnly, such as the restore controller, ignore commands until a real root
     * replaces it.
     */
    static SystemStateUiModel empty() {
        return new SystemStateUiModel() {
            @Override
            public void resetState() {
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public List<SystemStateUiWriter> getChildren() {
                return Collections.emptyList();
            }

            @Override
            public boolean noComponentsSelected() {
                return true;
            }
        };
    }
}
