/*
 * Wizard page that edits the backup schedule under a heading, using a schedule editor created from
 * the settings. Data moves between model and editor only at page transitions. Entering copies the
 * model's schedule into the editor, and leaving writes the editor's value back, so between those
 * calls the edits live only in the editor.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.schedule.UiScheduleEditor;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Backup schedule page.
 */
public class BackupSchedulePage extends WizardPage {

    private final UiScheduleEditor scheduleEditor;
    private final StringResource strRes;
    private final UiStyles.WizardStyle style;
    private final BackupScheduleModel model;

    BackupSchedulePage(
        StringResource strRes,
        UiStyles.WizardStyle style,
        BackupScheduleModel model,
        UiSettings settings,
        UiScheduleEditorFactory scheduleEditorFactory) {
        super(strRes.getString("ui.wizard.backup.schedule"));
        this.strRes = strRes;
        this.style = style;
        this.model = model;
        scheduleEditor = scheduleEditorFactory.create(settings);

        setLayout(new MigLayout("fillx, ins 0", "[fill]"));
        JLabel heading = new JLabel(strRes.getString("ui.wizard.backup.schedule.setup"));
        heading.setFont(style.getHeadingFont());
        add(heading, "growx, wrap");

        add(scheduleEditor.getUI());
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        scheduleEditor.setValue(model.getSchedule());
        // Going back from this page is turned off each time it is entered.
        setPrevEnabled(false);
    }

    @Override
    public void onExit(List<WizardPage> path) {
        // Runs on every exit, so the model holds the edited schedule whichever way the user leaves
        // the page.
        model.setSchedule(scheduleEditor.getValue());
    }
}
