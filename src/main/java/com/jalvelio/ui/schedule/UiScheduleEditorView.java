/*
 * Builds a Swing editor for backup schedules and converts between its widgets and a
 * UiScheduleModel. The constructor lays out a daily checkbox with its time editor, an advanced
 * checkbox, a day-of-week list, a second time editor with add and delete buttons, and a list of
 * day@time entries. It then wires listeners that re-run the rule methods, which enable or disable
 * widgets from the current checkbox and selection state. setValue pushes a model into the widgets,
 * where profile overrides lock the daily controls. getValue reads the widgets back into a new
 * model and keeps the original user values wherever a profile override is present; it and
 * ruleDaily both need setValue to have stored a model first.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Preconditions;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

/**
 * Model of the backup schedule UI
 */
public class UiScheduleEditorView implements UiScheduleEditor {
    /**
     * Source of labels, tooltips, mnemonics and day names; it is also handed to each list element
     * so the element can render its own text.
     */
    private final StringResource strRes;

    /** UI element name for the daily backup checkbox */
    static final String CB_DAILY = "checkbox.daily";

    /** UI element name for the daily backup time editor */
    static final String TIME_DAILY_SCHEDULE = "hourminute.daily.time";

    /**
     * Holds the seven day entries, Monday first, filled once by buildSettingsPanel; the user picks
     * from these when adding entries.
     */
    private final DefaultListModel<DayElement> dowListModel = new DefaultListModel<>();
    /**
     * Holds the advanced entries as shown on screen; getValue turns them into the result, and
     * every change to this model re-runs the warning rule.
     */
    private final DefaultListModel<BackupDateElement> backupListModel = new DefaultListModel<>();

    private final JPanel mainPanel;

    /**
     * display a message when backups are disabled
     */
    private final UiInfoLabel warningMessage;

    private final JCheckBox dailyCheckBox;
    private final JCheckBox schedCheckBox;

    private JList<DayElement> dowList;
    private JList<BackupDateElement> backupList;
    /**
     * Supplies the time that the add button applies to the selected days; it is separate from the
     * daily time editor.
     */
    private ScheduleHourMinuteEditor advScheduleTimeEditor;

    private JButton listAddButton;
    private JButton listDeleteButton;

    private ScheduleHourMinuteEditor dailyScheduleTimeEditor;

    /** set from setter */
    private UiScheduleModel model;

    /**
     * Constructs this object.
     *
     * @param strRes  string resources
     * @param uiStyles styles of the UI
     */
    UiScheduleEditorView(StringResource strRes, UiStyles uiStyles) {
        super();
        this.strRes = strRes;

        // Uses a single fill column, so each wrapped row stretches to the panel width, with the
        // inset taken from the styles.
        mainPanel = new JPanel(new MigLayout("ins " + uiStyles.getOptionsLevelInset() + ", fillx", "[fill]"));

        // daily backups
        JPanel dailyPanel = new JPanel(new MigLayout("ins 0"));
        mainPanel.add(dailyPanel, "wrap");

        dailyCheckBox = new JCheckBox(strRes.getString("ui.schedule.editor.daily.auto.backups"));
        dailyCheckBox.setName(CB_DAILY);
        dailyPanel.add(dailyCheckBox, "");

        // advanced schedule
        schedCheckBox = new JCheckBox(strRes.getString("ui.schedule.editor.checkbox.advanced.schedule"));
        mainPanel.add(schedCheckBox, "span, wrap");

        // Goes into dailyPanel rather than mainPanel, so it sits on the daily row even though the
        // advanced checkbox was added to mainPanel first.
        JLabel label = new JLabel(strRes.getString("ui.schedule.editor.at"));
        label.setName("#@");
        dailyPanel.add(label, "");

        dailyScheduleTimeEditor = new ScheduleHourMinuteEditor();
        dailyScheduleTimeEditor.setName(TIME_DAILY_SCHEDULE);
        dailyPanel.add(dailyScheduleTimeEditor, "");

        // advanced schedule panel
        mainPanel.add(buildSettingsPanel(), "gapleft " + uiStyles.getOptionsCheckboxInset() + ", span, wrap");

        warningMessage = new UiInfoLabel(strRes.getString("ui.schedule.editor.no.selection.warning"));
        warningMessage.setFont(warningMessage.getFont().deriveFont(Font.BOLD | Font.ITALIC));
        mainPanel.add(warningMessage, "gapleft " + uiStyles.getOptionsCheckboxInset() + ", span, wrap");

        // warning messages when no scheduled backups
        Runnable showOrHideWarningCommand = () -> {
            // Hides the warning if daily backups are on, or if the advanced schedule is on and has
            // at least one entry. With daily off and advanced checked but an empty list, ok is
            // false and the warning shows.
            boolean ok = dailyCheckBox.isSelected()
                    || schedCheckBox.isSelected() && !backupListModel.isEmpty();

            warningMessage.setVisible(!ok);
        };

        // Action events come from user clicks, not from setSelected, so setValue has to set the
        // warning visibility itself.
        ActionListener warningRuleTrigger = e -> showOrHideWarningCommand.run();

        dailyCheckBox.addActionListener(warningRuleTrigger);
        schedCheckBox.addActionListener(warningRuleTrigger);

        // Any add, removal or replacement of entries re-runs the warning rule, including the clear
        // and refill done by setValue, addToSchedule and sortBackupDates.
        backupListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                showOrHideWarningCommand.run();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                showOrHideWarningCommand.run();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                showOrHideWarningCommand.run();
            }
        });

        // logic
        dailyCheckBox.addChangeListener(e -> ruleDaily());
        // Change listeners, unlike the action listeners above, also fire when setSelected changes
        // a box, so setValue triggers ruleDaily and ruleSchedule as well.
        schedCheckBox.addChangeListener(e -> ruleSchedule());

        schedCheckBox.addChangeListener(e -> ruleAdd());
        schedCheckBox.addChangeListener(e -> ruleDelete());

        // set rules
        ruleAdd();
        // These calls set the initial enabled states: with the advanced box unchecked, both lists
        // and both buttons start disabled. They need the lists and buttons that buildSettingsPanel
        // created, so they run last. ruleDaily is not called here because it reads the model,
        // which is still null.
        ruleDelete();
        ruleSchedule();
    }


    /**
     * Lays out three columns: the day list, the time editor with its buttons, and the entry list.
     * It also fills dowListModel and creates both JLists, so it must run before any rule method.
     */
    private JPanel buildSettingsPanel() {
        JPanel settingsPanel = new JPanel(new MigLayout("ins 0", "[][][]"));

        // days of the week list
        for (DayElement element : getDaysOfWeek()) {
            dowListModel.addElement(element);
        }

        dowList = new JList<>(dowListModel);
        int height = dowList.getFixedCellHeight() * dowList.getModel().getSize() + 10;
        Dimension size = dowList.getPreferredSize();
        dowList.setBorder(new EmptyBorder(0,  5, 0, 0));

        size.height = height;
        dowList.setSize(size);
        dowList.setPreferredSize(size);

        // date list
        backupList = new JList<>(backupListModel);
        backupList.setBorder(new EmptyBorder(0, 5, 0, 0));

        JPanel daysPanel = new JPanel(new MigLayout("ins 0"));
        settingsPanel.add(daysPanel, "");


        JLabel labelDays = new JLabel(strRes.getString("ui.schedule.editor.adv.week.day"));
        daysPanel.add(labelDays, "wrap");

        JScrollPane scroller = new JScrollPane(dowList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Both scrollers get the same fixed 140 by 140 size, so the two lists line up.
        scroller.setPreferredSize(new Dimension(140, 140));
        daysPanel.add(scroller, "");
        daysPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

        // add and delete buttons
        settingsPanel.add(buildListButtonPanel(), "gapy 25px");

        JPanel schedulePanel = new JPanel(new MigLayout("ins 0"));
        settingsPanel.add(schedulePanel, "");

        JLabel labelSchedule = new JLabel(strRes.getString("ui.schedule.editor.advanced.schedule"));
        schedulePanel.add(labelSchedule, "wrap");

        JScrollPane scrollerSchedule = new JScrollPane(backupList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollerSchedule.setPreferredSize(new Dimension(140, 140));
        schedulePanel.add(scrollerSchedule, "");
        schedulePanel.setBorder(new EmptyBorder(0, 5, 0, 5));

        // for equal width of scheduleList and daysOfTheWeek
        backupList.setPrototypeCellValue(
                new BackupDateElement(DayOfWeek.WEDNESDAY, new HourMinute(23, 59), strRes));

        // set the lists rules
        dowList.addListSelectionListener(e -> ruleAdd());
        // Day selection gates the add button and entry selection gates the delete button.
        backupList.addListSelectionListener(e -> ruleDelete());

        return settingsPanel;
    }

    private JPanel buildListButtonPanel() {
        // The two outer columns grow, so buttons placed with skip land in the centred middle
        // column; the spinner panel spans all three.
        JPanel buttonPanel = new JPanel(new MigLayout("ins 0, gapy 10px", "[grow, fill][fill][grow, fill]"));

        buttonPanel.add(buildSpinnerPanel(), "span 3, wrap");

        listAddButton = new JButton(strRes.getString("ui.schedule.add"));
        // Uses the first character of the resource string as the mnemonic.
        listAddButton.setMnemonic(strRes.getString("ui.schedule.add.mnemonic").charAt(0));
        listAddButton.setToolTipText(strRes.getString("ui.schedule.add.tooltip"));
        // Starts disabled; ruleAdd decides its state once the lists exist.
        listAddButton.setEnabled(false);
        listAddButton.addActionListener(event -> addToSchedule());
        buttonPanel.add(listAddButton, "skip, wrap");

        listDeleteButton = new JButton(strRes.getString("ui.schedule.delete"));
        listDeleteButton.setMnemonic(strRes.getString("ui.schedule.delete.mnemonic").charAt(0));
        listDeleteButton.setToolTipText(strRes.getString("ui.schedule.delete.tooltip"));
        listDeleteButton.setEnabled(false);
        listDeleteButton.addActionListener(event -> removeFromSchedule());
        buttonPanel.add(listDeleteButton, "skip, wrap");

        return buttonPanel;
    }

    private JPanel buildSpinnerPanel() {
        JPanel spinnerPanel = new JPanel(new MigLayout("ins 0, gapy 10px"));

        JLabel labelBackupTime = new JLabel(strRes.getString("ui.schedule.editor.adv.lab.backup.time"));
        labelBackupTime.setName("#ui.schedule.editor.adv.lab.backup.time");
        spinnerPanel.add(labelBackupTime, "span, wrap");

        JLabel label = new JLabel(strRes.getString("ui.schedule.editor.at"));
        label.setName("#@");
        spinnerPanel.add(label, "");

        advScheduleTimeEditor = new ScheduleHourMinuteEditor();
        // Preset time shown before the user picks one.
        advScheduleTimeEditor.setTimeValue(HourMinute.valueOf("12h00"));
        spinnerPanel.add(advScheduleTimeEditor);

        return spinnerPanel;
    }

    @Override
    public JComponent getUI() {
        return mainPanel;
    }

    @Override
    public void setValue(UiScheduleModel model) {
        Preconditions.checkNotNull(model, "model");

        // Cleared here because fillAdvancedModel returns early when the advanced schedule is null,
        // which would otherwise leave the previous model's entries in the list.
        this.backupListModel.clear();
        // Stored before fillDailyModel because setSelected there fires ruleDaily, which reads the
        // model.
        this.model = model;

        fillDailyModel();

        // advanced schedule
        UiAdvancedSchedule advanced = model.getAdvanced();
        this.schedCheckBox.setSelected(advanced != null && advanced.isEnabled());
        // Entries are loaded even when the advanced schedule is disabled, so they are still there
        // if the user checks the box.
        fillAdvancedModel(advanced);

        // update warning label visibility
        this.warningMessage.setVisible(!this.dailyCheckBox.isSelected() && !this.schedCheckBox.isSelected());
    }

    /**
     * Updates the daily fields after the model has been set.
     */
    private void fillDailyModel() {
        // Profile values win over user settings: the widget shows the profile value, is disabled
        // and gets a tooltip. For example, a profile enabled value of false with user daily on
        // leaves the box unchecked and locked.
        UiScheduleModel.ProfileModel profileModel = model.getProfileModel();

        UiDailySchedule daily = model.getDaily();

        if (profileModel.getEnabled().isPresent()) {
            // state from profile
            dailyCheckBox.setEnabled(false);
            dailyCheckBox.setToolTipText(strRes.getString("ui.schedule.editor.profiled"));

            if (profileModel.getEnabled().get()) {
                dailyCheckBox.setSelected(true);
            } else {
                dailyCheckBox.setSelected(false);
            }
        } else {
            // state from user settings
            dailyCheckBox.setEnabled(true);
            dailyCheckBox.setToolTipText(null);
            dailyCheckBox.setSelected(daily.isEnabled());
        }

        // profile scheduled time
        if (profileModel.getTime().isPresent()) {
            // profile time override
            dailyScheduleTimeEditor.setEnabled(false);
            dailyScheduleTimeEditor.setTimeValue(profileModel.getTime().get());
            dailyScheduleTimeEditor.setToolTipText(strRes.getString("ui.schedule.editor.profiled"));
        } else {
            // user time
            dailyScheduleTimeEditor.setEnabled(dailyCheckBox.isSelected());
            // Only the hour and minute of the stored LocalTime are carried over, so any seconds
            // are dropped.
            HourMinute time = new HourMinute(
                daily.getTime().getHour(),
                daily.getTime().getMinute()
            );

            dailyScheduleTimeEditor.setTimeValue(time);
            dailyScheduleTimeEditor.setToolTipText(null);
        }
    }

    /**
     * Set the advanced schedule info.
     *
     * @param info the schedule info
     */
    private void fillAdvancedModel(UiAdvancedSchedule info) {
        // bail if null
        if (info == null) {
            return;
        }

        // cache info
        Map<DayOfWeek, List<LocalTime>> times = info.getTimes();

        // build schedule list
        backupListModel.clear();

        // Entries are added Monday to Sunday in DayOfWeek order, with each day's times in list
        // order. Days missing from the map add nothing, and no sort is applied here, unlike in
        // addToSchedule.
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            List<LocalTime> localTimes = times.get(dayOfWeek);

            // build each entry
            if (localTimes != null) {
                for (LocalTime time : localTimes) {
                    HourMinute timeHourMinute = new HourMinute(time.getHour(), time.getMinute());
                    backupListModel.addElement(new BackupDateElement(dayOfWeek, timeHourMinute, strRes));
                }
            }
        }
    }

    @Override
    public UiScheduleModel getValue() {
        // getValue cannot run before setValue; it needs the stored model for the profile part and
        // for the overridden originals.
        Preconditions.checkState(model != null, "model must be set first");

        // advanced schedule
        UiAdvancedSchedule advancedInfo = addAdvancedScheduleTo(new UiAdvancedSchedule(isAdvancedScheduledInfoEnabled()));

        // daily schedule
        UiDailySchedule dailyInfo = new UiDailySchedule(
                createDailySchedule(),
                isUserEnabled());

        // The profile model is passed through as it is; only the user part is rebuilt from the
        // widgets.
        return new UiScheduleModel(
                new UiScheduleModel.UserModel(dailyInfo, advancedInfo),
                model.getProfileModel());
    }

    /**
     * Returns the user enabled flag resolver
     *
     * @return the flag
     */
    private boolean isUserEnabled() {
        // enabled state (original state are used if overridden)
        boolean userEnabled;

        // When the profile forces the enabled flag, the checkbox shows the profile's value, so
        // reading it would store that value as the user's own. For example, if the user had daily
        // off and the profile forces it on, the box is checked but this returns false.
        if (model.getProfileModel().getEnabled().isPresent()) {
            // profile override
            userEnabled = model.getDaily().isEnabled();
        } else {
            // user
            userEnabled = this.dailyCheckBox.isSelected();
        }

        return userEnabled;
    }

    /**
     * Returns the daily time, resolves the profile override if any.
     *
     * @return value
     */
    private LocalTime createDailySchedule() {
        // time used (original values are used on override)
        if (model.getProfileModel().getTime().isPresent()) {
            // profile override
            return (model.getDaily().getTime());
        } else {
            // user value
            HourMinute dailyTime = this.dailyScheduleTimeEditor.getTimeValue();
            // Builds the time from hour and minute only, so seconds are always zero.
            return LocalTime.of(
                dailyTime.getHour(),
                dailyTime.getMinute()
            );
        }
    }

    /**
     * Copies each entry into the schedule in list order; the loop index counts entries, not days.
     */
    private UiAdvancedSchedule addAdvancedScheduleTo(UiAdvancedSchedule schedule) {
        for (int day = 0; day < this.backupListModel.getSize(); day++) {
            BackupDateElement dateElement = this.backupListModel.elementAt(day);

            if (dateElement != null && dateElement.time != null) {
                // add the schedule entry
                schedule.add(
                        dateElement.dayOfWeek,
                        LocalTime.of(
                                dateElement.time.getHour(),
                                dateElement.time.getMinute()));
            }
        }

        return schedule;
    }

    private boolean isAdvancedScheduledInfoEnabled() {
        // A checked box with no entries yields false, so an empty advanced schedule is saved as
        // disabled.
        return this.schedCheckBox.isSelected() && !this.backupListModel.isEmpty();
    }

    /**
     * Update ListAdd button rule.
     */
    private void ruleAdd() {
        // Enabled only when the advanced box is checked and at least one day is selected; the
        // advanced time editor follows the same state.
        boolean enabled = schedCheckBox.isSelected()
                && (dowList.getSelectedValuesList().size() > 0);

        listAddButton.setEnabled(enabled);
        advScheduleTimeEditor.setEnabled(enabled);
    }

    /**
     * Update ListDelete button rule.
     */
    private void ruleDelete() {
        // Enabled only when the advanced box is checked and at least one entry is selected.
        boolean enabled = schedCheckBox.isSelected()
                && (backupList.getSelectedValuesList().size() > 0);

        listDeleteButton.setEnabled(enabled);
    }

    /**
     * Update schedule active rules.
     */
    private void ruleSchedule() {
        boolean enabled = schedCheckBox.isSelected();

        dowList.setEnabled(enabled);
        backupList.setEnabled(enabled);

        // Clearing the selections fires selection events, which run ruleAdd and ruleDelete and so
        // disable both buttons.
        if (!schedCheckBox.isSelected()) {
            dowList.clearSelection();
            backupList.clearSelection();
        }
    }

    /**
     * Update daily time editor rules.
     */
    private void ruleDaily() {
        // Reads the model, so it depends on setValue having run. A profile time locks the editor
        // whatever the checkbox says; otherwise the editor follows the checkbox.
        if (model.getProfileModel().getTime().isPresent()) {
            // profile time override
            dailyScheduleTimeEditor.setEnabled(!model.getProfileModel().getTime().isPresent());
            dailyScheduleTimeEditor.setToolTipText(strRes.getString("ui.schedule.editor.profiled"));
        } else {
            // user time
            dailyScheduleTimeEditor.setEnabled(dailyCheckBox.isSelected());
            dailyScheduleTimeEditor.setToolTipText(null);
        }
    }

    /**
     * Add the selected days at the chosen time to the backup list.
     */
    private void addToSchedule() {
        // values to add
        List<DayElement> values = dowList.getSelectedValuesList();

        // This one time is applied to every selected day.
        HourMinute time = advScheduleTimeEditor.getTimeValue();

        // All or nothing: if Monday@08h00 already exists and the user adds Monday and Tuesday at
        // 08h00, the dialog shows and Tuesday is not added either.
        if (!checkSchedule(time, values)) {
            // After adding, the list is re-sorted and both buttons are re-evaluated, since the
            // list selection may have changed.
            for (DayElement value : values) {
                DayOfWeek dow = value.getDayOfWeek();
                backupListModel.addElement(new BackupDateElement(dow, time, strRes));
            }

            // sort the dates
            sortBackupDates();

            // update add and delete buttons
            ruleAdd();
            ruleDelete();
        } else {
            // time/day already exists in list
            JOptionPane.showMessageDialog(
                    mainPanel,
                    strRes.getString("ui.schedule.editor.adv.time.already.exists"),
                    strRes.getString("ui.schedule.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Remove selected backup entries from the model.
     */
    private void removeFromSchedule() {
        // removeElement drops the first element equal to each selected entry, matched by day and
        // time.
        backupList.getSelectedValuesList().forEach(backupListModel::removeElement);
        ruleAdd();
        ruleDelete();
    }

    /**
     * Sort the backup date list
     */
    private void sortBackupDates() {
        // sort new backup list
        List<BackupDateElement> list = new ArrayList<>();

        // Copies the entries out, sorts and reverses them, then reloads the model.
        for (int j = 0; j < this.backupListModel.size(); j++) {
            // get  current element
            BackupDateElement bde = this.backupListModel.elementAt(j);
            list.add(bde);
        }

        // sort
        Collections.sort(list);
        // compareTo sorts days in descending order and times in ascending HourMinute order, so
        // reversing gives days Monday first with times reversed within each day. For example, with
        // Monday and Tuesday entries, the sort puts Tuesday first and the reverse puts Monday
        // first.
        Collections.reverse(list);

        // load back in sorted order
        this.backupListModel.clear();

        // The refill fires list data events, which re-run the warning rule.
        for (BackupDateElement aList : list) {
            this.backupListModel.addElement(aList);
        }
    }

    /**
     * Verify the time and day exists in list before adding to list.
     *
     * @param time     time
     * @param schedule schedule
     * @return true if schedule already exists
     */
    private boolean checkSchedule(HourMinute time, List<DayElement> schedule) {
        // check all new schedules
        for (DayElement element : schedule) {
            // contains relies on BackupDateElement.equals, so a temporary element with the same
            // day and time counts as a match.
            if (this.backupListModel.contains(new BackupDateElement(element.getDayOfWeek(), time, strRes))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of days of the week
     */
    private DayElement[] getDaysOfWeek() {
        // Fixed Monday-first order; this is the order the day list shows.
        DayElement[] result = new DayElement[7];

        result[0] = new DayElement(DayOfWeek.MONDAY, strRes);
        result[1] = new DayElement(DayOfWeek.TUESDAY, strRes);
        result[2] = new DayElement(DayOfWeek.WEDNESDAY, strRes);
        result[3] = new DayElement(DayOfWeek.THURSDAY, strRes);
        result[4] = new DayElement(DayOfWeek.FRIDAY, strRes);
        result[5] = new DayElement(DayOfWeek.SATURDAY, strRes);
        result[6] = new DayElement(DayOfWeek.SUNDAY, strRes);

        return result;
    }


    /**
     * Pairs a day with the string resources; toString gives the localized day name that JList's
     * default renderer displays.
     */
    private static class DayElement {
        private DayOfWeek dayOfWeek;
        private StringResource strRes;

        DayElement(DayOfWeek dayOfWeek, StringResource strRes) {
            super();
            this.dayOfWeek = dayOfWeek;
            this.strRes = strRes;
        }

        @Override
        public String toString() {
            return UiDayOfWeek.getDayOfWeekText(this.dayOfWeek).toText(strRes);
        }

        private DayOfWeek getDayOfWeek() {
            return dayOfWeek;
        }
    }

    /**
     * Helper class to represent the list days. Has a custom toString to give the
     * correct list text display back to the user.
     */
    private static class BackupDateElement implements Comparable<BackupDateElement> {

        private final DayOfWeek dayOfWeek;
        private final HourMinute time;
        private final String weekDayStr;
        private final StringResource strRes;

        /**
         * A null time is replaced by HourMinute(12, 0), so the time field is never null.
         */
        BackupDateElement(DayOfWeek dayOfWeek, HourMinute time, StringResource strRes) {
            super();
            this.time = time != null ? time : new HourMinute(12, 0);
            this.dayOfWeek = dayOfWeek;
            this.strRes = strRes;

            // The display text is built once at construction as the day name, "@", and the time's
            // toString.
            this.weekDayStr = UiDayOfWeek.getDayOfWeekText(dayOfWeek).toText(this.strRes)
                    + "@" + this.time;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo(BackupDateElement obj) {
            // The arguments are swapped here, so days compare in descending order; sortBackupDates
            // reverses the result to get Monday first.
            int cmp = obj.getDayOfWeek().compareTo(this.dayOfWeek);

            // if days are the same, compare the times
            if (cmp == 0) {
                cmp = this.time.compareTo(obj.time);
            }

            return cmp;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hashes by day only; this stays consistent with equals, because equal elements always
            // share a day.
            return this.dayOfWeek.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object ref) {
            // Equal when the day and the time, compared with HourMinute.equals, both match; the
            // cached text plays no part.
            if (!(ref instanceof BackupDateElement)) {
                return false;
            }

            BackupDateElement bde = (BackupDateElement) ref;

            // compare day of week and times
            return bde.dayOfWeek == this.dayOfWeek && bde.getTime().equals(this.getTime());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return this.weekDayStr;
        }

        DayOfWeek getDayOfWeek() {
            return dayOfWeek;
        }

        public HourMinute getTime() {
            return time;
        }
    }
}
