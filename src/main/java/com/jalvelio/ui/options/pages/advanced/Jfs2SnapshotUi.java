/*
 * Shows the JFS2 snapshot section of the advanced page: an enable checkbox and a choice between
 * internal and external snapshots. The constructor builds the section and adds it straight into
 * the parent page. loadContentsFromUiModel copies the model into the controls and sets enabled
 * state and tooltips from its read-only and profiled flags. saveContentsToUiModel writes back only
 * through setters the model's writer offers. The radio choice is usable only while the checkbox is
 * selected and the type is not read-only, and this is recomputed on checkbox changes once the
 * model is loaded.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2SnapshotType;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;

import java.awt.Container;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class Jfs2SnapshotUi implements VolumeSnapshotUi {

    private final StringResource strRes;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final JCheckBox snapshotsEnabledCheckbox;
    private final JRadioButton internalButton;
    private final JRadioButton externalButton;
    private final JPanel intExtSnapshotSelectionGroup;

    Jfs2SnapshotUi(Container parentPage, StringResource strRes, AdvancedPageUiModel advancedPageUiModel) {
        this.strRes = strRes;
        this.advancedPageUiModel = advancedPageUiModel;

        SectionPanel mainPanel = createMainPanel();
        // hidemode 2 gives the section zero size when it is invisible.
        parentPage.add(mainPanel, "growx, hidemode 2, wrap");

        snapshotsEnabledCheckbox = createSnapshotsEnabledCheckBox();
        mainPanel.add(snapshotsEnabledCheckbox, "wrap");

        internalButton = new JRadioButton(strRes.getString("ui.aop.jfs2.use.internal.snapshots"));
        externalButton = new JRadioButton(strRes.getString("ui.aop.jfs2.use.external.snapshots"));

        intExtSnapshotSelectionGroup = createIntExtSnapshotSelectionGroup(internalButton, externalButton);
        mainPanel.add(intExtSnapshotSelectionGroup);

        addListeners();
    }

    private void addListeners() {
        // A ChangeListener fires on any button-model change (press, rollover), not only selection;
        // the recompute gives the same result each time, so the extra calls are harmless.
        snapshotsEnabledCheckbox.addChangeListener(l -> onSnapshotEnabledCheckboxAction());
    }

    private void onSnapshotEnabledCheckboxAction() {
        // Skips the update until the UI model reports the JFS2 model as loaded, e.g. for changes
        // made during construction.
        if (advancedPageUiModel.jfs2ModelLoaded()) {
            updateSnapshotTypeEnabledState(advancedPageUiModel.getJfs2Model());
        }
    }

    private void updateSnapshotTypeEnabledState(Jfs2Model jfs2Model) {
        final boolean enabledCheckBoxSelected = snapshotsEnabledCheckbox.isSelected();
        final boolean snapshotTypeReadOnly = jfs2Model.isSnapshotTypeReadOnly();
        // E.g. checkbox selected but type read-only: both radios are disabled. Checkbox cleared:
        // disabled whatever the flags.
        final boolean enabledState = !snapshotTypeReadOnly && enabledCheckBoxSelected;
        // A null tooltip clears any tooltip left from an earlier load.
        final String toolTipText = jfs2Model.isSnapshotTypeProfiled() ? strRes.getString("ui.aop.profiling.tooltip") : null;

        UiUtilities.setContainerComponentsEnabled(intExtSnapshotSelectionGroup, enabledState);
        UiUtilities.setContainerComponentsToolTipText(intExtSnapshotSelectionGroup, toolTipText);
    }

    private JPanel createIntExtSnapshotSelectionGroup(JRadioButton... buttons) {
        final JPanel snapshotSelectionFrame = new JPanel(new MigLayout("flowy"));
        final ButtonGroup group = new ButtonGroup();
        // The ButtonGroup makes the buttons mutually exclusive; flowy stacks them vertically.
        for (JRadioButton button : buttons) {
            group.add(button);
            snapshotSelectionFrame.add(button);
        }
        return snapshotSelectionFrame;
    }

    private SectionPanel createMainPanel() {
        return new SectionPanel(strRes, "ui.aop.jfs2.heading", new MigLayout("fillx, ins 0"));
    }

    private JCheckBox createSnapshotsEnabledCheckBox() {
        JCheckBox checkBox = new JCheckBox(strRes.getString("ui.aop.jfs2.enabled"));
        checkBox.setVerticalTextPosition(JCheckBox.TOP);
        return checkBox;
    }

    @Override
    public void loadContentsFromUiModel() {
        final Jfs2Model jfs2Model = advancedPageUiModel.getJfs2Model();
        // enabled setting
        snapshotsEnabledCheckbox.setSelected(jfs2Model.isEnabled());

        // snapshot type selection
        internalButton.setSelected(jfs2Model.getSnapshotType() == Jfs2SnapshotType.INTERNAL);
        // A snapshot type that is neither value selects neither button here.
        externalButton.setSelected(jfs2Model.getSnapshotType() == Jfs2SnapshotType.EXTERNAL);

        // enabled/disabled state
        final boolean enabledReadOnly = jfs2Model.isEnabledReadOnly();
        // Read-only governs whether the checkbox is enabled, while profiled governs only the
        // tooltip.
        snapshotsEnabledCheckbox.setEnabled(!enabledReadOnly);
        final String snapshotEnabledTooltip = jfs2Model.isEnabledProfiled() ? strRes.getString("ui.aop.profiling.tooltip") : null;
        snapshotsEnabledCheckbox.setToolTipText(snapshotEnabledTooltip);
        updateSnapshotTypeEnabledState(jfs2Model);
    }

    @Override
    public void saveContentsToUiModel() {
        // An empty setter means that value is not writable, and the control's state is then
        // dropped.
        final Jfs2Model.ModelWriter writer = advancedPageUiModel.getJfs2Model().getWriter();
        writer.enabledSetter().ifPresent(setter -> setter.accept(snapshotsEnabledCheckbox.isSelected()));
        writer.snapshotTypeSetter().ifPresent(setter -> setter.accept(getSnapshotTypeSelection()));
    }

    private Jfs2SnapshotType getSnapshotTypeSelection() {
        // With no button selected this returns EXTERNAL.
        return internalButton.isSelected() ? Jfs2SnapshotType.INTERNAL : Jfs2SnapshotType.EXTERNAL;
    }

    @Override
    public void validate() {
    }

    @Override
    public void onFocused() {
    }

    @Override
    public void enableControls() {
    }

    /**
     * Read-only flags drive enabled state and profiled flags drive tooltips; writes go only
     * through the writer's optional setters.
     */
    public interface Jfs2Model {
        boolean isEnabled();

        boolean isEnabledReadOnly();

        boolean isEnabledProfiled();

        Jfs2SnapshotType getSnapshotType();

        boolean isSnapshotTypeReadOnly();

        boolean isSnapshotTypeProfiled();

        ModelWriter getWriter();

        interface ModelWriter {
            Optional<Consumer<Boolean>> enabledSetter();

            Optional<Consumer<Jfs2SnapshotType>> snapshotTypeSetter();
        }
    }
}
