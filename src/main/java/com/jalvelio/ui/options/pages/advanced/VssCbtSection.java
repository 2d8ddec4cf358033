/*
 * Manages the VSS change-block-tracking controls inside the VSS panel: an enable check box, an
 * optional file-size threshold spinner in megabytes, a warning when local copy is also on, and an
 * error label for a failed load. add must run first and places the controls hidden. load reveals
 * them only when the feature status supports VSS CBT and fetches the CBT model asynchronously, and
 * commit builds a new transfer model from the controls. For each setting a profiled value wins:
 * the controls are locked, and commit keeps the model's value instead of the control's. The
 * threshold is shown in MB but stored in bytes.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteUnitSize;
import com.jalvelio.dto.cbt.VssCbtTransferModel;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.options.pages.GuiUtils;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VssCbtSection {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssCbtSection.class);

    private final UiDeveloperMode uiDeveloperMode;
    private final UiSettings settings;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final StringResource strRes;
    private final LocalCopyUiModel localCopyUiModel;

    private final JCheckBox enabledChkBox;

    private final JLabel fileSizeThresholdLabel;
    /**
     * The threshold is in megabytes: it starts at 1024, with a range of 1 to 9999 and a step of
     * 10.
     */
    private final SpinnerNumberModel fileSizeThresholdModel = new SpinnerNumberModel(1024, 1, 9999, 10);
    private final CustomJSpinner<Number> fileSizeThresholdSpinner = new CustomJSpinner<>(fileSizeThresholdModel);
    private final JLabel fileSizeThresholdUnitLabel;

    private final UiInfoLabel warningLabel;

    private final JLabel errorLabel;

    private final AsyncRequestService asyncRequestService;

    private final Supplier<FeatureStatusService.FeatureStatus> featureStatusSupplier;

    VssCbtSection(
        StringResource strRes,
        UiDeveloperMode uiDeveloperMode,
        UiSettings settings,
        AdvancedPageUiModel advancedPageUiModel,
        LocalCopyUiModel localCopyUiModel,
        UiStyles uiStyles,
        AsyncRequestService asyncRequestService,
        Supplier<FeatureStatusService.FeatureStatus> featureStatusSupplier
    ) {
        this.uiDeveloperMode = uiDeveloperMode;
        this.settings = settings;
        this.advancedPageUiModel = advancedPageUiModel;
        this.strRes = strRes;
        this.localCopyUiModel = localCopyUiModel;
        this.asyncRequestService = asyncRequestService;
        this.featureStatusSupplier = featureStatusSupplier;

        fileSizeThresholdLabel = new JLabel(strRes.getString("ui.aop.vss.cbt.file.size.threshold"));

        enabledChkBox = new JCheckBox(strRes.getString("ui.aop.enable.vss.cbt"));

        fileSizeThresholdUnitLabel = new JLabel("MB");

        warningLabel = new UiInfoLabel(strRes.getString("ui.aop.vss.cbt.warning.localcopy"));

        errorLabel = new JLabel(strRes.getString("ui.aop.vss.cbt.error.loading"));
        errorLabel.setForeground(uiStyles.getWarningForeground());
        errorLabel.setFont(uiStyles.getWarningFont());
    }

    void add(JPanel panel, JCheckBox vssEnabledCheckBox) {
        panel.add(enabledChkBox, "gapleft 13, hidemode 3, wrap");
        // A click re-evaluates the threshold row against the new selection, recomputes the warning
        // and hides any stale load error.
        enabledChkBox.addActionListener(l -> {
            toggleFileSizeThresholdControls(true);

            updateWarningLabel(vssEnabledCheckBox.isSelected());

            errorLabel.setVisible(false);
        });

        // Without the beta flag the threshold controls are never placed in the panel, though they
        // are still toggled, validated and committed.
        if (uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_SHOW_CBT_THRESHOLD_SETTINGS)) {
            panel.add(fileSizeThresholdLabel, "gapleft 32, hidemode 3, split 3");
            panel.add(fileSizeThresholdSpinner.getComponent(), "hidemode 3");
            panel.add(fileSizeThresholdUnitLabel, "hidemode 3, wrap");
        }

        panel.add(warningLabel, "gapleft 18, gaptop 10, hidemode 3, growx");
        warningLabel.setVisible(false);

        panel.add(errorLabel, "gapleft 32, hidemode 3, growx");
        errorLabel.setVisible(false);

        // All CBT controls start hidden until load finds CBT supported; the warning and error
        // labels keep their own visibility.
        toggleVisible(false);
    }

    void toggleSettings(boolean enabled) {
        // The box stays locked while "cbt.enabled" is profiled, even when the section is enabled.
        enabledChkBox.setEnabled(enabled && !settings.isProfiled("cbt.enabled"));

        warningLabel.setEnabled(enabled);

        // Passing true does not by itself enable the threshold row; the helper also requires the
        // CBT box to be selected and the threshold not profiled.
        toggleFileSizeThresholdControls(enabled);
    }

    void commit() {
        // When CBT is unsupported, the stored model is left untouched.
        if (featureStatusSupplier.get().isVssCbtSupported()) {
            VssCbtTransferModel model = advancedPageUiModel.getVssCbtModel();

            // A fresh model replaces the old one; profiled settings keep their values from the old
            // model through the two helpers.
            advancedPageUiModel.setVssCbtModel(
                new VssCbtTransferModel.Builder()
                    .enabled(isCbtEnabled(model))
                    .fileSizeThreshold(getFileSizeThreshold(model))
                    .build()
            );
        }
    }

    void load(boolean vssEnabledChecked) {
        if (featureStatusSupplier.get().isVssCbtSupported()) {
            toggleVisible(true);

            // The getter is the request: success fills the controls through loadSettings, and
            // failure logs the exception and shows the error label.
            asyncRequestService.doRequestForObject(
                advancedPageUiModel::getVssCbtModel,
                model -> loadSettings(vssEnabledChecked, model),
                exception -> {
                    LOGGER.error(exception.getMessage(), exception);
                    errorLabel.setVisible(true);
                }
            );
        }
    }

    private void loadSettings(boolean vssEnabledChecked, VssCbtTransferModel model) {
        // The first action reads the profiled "cbt.enabled" setting into the box; the second
        // applies the loaded model and enables the box only while VSS is checked.
        GuiUtils.profileDisable(
            () -> enabledChkBox.setSelected(settings.getBoolean("cbt.enabled")),
            () -> {
                setCbtEnabled(model.isEnabled());

                enabledChkBox.setEnabled(vssEnabledChecked);
            },
            strRes.getString("ui.profiling.tooltip"),
            settings,
            "cbt.enabled",
            new JComponent[]{enabledChkBox}
        );

        // Runs after the box is set, because isCbtEnabled reads the box when the setting is not
        // profiled.
        updateWarningLabel(vssEnabledChecked);

        GuiUtils.profileDisable(
            () -> fileSizeThresholdModel.setValue(settings.getInteger("cbt.file_size_threshold")),
            () -> {
                setFileSizeThreshold(model.getFileSizeThreshold());

                toggleFileSizeThresholdControls(vssEnabledChecked);
            },
            strRes.getString("ui.profiling.tooltip"),
            settings,
            "cbt.file_size_threshold",
            new JComponent[]{fileSizeThresholdLabel,
            fileSizeThresholdUnitLabel,
            fileSizeThresholdSpinner.getComponent()}
        );

        // A successful load clears an error shown by an earlier failed load.
        errorLabel.setVisible(false);
    }

    void updateWarningLabel(boolean vssEnabled) {
        // With VSS unchecked, the warning is hidden whatever the CBT or local copy state.
        if (!vssEnabled) {
            warningLabel.setVisible(false);
            return;
        }

        boolean cbtEnabled = featureStatusSupplier.get().isVssCbtSupported()
            && isCbtEnabled(advancedPageUiModel.getVssCbtModel());

        boolean localCopyEnabled = localCopyUiModel.getLocalModel().isEnabled();

        // The warning shows only when CBT is on and local copy is enabled too.
        warningLabel.setVisible(cbtEnabled && localCopyEnabled);
    }

    void validate() throws ValidationException {
        // An empty result counts as invalid input: focus moves to the spinner and the message
        // names the 1 and 9999 bounds.
        if (!fileSizeThresholdSpinner.commitAndGetOptionalValue().isPresent()) {
            fileSizeThresholdSpinner.getComponent().requestFocus();

            throw new ValidationException(
                strRes.getString("ui.aop.cbt.threshold.invalid.title"),
                strRes.format(
                    "ui.aop.cbt.threshold.invalid.text",
                    new Object[]{fileSizeThresholdModel.getMinimum(),
                    fileSizeThresholdModel.getMaximum()}
                )
            );
        }
    }

    private boolean isCbtEnabled(VssCbtTransferModel model) {
        // When profiled, the model's value is kept, so a locked check box can never override it.
        return settings.isProfiled("cbt.enabled")
            ? model.isEnabled()
            : enabledChkBox.isSelected();
    }

    private void setCbtEnabled(boolean enabled) {
        enabledChkBox.setSelected(enabled);
    }

    private long getFileSizeThreshold(VssCbtTransferModel model) {
        return settings.isProfiled("cbt.file_size_threshold")
            ? model.getFileSizeThreshold()
            : ByteUnitSize.megabytes(fileSizeThresholdModel.getNumber().longValue());
    }

    private void setFileSizeThreshold(long value) {
        // values below one megabyte are shown as the spinner minimum
        int sizeMB =
            value < ByteUnitSize.MEGA
                ? 1
                : ByteUnitSize.bytesToMegabytes(value);

        fileSizeThresholdModel.setValue(sizeMB);
    }

    private void toggleFileSizeThresholdControls(boolean enabled) {
        // Narrows the request: for example, true with the CBT box unselected, or with the
        // threshold profiled, leaves the row disabled.
        enabled &= enabledChkBox.isSelected() && !settings.isProfiled("cbt.file_size_threshold");

        fileSizeThresholdLabel.setEnabled(enabled);
        fileSizeThresholdSpinner.getComponent().setEnabled(enabled);
        fileSizeThresholdUnitLabel.setEnabled(enabled);
    }

    /**
     * Only the check box and threshold row are switched here; the warning and error labels are
     * handled separately.
     */
    private void toggleVisible(boolean visible) {
        enabledChkBox.setVisible(visible);

        fileSizeThresholdLabel.setVisible(visible);
        fileSizeThresholdSpinner.getComponent().setVisible(visible);
        fileSizeThresholdUnitLabel.setVisible(visible);
    }
}
