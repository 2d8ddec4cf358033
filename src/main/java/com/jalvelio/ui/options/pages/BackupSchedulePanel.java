/*
 * Shows the automatic-backup schedule editor inside a titled section and moves its value to and
 * from a Model. load() asks the model for a fresh schedule, makes it the current one and shows it
 * in the editor. saveContentsToUiModel writes the editor's value back as the current schedule.
 * enableControls rebuilds the current schedule through updateScheduleModel and shows the result.
 * The factory builds each page with a BackupScheduleUiModel as its Model.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.schedule.UiScheduleEditor;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.schedule.UiScheduleModel;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BackupSchedulePanel extends AbstractOptionsPage {
    private final Model model;
    private final UiScheduleEditor scheduleEditor;

    private BackupSchedulePanel(StringResource strRes,
                                AsyncRequestService asyncRequestService,
                                Model model,
                                UiSettingsTransaction settings,
                                UiScheduleEditorFactory scheduleEditorFactory) throws Exception {
        super(asyncRequestService);

        this.model = model;
        // The editor is built from the settings transaction. Construction can throw, so both this
        // constructor and the factory's createPanel declare Exception.
        this.scheduleEditor = scheduleEditorFactory.create(settings);

        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JPanel panel = new SectionPanel(strRes, "ui.sched.automatic.backups", new MigLayout("fillx, ins 0", "[fill]"));
        add(panel, "growx, wrap");

        JPanel scheduleEditorPanel = new JPanel(new BorderLayout());
        scheduleEditorPanel.add(scheduleEditor.getUI(), BorderLayout.CENTER);
        panel.add(scheduleEditorPanel, "growx");
    }

    @Override
    protected void saveContentsToUiModel() {
        model.setScheduleModel(scheduleEditor.getValue());
    }

    @Override
    public void load() {
        // The freshly loaded schedule becomes the current one before the editor shows it. With
        // BackupScheduleUiModel it also becomes the unchanged baseline that commit compares
        // against.
        model.setScheduleModel(model.loadScheduleModel());
        scheduleEditor.setValue(model.getScheduleModel());
    }

    @Override
    public void enableControls() {
        // Passes the current schedule through updateScheduleModel and shows the rebuilt result
        // without storing it in the model.
        scheduleEditor.setValue(model.updateScheduleModel(model.getScheduleModel()));
    }

    @Override
    protected void validateUiModel() {
        // no uiValidation
    }

    public static synchronized OptionPanelFactory getFactory(AsyncRequestService asyncRequestService,
                                                             StringResource strRes,
                                                             UiSettingsTransaction settings,
                                                             UiScheduleEditorFactory scheduleEditorFactory,
                                                             BackupScheduleUiModel model) {
        return new AbstractOptionPageFactory(OptionPageId.BACKUP_SCHEDULE_PAGE, strRes.getString("ui.backup.schedule.page.title")) {
            @Override
            public BackupSchedulePanel createPanel() throws Exception{
                return new BackupSchedulePanel(strRes, asyncRequestService, model, settings, scheduleEditorFactory);
            }
        };
    }

    /**
     * The operations the page relies on: load fetches a fresh schedule, set stores the current
     * one, get returns it, and update returns a rebuilt schedule from a given one.
     */
    public interface Model {
        UiScheduleModel getScheduleModel();

        UiScheduleModel updateScheduleModel(UiScheduleModel scheduleModel);

        void setScheduleModel(UiScheduleModel scheduleModel);

        UiScheduleModel loadScheduleModel();
    }
}
