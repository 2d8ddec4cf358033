package com.jalvelio.ui.schedule;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettings;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes a new schedule editor for each page that shows one.
 */
@Component
public class UiScheduleEditorFactory {
    private final StringResource strRes;
    private final UiStyles uiStyles;

    @Autowired
    public UiScheduleEditorFactory(StringResource strRes, UiStyles uiStyles) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
    }

    /**
     * @param settings the settings of the page the editor is shown on; profile locks reach the
     *                 editor through the schedule model it is given
     * @return a new editor, with no value until {@link UiScheduleEditor#setValue} is called
     */
    public UiScheduleEditor create(UiSettings settings) {
        // Only checked for null; nothing else is read from the settings.
        Preconditions.checkNotNull(settings, "settings");
        // A new view per call, since a Swing component can sit in only one parent at a time.
        return new UiScheduleEditorView(strRes, uiStyles);
    }
}
