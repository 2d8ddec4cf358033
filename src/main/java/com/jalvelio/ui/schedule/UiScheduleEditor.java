package com.jalvelio.ui.schedule;

import javax.swing.JComponent;

/**
 * A component that edits a schedule: setValue loads it, getValue gives the edited copy.
 */
public interface UiScheduleEditor {

    JComponent getUI();

    void setValue(UiScheduleModel model);

    /**
     * Gives the edited copy; the model passed to setValue is not changed.
     */
    UiScheduleModel getValue();
}
