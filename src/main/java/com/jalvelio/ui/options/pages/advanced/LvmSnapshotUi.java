/*
 * Builds the LVM snapshot section of a page and moves its values to and from the LVM model held by
 * the advanced page model. The section has a heading panel, an enable check box and a
 * size-percentage spinner. The constructor lays out the controls and leaves the size row disabled.
 * loadContentsFromUiModel fills the controls and sets their enabled state and profiling tooltips,
 * and saveContentsToUiModel writes values back only through setters the model writer offers.
 * Toggling the check box re-evaluates the size row, but only once the model is loaded.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.pages.SectionPanel;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Container;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class LvmSnapshotUi implements VolumeSnapshotUi {
    private final StringResource strRes;
    private final AdvancedPageUiModel advancedPageUiModel;

    private SectionPanel lvmPanel;
    /**
     * Starts at 10 and accepts whole percentages from 1 to 100 in steps of 1; validate quotes
     * these bounds in its error text.
     */
    private final SpinnerNumberModel lvmSizeSpinnerModel = new SpinnerNumberModel(10, 1, 100, 1);
    private final CustomJSpinner<Number> lvmSizeSpinner = new CustomJSpinner<>(lvmSizeSpinnerModel);
    private JCheckBox lvmEnabledCheckBox;
    private JPanel lvmSizePanel;

    LvmSnapshotUi(Container parentPage, StringResource strRes, AdvancedPageUiModel advancedPageUiModel) {
        super();
        this.strRes = strRes;
        this.advancedPageUiModel = advancedPageUiModel;

        lvmPanel = createLvmPanel();
        // The constraint strings are MigLayout syntax; hidemode 3 makes the section take no room
        // while it is hidden.
        parentPage.add(lvmPanel, "growx, hidemode 3, wrap");

        lvmEnabledCheckBox = createLvmEnabledCheckBox();
        lvmPanel.add(lvmEnabledCheckBox, "wrap");

        lvmSizePanel = createLvmSizePanel();
        lvmPanel.add(lvmSizePanel);

        // A change listener fires on any button-model change (pressed, armed, rollover), not just
        // selection; the handler recomputes from current state, so repeated calls are harmless.
        lvmEnabledCheckBox.addChangeListener(l -> lvmSettingEnabled());
    }

    private JPanel createLvmSizePanel() {
        JPanel sizePanel = new JPanel();
        JLabel lvmSizeLabel = new JLabel(strRes.getString("ui.aop.lvm.size.label"));
        JLabel lvmPercentSign = new JLabel("%");

        sizePanel.add(lvmSizeLabel, "split");
        sizePanel.add(lvmSizeSpinner.getComponent());
        sizePanel.add(lvmPercentSign, "push, wrap");

        // The size row starts disabled so it cannot be edited before loadContentsFromUiModel
        // decides its state.
        UiUtilities.setContainerComponentsEnabled(sizePanel, false);
        return sizePanel;
    }

    private JCheckBox createLvmEnabledCheckBox() {
        JCheckBox checkBox = new JCheckBox(strRes.getString("ui.aop.lvm.enabled"));
        checkBox.setVerticalTextPosition(SwingConstants.TOP);
        return checkBox;
    }

    private SectionPanel createLvmPanel() {
        return new SectionPanel(strRes, "ui.aop.lvm.heading", new MigLayout("fillx, ins 0"));
    }

    private void lvmSettingEnabled() {
        //do this only when the model is loaded
        if (advancedPageUiModel.lvmModelLoaded()) {
            updateSizeEnabledState(advancedPageUiModel.getLvmModel());
        }
    }

    private void updateSizeEnabledState(LvmModel lvmModel) {
        boolean enabledCheckboxSelected = lvmEnabledCheckBox.isSelected();
        boolean isSizeReadOnly = lvmModel.isSizePercentReadOnly();
        // Editable only when the box is selected and the size is not read-only; for example,
        // selected but read-only yields false.
        boolean enabledState = !isSizeReadOnly && enabledCheckboxSelected;

        // When the size is not profiled, a null text is passed, so the size row gets no profiling
        // tooltip.
        String toolTipText = lvmModel.isSizePercentProfiled() ? strRes.getString("ui.aop.profiling.tooltip") : null;

        UiUtilities.setContainerComponentsEnabled(lvmSizePanel, enabledState);
        UiUtilities.setContainerComponentsToolTipText(lvmSizePanel, toolTipText);
    }

    @Override
    public void validate() throws ValidationException {
        // An empty result counts as invalid input: focus moves to the spinner and the message
        // names the 1 and 100 bounds.
        if (!lvmSizeSpinner.commitAndGetOptionalValue().isPresent()) {
            lvmSizeSpinner.getComponent().requestFocus();
            throw new ValidationException(
                strRes.getString("ui.aop.lvm.size.invalid.title"),
                strRes.format("ui.aop.lvm.size.invalid",
                    new Object[]{lvmSizeSpinnerModel.getMinimum(),
                    lvmSizeSpinnerModel.getMaximum()})
            );
        }
    }

    @Override
    public void loadContentsFromUiModel() {
        LvmModel lvmModel = advancedPageUiModel.getLvmModel();

        // Setting the selection can fire the change listener, but updateSizeEnabledState is still
        // called at the end so the size row matches the loaded flags.
        lvmEnabledCheckBox.setSelected(lvmModel.isEnabled());
        lvmSizeSpinnerModel.setValue(lvmModel.getSizePercent());

        boolean enabledReadOnly = lvmModel.isEnabledReadOnly();

        // A read-only enable flag locks the check box but keeps the loaded selection visible.
        lvmEnabledCheckBox.setEnabled(!enabledReadOnly);

        String snapshotEnabledTooltip = lvmModel.isEnabledProfiled() ? strRes.getString("ui.aop.profiling.tooltip") : null;

        lvmEnabledCheckBox.setToolTipText(snapshotEnabledTooltip);

        updateSizeEnabledState(lvmModel);
    }

    @Override
    public void saveContentsToUiModel() {
        LvmModel.ModelWriter writer = advancedPageUiModel.getLvmModel().getWriter();

        // Each value is written only if the writer supplies a setter for it; an absent setter
        // skips that value.
        writer.enabledSetter().ifPresent(setter -> setter.accept(lvmEnabledCheckBox.isSelected()));
        writer.sizeSetter().ifPresent(setter -> setter.accept(lvmSizeSpinnerModel.getNumber().intValue()));
    }

    /**
     * Besides its values, the model has read-only flags that disable controls, profiled flags that
     * add the profiling tooltip, and a writer used for saving.
     */
    public interface LvmModel {
        boolean isEnabled();

        boolean isEnabledReadOnly();

        int getSizePercent();

        boolean isSizePercentReadOnly();

        boolean isEnabledProfiled();

        boolean isSizePercentProfiled();

        ModelWriter getWriter();

        interface ModelWriter {
            Optional<Consumer<Boolean>> enabledSetter();

            Optional<IntConsumer> sizeSetter();
        }
    }
}
