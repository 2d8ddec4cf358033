/*
 * Builds a lazily created Swing panel for choosing a network speed limit: follow the timetable,
 * run unlimited, or use an override typed into a spinner. The spinner counts units of 1024, so its
 * value is multiplied by 1024 before it is sent. Pressing OK disables the button, turns the
 * selected radio into a ThrottleSetting and hands it to the Controller. The controller later calls
 * throttleUpdated, which hides the panel, re-enables OK and notifies the registered listeners.
 * Most public methods read component fields that only createMain assigns, so getPanel must run
 * before them.
 */
package com.jalvelio.ui.progress.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ThrottleUi {

    /**
     * The controller maps REMOVE to a return to timetable mode, UNLIMITED to an override of -1,
     * and CHANGE to an override of the carried value.
     */
    public enum ThrottleCommand {
        REMOVE, CHANGE, UNLIMITED;
    }

    /**
     * Immutable command and value pair; the private constructor means only the OK handler below
     * creates one. The value is 0 for REMOVE, -1 for UNLIMITED, and the spinner value times 1024
     * for CHANGE.
     */
    public static class ThrottleSetting {
        private final ThrottleCommand command;
        private final long value;

        private ThrottleSetting(ThrottleCommand command, long value) {
            this.command = command;
            this.value = value;
        }

        public ThrottleCommand getCommand() {
            return command;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * The implementation is expected to call throttleUpdated when the request finishes, because
     * that call is the only thing that re-enables the OK button.
     */
    public interface Controller {
        void setThrottle(ThrottleSetting s);
    }

    public interface ThrottleEventListener {

        void updated();
    }

    private final List<ThrottleEventListener> listenerList = Lists.newArrayList();

    /**
     * Called for both success and failure. It hides the panel, undoes the button disabling done by
     * the OK handler, and then notifies the listeners in the order they were added.
     */
    void throttleUpdated(boolean success) {
        getPanel().setVisible(false);
        btnOk.setEnabled(true);
        for (ThrottleEventListener listener : listenerList) {
            listener.updated();
        }
    }

    public void addThrottleEventListener(ThrottleEventListener listener) {
        listenerList.add(listener);
    }

    /**
     * This is the spinner's upper bound, in units of 1024.
     */
    private static final int SPINNER_MAX = Integer.MAX_VALUE;

    private final StringResource strRes;

    private final ByteSpeedFormatter speedFormatter;

    private JLabel timetableLabel;

    private JRadioButton timetableRadio;

    private JLabel unlimitedLabel;

    private JButton btnOk;

    private JRadioButton overrideRadio;

    private JLabel overrideLabel;
    private JRadioButton unlimitedRadio;
    private JSpinner overrideSpinner;
    private Controller controller;

    private JLabel heading;
    private JPanel panel;

    /**
     * Constructor
     *
     * @param speedFormatter displays the timetable speed
     * @param strRes         string resources
     */
    public ThrottleUi(ByteSpeedFormatter speedFormatter, StringResource strRes) {
        this.speedFormatter = speedFormatter;
        this.strRes = strRes;
    }

    /**
     * Built on first call. createMain also assigns the field itself.
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = createMain();
        }
        return panel;
    }

    /**
     * Hiding the timetable while it is selected moves the selection to unlimited, so a hidden
     * option never stays the active choice.
     */
    public void setTimetable(boolean timetable) {
        if (!timetable && timetableRadio.isSelected()) {
            unlimitedRadio.setSelected(true);
        }
        timetableRadio.setVisible(timetable);
        timetableLabel.setVisible(timetable);
    }

    public boolean hasTimetable() {
        return timetableRadio.isSelected();
    }

    public boolean isUnlimited() {
        return unlimitedRadio.isSelected();
    }

    /**
     * The formatted speed fills placeholder {0} of the resource pattern.
     */
    public void updateTimetableSpeed(long speed) {
        timetableLabel.setText(
                MessageFormat.format(strRes.getString("ui.throttleui.timetable.0"), speedFormatter.format(speed)));
    }

    private JPanel createMain() {
        // The field is assigned before reset runs at the end, so reset's call to getPanel returns
        // this panel instead of recursing into createMain. MigLayout hidemode 3 makes invisible
        // components take no space, so hiding the timetable row collapses it.
        panel = new JPanel(new MigLayout("gapy 8, insets 0 5 0 0, hidemode 3"));

        heading = new JLabel(strRes.getString("ui.throttleui.set.network.limit.to"));
        panel.add(heading, "spanx 3, wrap");

        timetableRadio = new JRadioButton();
        timetableRadio.setSelected(true);
        timetableLabel = new JLabel(strRes.getString("ui.throttleui.timetable"));

        panel.add(timetableRadio);
        panel.add(timetableLabel, "spanx 2, wrap");

        unlimitedRadio = new JRadioButton();
        unlimitedLabel = new JLabel(strRes.getString("ui.throttleui.unlimited"));

        panel.add(unlimitedRadio);
        panel.add(unlimitedLabel, "spanx 2, wrap");

        overrideRadio = new JRadioButton();
        overrideSpinner = new JSpinner();
        // Starts at 1024, with a minimum of 1 and a step of 1. A value of 1024 is sent as 1024 *
        // 1024 = 1048576.
        overrideSpinner.setModel(new SpinnerNumberModel(1 * 1024, 1, SPINNER_MAX, 1));
        overrideSpinner.setEnabled(false);
        overrideLabel = new JLabel(strRes.getString("ui.throttleui.unit"));
        // The spinner stays editable only while the override radio is selected.
        overrideRadio.addChangeListener(e -> overrideSpinner.setEnabled(overrideRadio.isSelected()));

        panel.add(overrideRadio);
        panel.add(overrideSpinner, "width null:90:90");
        panel.add(overrideLabel, "gapleft 4, wrap");

        // The group makes the three radios mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(timetableRadio);
        buttonGroup.add(unlimitedRadio);
        buttonGroup.add(overrideRadio);

        btnOk = new JButton(strRes.getString("ui.throttleui.ok"));
        panel.add(btnOk, "spanx 2, ax right");

        btnOk.addActionListener(l -> {
            // Disabled until throttleUpdated runs, which blocks repeat submissions while the
            // request is in flight.
            btnOk.setEnabled(false);
            ThrottleSetting s;

            if (timetableRadio.isSelected()) {
                s = new ThrottleSetting(ThrottleCommand.REMOVE, 0);
            } else if (unlimitedRadio.isSelected()) {
                s = new ThrottleSetting(ThrottleCommand.UNLIMITED, -1);
            } else {
                // Clamps the spinner to the model minimum. For example, with a minimum of 5 and a
                // displayed 3, the handler sends 5 * 1024 = 5120.
                Integer minimum = (Integer) ((SpinnerNumberModel) overrideSpinner.getModel()).getMinimum();
                Integer val = minimum.compareTo((Integer) overrideSpinner.getValue()) > 0 ? minimum
                        : (Integer) overrideSpinner.getValue();
                s = new ThrottleSetting(ThrottleCommand.CHANGE, val.longValue() * 1024);
            }
            // setController must have been called before the user presses OK.
            controller.setThrottle(s);
        });

        reset();

        return panel;
    }

    /**
     * Restores the initial state: panel hidden, all controls enabled, timetable selected, and
     * spinner at 1024 and disabled.
     */
    public void reset() {
        hide();
        setEnabled(true);
        timetableRadio.setSelected(true);
        overrideSpinner.setValue(1 * 1024);
        overrideSpinner.setEnabled(false);
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Unlike setTimetable, this toggles only the radio; it leaves the label and the selection
     * unchanged.
     */
    public void showTimetable(boolean show) {
        timetableRadio.setVisible(show);
    }

    /**
     * Converts bytes to spinner units by integer division, so 5000 gives 4. The current value is
     * not changed; the OK handler applies the clamp.
     */
    public void setMinimumSpeed(long speed) {
        SpinnerNumberModel model = ((SpinnerNumberModel) overrideSpinner.getModel());
        model.setMinimum((int) (speed / 1024));
    }

    /**
     * Converts to spinner units, so 2048 gives 2.
     */
    public void setSpeed(long speed) {
        overrideSpinner.setValue((int) speed / 1024);
    }

    /**
     * Requires the panel to exist already, since the panel field is read directly rather than through
     * getPanel().
     */
    public void setEnabled(boolean enable) {
        panel.setEnabled(enable);

        // Disabling a JPanel does not disable its children, so each control is listed and switched
        // on its own.
        JComponent[] comps = {heading, timetableRadio, timetableLabel, unlimitedRadio, unlimitedLabel, overrideRadio,
                overrideSpinner, overrideLabel, btnOk};
        for (JComponent comp : comps) {
            comp.setEnabled(enable);
        }
    }

    public void show() {
        getPanel().setVisible(true);
    }

    public void hide() {
        getPanel().setVisible(false);
    }
}
