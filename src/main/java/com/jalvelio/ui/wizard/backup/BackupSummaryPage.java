/*
 * Summary page of the backup wizard: it shows the configured schedules and the data and logs
 * folder locations, each location with a button to change it. The layout is built once in the
 * constructor, and each page entry refreshes the schedule label and folder labels from the summary
 * model. The schedule list is capped at four lines unless expanded. A hyperlink that toggles
 * between show-all and hide is added to or removed from the schedules panel as the list length
 * requires. Folder changes go through the working folders editor, and the labels are refreshed as
 * soon as it returns.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Summary page.
 */
public class BackupSummaryPage extends WizardPage {

    /**
     * Number of schedule lines shown while collapsed; more schedules than this make the link
     * appear.
     */
    private static final int MAX_SCHEDULE_COUNT = 4;

    private final StringResource strRes;
    private final BackupSummaryModel model;
    private final UiSettings settings;
    private final UiStyles.WizardStyle style;
    private final WorkingFoldersEditor workingFoldersEditor;

    private JPanel schedulesPanel;
    private JLabel schedulesLabel;
    private JXHyperlink scheduleLink;
    /**
     * Starts collapsed. The two actions flip this flag and swap the link's action, so the link
     * offers the opposite of the current state.
     */
    private boolean scheduleExpanded = false;
    private Action scheduleShowAllAction;
    private Action scheduleHideAction;
    private FolderLocationsPanel folderLocationPanel;

    BackupSummaryPage(
        StringResource strRes,
        BackupSummaryModel model,
        UiSettings settings,
        UiStyles.WizardStyle style,
        WorkingFoldersEditor workingFoldersEditor) {
        super(strRes.getString("ui.wizard.backup.summary"));
        this.strRes = strRes;
        this.model = model;
        this.settings = settings;
        this.style = style;
        this.workingFoldersEditor = workingFoldersEditor;
        initPanel();
    }

    @Override
    public BackupSummaryModel getData() {
        return model;
    }

    @SuppressWarnings("serial")
    private void initPanel() {
        setLayout(new MigLayout("fillx, ins 0", "[pref!]10[]"));

        buildBackupScheduleSection();
        buildChangeLocationsSection();
    }

    @SuppressWarnings("serial")
    private void buildBackupScheduleSection() {
        // Header
        JLabel headerLabel = new JLabel(strRes.getString("ui.wizard.backup.your.schedule"));
        headerLabel.setFont(style.getHeadingFont());
        add(headerLabel, "wrap");

        schedulesPanel = new JPanel(new MigLayout());
        add(schedulesPanel, "span, wrap");
        // Starts as an empty HTML label; updateSchedules replaces its text on every page entry and
        // every toggle.
        schedulesLabel = new JLabel("<html></html>");
        schedulesPanel.add(schedulesLabel, "wrap");

        scheduleHideAction = new AbstractAction(strRes.getString("ui.wizard.backup.hide")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scheduleExpanded = false;
                scheduleLink.setAction(scheduleShowAllAction);
                updateSchedules();
            }
        };
        scheduleShowAllAction = new AbstractAction(strRes.getString("ui.wizard.backup.show.all")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scheduleExpanded = true;
                scheduleLink.setAction(scheduleHideAction);
                updateSchedules();
            }
        };
        // Created but not added here; updateSchedules adds it to the panel only when the list is
        // longer than the cap.
        scheduleLink = new JXHyperlink(scheduleExpanded ? scheduleHideAction : scheduleShowAllAction);
    }

    private void buildChangeLocationsSection() {
        // Header
        JLabel headerLabel = new JLabel(strRes.getString("ui.wizard.backup.working.folder"));
        headerLabel.setFont(style.getHeadingFont());
        add(headerLabel, "wrap");

        // Change locations
        folderLocationPanel = new FolderLocationsPanel();
        add(folderLocationPanel, "span, grow");
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        updatePage();
    }

    private void updatePage() {
        updateSchedules();
        folderLocationPanel.updateFrom(model);
    }

    /**
     * Renders the items as HTML lines with a break after each, or the none text when the list is
     * empty, and returns true when more than maxItems were given. Every item is counted, even past
     * the limit. With 6 items and a limit of 4, four lines are shown and the result is true.
     */
    private boolean updateListLabel(List<UiText> items, JLabel label, UiText none, int maxItems) {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        builder.append("<html>");
        if (items.isEmpty()) {
            builder.append(none.toText(strRes));
        } else {
            for (UiText item : items) {
                // Pre-increment counts the item before comparing, so exactly the first maxItems
                // items are appended.
                if (++itemCount <= maxItems) {
                    builder.append(item.toText(strRes)).append("<br>");
                }
            }
        }
        builder.append("</html>");
        label.setText(builder.toString());
        return itemCount > maxItems;
    }

    private void updateSchedules() {
        List<UiText> schedules = model.getSchedules();

        // When expanded, the limit is Integer.MAX_VALUE, so the returned flag is false. The check
        // below against the real list size keeps the hide link while more than four schedules
        // exist; for example, with 6 schedules expanded, the flag is false but 6 > 4 keeps the
        // link.
        boolean expandable =
            updateListLabel(
                schedules,
                schedulesLabel,
                UiText.resource("ui.wizard.backup.no.schedule"),
                scheduleExpanded ? Integer.MAX_VALUE : MAX_SCHEDULE_COUNT);
        int i = schedules.size();
        if (expandable || (scheduleExpanded && (i > MAX_SCHEDULE_COUNT))) {
            // The parent checks stop the link from being added twice or removed when it is absent.
            if (scheduleLink.getParent() == null) {
                schedulesPanel.add(scheduleLink, "wrap");
            }
        } else if (scheduleLink.getParent() != null) {
            schedulesPanel.remove(scheduleLink);
        }
    }

    /**
     * Inner class so it can reach the page's strings, settings, model and folder editor; each row
     * is a caption, a path label and a change button.
     */
    class FolderLocationsPanel extends JPanel {

        /**
         * Keyed by option so updateFrom can find the data and logs path labels; the constructor
         * fills both keys.
         */
        private final Map<WorkingFolderOption, JLabel> folderLabels = new HashMap<>();

        FolderLocationsPanel() {
            // Columns: caption, path label with a 60 base width, change button. The label's wmin 0
            // lets long paths shrink instead of forcing the panel wider.
            super(new MigLayout("fillx", "[pref!]10[60]10[pref!]"));

            addLocation(WorkingFolderOption.EDIT_DATA, strRes.getString("ui.wizard.backup.location.data"));
            addLocation(WorkingFolderOption.EDIT_LOGS, strRes.getString("ui.wizard.backup.location.logs"));
        }

        private void addLocation(WorkingFolderOption option, String caption) {
            JLabel folderLabel = new JLabel();
            folderLabels.put(option, folderLabel);
            add(new JLabel(caption));
            add(folderLabel, "wmin 0");
            add(createChangeButton(option), "wrap");
        }

        void updateFrom(BackupSummaryModel model) {
            folderLabels.get(WorkingFolderOption.EDIT_DATA).setText(model.getDatabaseFolder());
            folderLabels.get(WorkingFolderOption.EDIT_LOGS).setText(model.getLogsFolder());
        }

        @SuppressWarnings("serial")
        private JButton createChangeButton(WorkingFolderOption option) {
            JButton changeButton =
                new JButton(
                    new AbstractAction(strRes.getString("ui.wizard.backup.action.change.location")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Component parent = BackupSummaryPage.this;
                            // The page parents the editor. The labels are refreshed after edit
                            // returns, picking up any change made to the shared folders model.
                            workingFoldersEditor.edit(parent, settings, model.getWorkingFoldersModel(), option);
                            updateFrom(model);
                        }
                    });
            return changeButton;
        }
    }
}
